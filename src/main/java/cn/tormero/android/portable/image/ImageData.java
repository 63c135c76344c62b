/*
 * Holds one MediaStore image row: its row ID, display name, file path, title and thumbnail path,
 * all set in the constructor and read only through getters.
 */
package cn.tormero.android.portable.image;

public class ImageData {

	private int mId;
	private String mName;
	private String mImageUrl;
	private String mTitle;
	private String mThumbUrl;

	
	public ImageData(int aId,String aName, String aImageUrl, String aTitle, String aThumbUrl){
		mName = aName;
		mImageUrl = aImageUrl;
		mTitle = aTitle;
		mId = aId;
		mThumbUrl = aThumbUrl;
	}
	
	public String getName(){
		return mName;
	}
	
	public String getImageUrl(){
		return mImageUrl;
	}
	
	public String getTitle(){
		return mTitle;
	}
	
	public String getThumUrl(){
		return mThumbUrl;
	}
	
	public int getId(){
		return mId;
	}
}
