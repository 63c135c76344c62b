package cn.lannetor.master.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import cn.lannetor.master.R;
import cn.lannetor.master.base.BaseActivity;
import cn.lannetor.master.fragment.GalleryPhotoCreatePreviewFragment;
import cn.tormero.android.portable.image.PickImageOnSuccessListener;

import java.util.ArrayList;

import org.androidannotations.annotations.EViewGroup;

/**
 * Grid cell of the photo upload screen: a filled cell opens the preview of all picked photos, the
 * first empty one adds more.
 */
@EViewGroup(R.layout.view_gallery_image_picker)
public class GalleryImagePicker extends ImagePicker {

	/**
	 * Position of the cell in the grid.
	 */
	public int index;

	public GalleryImagePicker(Context context) {
		super(context);
	}

	/**
	 * Cells below currentNum preview photos[0..currentNum) from index; the preview hands the
	 * remaining paths back to the screen with code 600. Other cells offer camera or album for up to
	 * maxNum images.
	 */
	public static void getImageFromSystem(final BaseActivity ctx, final int maxNum,
			final PickImageOnSuccessListener l, GalleryImagePicker picker, ArrayList<String> photos,
			int currentNum, int index) {
		// A cell below currentNum holds a photo, so the tap previews instead of picking.
		if (index < currentNum) {
			GalleryPhotoCreatePreviewFragment.previewPicsGallery(ctx, photos, currentNum, index);
			return;
		}
		new AlertDialog.Builder(ctx).setItems(R.array.gallery_new, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// Item 0 is the camera, item 1 the album, any other item only closes.
				if (which < 2) {
					// false: the album picker does not close by itself after one pick.
					pick(ctx, maxNum, l, which == 0 ? PickImageOnSuccessListener.FROM_CAMERA
							: PickImageOnSuccessListener.FROM_GALLERY, false);
				}
			}
		}).show();
	}
}
