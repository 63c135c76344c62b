/*
 * Builds shared image-loader display settings and an upload size once, as static constants, when
 * the class is first loaded. Callers pass one option set to choose placeholders, caching and
 * decoding.
 */
package cn.tormero.android.portable.biz;

import android.graphics.Bitmap;

import cn.lannetor.master.R;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;

public class Configure {

	/**
	 * Shows the generic placeholder while loading, on failure and for an empty URI, and caches in
	 * memory and on disk.
	 */
	public static final DisplayImageOptions displayOptionPersist;

	static {
		displayOptionPersist = new DisplayImageOptions.Builder()
				.cacheInMemory(true)
				.showImageForEmptyUri(R.drawable.global_icon_place_holder)
				.showImageOnFail(R.drawable.global_icon_place_holder)
				.showImageOnLoading(R.drawable.global_icon_place_holder)
				.cacheOnDisk(true).build();
	}

	/**
	 * Same caching as the generic set, but every placeholder is the user icon.
	 */
	public static final DisplayImageOptions displayOptionUser;

	static {
		displayOptionUser = new DisplayImageOptions.Builder()
				.cacheInMemory(true)
				.showImageForEmptyUri(R.drawable.global_user_icon_place_holder)
				.showImageOnFail(R.drawable.global_user_icon_place_holder)
				.showImageOnLoading(R.drawable.global_user_icon_place_holder)
				.cacheOnDisk(true).build();
	}

	/**
	 * Caches in memory and on disk but sets no placeholder image for any state.
	 */
	public static final DisplayImageOptions displayOptionLargePersist;

	static {
		displayOptionLargePersist = new DisplayImageOptions.Builder()
				.cacheInMemory(true).cacheOnDisk(true).build();
	}

	/**
	 * Skips the disk cache, applies EXIF orientation and decodes with power-of-two subsampling in
	 * RGB_565, at two bytes per pixel instead of four.
	 */
	public static final DisplayImageOptions displayOptionLocalFile;

	static {
		displayOptionLocalFile = new DisplayImageOptions.Builder()
				.considerExifParams(true)
				.showImageForEmptyUri(R.drawable.global_icon_place_holder)
				.showImageOnFail(R.drawable.global_icon_place_holder)
				.showImageOnLoading(R.drawable.global_icon_place_holder)
				.cacheInMemory(true)
				.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
	}
	
	/**
	 * Built with the same settings as displayOptionLargePersist.
	 */
	public static final DisplayImageOptions circleOption;
	
	static {
		circleOption = new DisplayImageOptions.Builder()
				.cacheInMemory(true).cacheOnDisk(true).build();
	}
	
	public static final ImageSize uploadImageSize;
	
	static {
		uploadImageSize = new ImageSize(800, 800);
	}

}
