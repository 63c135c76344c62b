package cn.lannetor.master.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import cn.lannetor.master.R;
import cn.lannetor.master.base.BaseActivity;
import cn.lannetor.master.fragment.ImagePickerFragment_;
import cn.lannetor.master.fragment.ImagePreviewFragment;
import cn.tormero.android.portable.biz.Configure;
import cn.tormero.android.portable.image.PickImageOnSuccessListener;
import cn.tormero.android.portable.image.SystemCameraHelper;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

/**
 * One image slot: shows the "add" icon or the picked image, and reports taps to its listener,
 * which then opens the chooser through the static pickers below.
 */
@EViewGroup(R.layout.view_image_picker)
public class ImagePicker extends FrameLayout {

	public interface IPictureSelector {
		void onPictureSelectorTrigger(ImagePicker selector);
	}

	@ViewById
	ImageView pictureIcon;

	/**
	 * With no listener, taps on the slot do nothing.
	 */
	public IPictureSelector listener;
	/**
	 * Local path of the picked image, or null; set by the screen that owns the slot.
	 */
	public String url;
	/**
	 * Remote key of an image the slot was filled with before any pick.
	 */
	public String userInfo;

	public ImagePicker(Context context) {
		super(context);
	}

	public ImagePicker(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Click
	void pictureIcon() {
		if (listener != null) {
			listener.onPictureSelectorTrigger(this);
		}
	}

	/**
	 * Shows a "file://" path or a remote image url.
	 */
	public void display(String uri) {
		ImageLoader.getInstance().displayImage(uri, pictureIcon, Configure.displayOptionLocalFile);
	}

	public void setDefaultIcon() {
		// The pending load is cancelled first so a late image cannot cover the add icon.
		ImageLoader.getInstance().cancelDisplayTask(pictureIcon);
		pictureIcon.setImageResource(R.drawable.global_button_photo_add);
	}

	/**
	 * Offers camera or album; a filled slot also offers preview and removal. Removal clears the
	 * slot and reports an empty list as FROM_REMOVE.
	 */
	public static void getImageFromSystem(final BaseActivity ctx, final int maxNum,
			final PickImageOnSuccessListener l, final ImagePicker picker) {
		// Decided when the dialog opens, which also fixes which option list is shown.
		final boolean full = picker.url != null;
		new AlertDialog.Builder(ctx).setItems(
				full ? R.array.image_picker_option_list_full : R.array.image_picker_option_list_empty,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						if (which < 2) {
							// Item 0 is the camera and item 1 the album in both lists.
							pick(ctx, maxNum, l, which == 0 ? PickImageOnSuccessListener.FROM_CAMERA
									: PickImageOnSuccessListener.FROM_GALLERY, true);
						} else if (full && which == 2) {
							// The preview shows the local file only, not userInfo.
							ImagePreviewFragment.previewPicsGallery(ctx,
									Collections.singletonList("file://" + picker.url), 0);
						} else if (full && which == 3) {
							// The slot is cleared before the listener is told, so the listener
							// sees it empty.
							picker.url = null;
							// A slot that came with a remote image shows that image again.
							if (picker.userInfo != null) {
								picker.display(picker.userInfo);
							} else {
								picker.setDefaultIcon();
							}
							l.onPickerSucceed(new ArrayList<String>(), PickImageOnSuccessListener.FROM_REMOVE);
						}
					}
				}).show();
	}

	/**
	 * type is FROM_GALLERY (the album picker) or FROM_CAMERA.
	 */
	public static void getImageFromSystemByType(BaseActivity ctx, int maxNum, PickImageOnSuccessListener l,
			int type) {
		// This route always auto-closes the album picker.
		pick(ctx, maxNum, l, type, true);
	}

	/**
	 * With autoUpdate the album picker closes by itself once a single wanted image is picked.
	 */
	static void pick(BaseActivity ctx, int maxNum, PickImageOnSuccessListener l, int type, boolean autoUpdate) {
		if (type == PickImageOnSuccessListener.FROM_CAMERA) {
			// The listener is set before the camera starts. The result arrives through
			// BaseActivity.onActivityResult.
			SystemCameraHelper.getInstance().setPickImageOnSuccessListener(l);
			SystemCameraHelper.getInstance().getImageFromCamera(ctx);
		} else {
			HashMap<String, Object> data = new HashMap<String, Object>();
			data.put("listener", l);
			data.put("pic_num", maxNum);
			data.put("auto_Update", autoUpdate);
			// The fragment gets the listener, limit and auto-close flag through these map keys,
			// spelled as written.
			ctx.presentFragmentToPushStack(ImagePickerFragment_.class, data);
		}
	}
}
