/*
 * Callback that receives the chosen image paths with a source code: gallery 0, camera 1, or
 * removal -1.
 */
package cn.tormero.android.portable.image;

import java.util.List;

public interface PickImageOnSuccessListener {
	public static int FROM_GALLERY = 0;
	public static int FROM_CAMERA = 1;
	public static int FROM_REMOVE = -1;
	public void onPickerSucceed(List<String> pathList,int type);
}
