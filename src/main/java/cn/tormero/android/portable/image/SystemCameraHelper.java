package cn.tormero.android.portable.image;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.Toast;

import cn.lannetor.master.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Takes one photo with the system camera into a file under DCIM. The host activity must hand its
 * results to {@link #onActivityResult}; the path then goes to the listener as FROM_CAMERA.
 */
public class SystemCameraHelper {

	/**
	 * The host activity routes results with this code here; no other request of the host may reuse
	 * it.
	 */
	public static final int REQUEST_CODE_CAMERA = 0x5ca;

	private PickImageOnSuccessListener mListener;
	private Context mContext;
	/**
	 * File the camera was asked to write; kept until the result arrives.
	 */
	private String mPath;

	public static SystemCameraHelper getInstance() {
		return SingletonHolder.INSTANCE;
	}

	public void setPickImageOnSuccessListener(PickImageOnSuccessListener listener) {
		mListener = listener;
	}

	public void getImageFromCamera(Activity context) {
		// The application context is kept, so the singleton holds no reference to the activity.
		mContext = context.getApplicationContext();
		File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
		dir.mkdirs();
		// The millisecond timestamp gives each shot its own file name, e.g. IMG_1234.jpg for a
		// clock reading of 1234.
		File file = new File(dir, "IMG_" + System.currentTimeMillis() + ".jpg");
		mPath = file.getAbsolutePath();
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// The camera writes the full image to this file; the returned intent data is never read.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
		try {
			context.startActivityForResult(intent, REQUEST_CODE_CAMERA);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(mContext, R.string.camera_capture_activity_error, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Called from the host activity's onActivityResult; other request codes and cancels are
	 * ignored.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Without a listener the result is dropped with no message.
		if (requestCode != REQUEST_CODE_CAMERA || resultCode != Activity.RESULT_OK || mListener == null) {
			return;
		}
		// RESULT_OK alone does not prove the camera wrote the file, so its existence is checked.
		if (mPath != null && new File(mPath).exists()) {
			List<String> list = new ArrayList<String>();
			list.add(mPath);
			mListener.onPickerSucceed(list, PickImageOnSuccessListener.FROM_CAMERA);
		} else if (mContext != null) {
			Toast.makeText(mContext, R.string.camera_capture_file_error, Toast.LENGTH_SHORT).show();
		}
	}

	private static class SingletonHolder {
		private static final SystemCameraHelper INSTANCE = new SystemCameraHelper();
	}
}
