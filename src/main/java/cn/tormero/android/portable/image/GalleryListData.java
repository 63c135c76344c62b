/*
 * Describes one photo folder for a picker list: its name, the path of a cover image, and whether
 * the entry stands for all images rather than a single folder.
 */
package cn.tormero.android.portable.image;

public class GalleryListData {
	private String mGalleryName;
	private String mCoverUrl;
	private String displayName;
	private boolean isAll;
	
	public GalleryListData(String aGalleryName, String aCoverUrl){
		mGalleryName = aGalleryName;
		mCoverUrl = aCoverUrl;
		displayName = mGalleryName;
	}
	
	public String getGalleryName(){
		return mGalleryName;
	}
	
	public String getCoverUrl(){
		return mCoverUrl;
	}
	
	public void setAll(boolean aAll){
		isAll = aAll;
	}
	
	public boolean isAll(){
		return isAll;
	}
}
