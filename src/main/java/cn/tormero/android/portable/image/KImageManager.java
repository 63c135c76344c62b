/*
 * Queries the device MediaStore for photo folders and their images, saves bitmaps into the system
 * gallery, and scales a target size against display metrics. getGalleryList returns one entry per
 * folder, led by an added all-images entry. getImageListFromGallery lists one folder's images
 * newest first, or every image when given a null name. Each query's cursor is closed before the
 * method returns.
 */
package cn.tormero.android.portable.image;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;

import com.drarador.utils.LocalDisplay;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class KImageManager {
	/**
	 * 保存图片到系统
	 * 
	 * @param context
	 * @param bm
	 * @return
	 */
	public static boolean saveBitMapToAlbum(Context context, Bitmap bm) {
		// insertImage returns the new entry's URI string, or null when the insert fails; the title
		// and description are left empty.
		boolean result = false;

		// Insert the image via a ContentResolver
		String url = MediaStore.Images.Media.insertImage(
				context.getContentResolver(), bm, "", "");
		if (url != null)
			result = true;

		return result;
	}

	public static List<GalleryListData> getGalleryList(Context context) {
		List<GalleryListData> list = new ArrayList<GalleryListData>();

		// 获得图片所在文件夹的数据表
		String[] columns = { MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.DATA };

		// The selection closes the parentheses the provider wraps around it and appends a GROUP
		// BY, so the query returns one row per folder name instead of one per image.
		String selection = " 1=1 ) group by (bucket_display_name";
		// 符合条件的行（图片）
		Cursor cursor = context.getContentResolver().query(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, selection, null,
				MediaStore.Images.Media.DATE_ADDED + " DESC");

		while (cursor.moveToNext()) {
			// 循环所有符合条件的图片
			// 文件夹名称
			String galleryName = cursor.getString(cursor
					.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_DISPLAY_NAME));
			// 封面图片路径
			String coverPath = cursor.getString(cursor
					.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
			
			list.add(new GalleryListData(galleryName, coverPath));
		}
		
		// The all-images entry reuses the first folder's cover and goes to index 0, so two folders
		// yield three entries, and no folders yield an empty list.
		if(list.size() > 0){
			GalleryListData data = list.get(0);
			GalleryListData newData = new GalleryListData("全部图片", data.getCoverUrl());
			newData.setAll(true);
			list.add(0, newData);
		}

		cursor.close();
		return list;
	}
	
	public static List<ImageData> getImageListFromGallery(Context context,String galleryName){
		List<ImageData> list = new ArrayList<ImageData>();
		
		String[] columns = new String[] {
				MediaStore.Images.ImageColumns.DATA,
				MediaStore.Images.ImageColumns._ID,
				MediaStore.Images.ImageColumns.TITLE,
				MediaStore.Images.ImageColumns.DISPLAY_NAME};
		String where = null;
		String[] whereArgs = null;
		// A null folder name leaves the query unfiltered, returning images from all folders.
		if(galleryName != null){
			where = " " + MediaStore.Images.Media.BUCKET_DISPLAY_NAME + "=?";
			whereArgs = new String[] { galleryName };
		}
		Cursor c = context.getContentResolver().query(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, where, whereArgs,
				MediaStore.Images.Media.DATE_ADDED + " DESC");
		while (c.moveToNext()) {

			String displayName = c.getString(c
					.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DISPLAY_NAME));
			
			String imageUrl = c.getString(c
					.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA));
			String title = c.getString(c
					.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.TITLE));
			int id = c.getInt(c
					.getColumnIndexOrThrow(MediaStore.Images.ImageColumns._ID));

			// The thumbnail path stays empty; getThumbnails is not called here.
			String thumbUrl = "";
			
			list.add(new ImageData(id,displayName,imageUrl,title,thumbUrl));
		}
		
		c.close();
		
		return list;
	}

	/**
	 * Looks up the thumbnail path for one image row ID and returns null when no thumbnail row
	 * exists; both branches close the cursor.
	 */
	private static String getThumbnails(Context context, int aImageId) {
		String thumbPath = null;

		String where = MediaStore.Images.Thumbnails.IMAGE_ID + "=" + aImageId;
		String[] thumbcol = { MediaStore.Images.Thumbnails.DATA };
		Cursor c = context.getContentResolver().query(
				MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, thumbcol,
				where, null, null);

		// If the image specified by the row id exists
		if (c.moveToNext()) {
			thumbPath = c
					.getString(c
							.getColumnIndexOrThrow(MediaStore.Images.Thumbnails.DATA));
			c.close();
		} else {
			// There is no image for a given image id
			thumbPath = null;
			c.close();
		}

		return thumbPath;
	}
	
	/**
	 * Returns only the last name segment of the public DCIM directory, not its full path.
	 */
	public static String getSystemCameraName(){
		File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
		return path.getName();
	}
	
	/**
	 * Writes its result into metrics in place; the int parameters are reassigned only locally.
	 * When metrics holds no size it gets the target size. Otherwise the longer side is scaled to
	 * the target while keeping the aspect ratio, and metrics stays unchanged when that side is
	 * already smaller than the target. A square size takes the portrait branch.
	 */
	public static void calculateImageMetricsWithDP(int height, int width,DisplayMetrics metrics){
		height = LocalDisplay.getScaledWidthPixelsByDP(height);
		width = LocalDisplay.getScaledWidthPixelsByDP(width);
		
		int metricsHeight = metrics.heightPixels;
		int metricsWidth = metrics.widthPixels;
		
		if(metricsWidth == 0 || metricsHeight ==0){
			metrics.heightPixels = height;
			metrics.widthPixels = width;
		}else{
			if(metricsWidth > metricsHeight){
				// 横版			
				if(metricsWidth < width){
					return;
				}
				
				// Example: metrics 1000x500 with a target width of 400 pixels gives sx 0.4, so the
				// result is 400x200.
				float sx = (float)width / metricsWidth;
				metrics.heightPixels = (int)(sx * metricsHeight);
				metrics.widthPixels = width;
			}else{
				// 竖版
				if(metricsHeight < height){
					return;
				}
				// Example: metrics 300x1200 with a target height of 600 pixels gives sx 0.5, so
				// the result is 150x600.
				float sx = (float)height / metricsHeight;
				metrics.widthPixels = (int)(sx * metricsWidth);
				metrics.heightPixels = height;
			}
		}
	}
}
