/*
 * Renders an attachment JSON array as scaled picture rows in imageContainer and file rows in
 * fileContainer, and forwards taps to caller-supplied preview callbacks. Each refreshUI call
 * stores the callbacks and rebuilds both containers from scratch. It hides the whole view when the
 * array is empty or not a list. The four-argument form sorts entries by type and reads image data
 * from each entry's nested file map; the three-argument form treats every entry itself as an image
 * map. onClick tells the two row kinds apart by view class.
 */
package cn.lannetor.master.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import cn.lannetor.master.R;
import cn.lannetor.master.biz.FileHelper;
import cn.lannetor.master.biz.InflaterHolder;
import cn.lannetor.master.biz.ThumbnailUrl;
import cn.lannetor.master.common.KHelper;
import cn.tormero.android.portable.biz.Configure;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.drarador.base.OTJson;
import com.drarador.utils.LocalDisplay;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

@EViewGroup(R.layout.view_attachment_list)
public class AttachmentListView extends LinearLayout implements View.OnClickListener{

	@ViewById LinearLayout imageContainer;
	@ViewById LinearLayout fileContainer;
	
	/**
	 * Tag set on each picture: its position plus the whole image list, so a previewer can open at
	 * that index and page through the rest. All holders from one call share the same list.
	 */
	public static class ImageHolder{
		int index;
		List<Object> list;
		public int getIndex() {
			return index;
		}
		public List<Object> getList() {
			return list;
		}
		public ImageHolder(int index, List<Object> list) {
			super();
			this.index = index;
			this.list = list;
		}
		
	}
	
	public interface IAttachmentPreview{
		void onFileClicked(OTJson json);
	}
	
	public interface IImagePreview{
		void onImageClicked(ImageHolder holder);
	}
	
	IAttachmentPreview iAttachmentPreview;
	IImagePreview iImagePreview;

	public AttachmentListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Starts invisible so nothing shows until refreshUI sets VISIBLE or GONE.
		setVisibility(View.INVISIBLE);
	}
	
	public void refreshUI(OTJson json,boolean isBottomLineNeeded,IAttachmentPreview iAttachmentPreview,IImagePreview iImagePreview){
		this.iAttachmentPreview = iAttachmentPreview;
		this.iImagePreview = iImagePreview;
		// Anything other than a non-empty ArrayList sets the whole view to GONE.
		if(json.json instanceof ArrayList && json.count()>0){
			setVisibility(View.VISIBLE);
			List<Object> imageList = new ArrayList<Object>();
			List<Object> fileList = new ArrayList<Object>();
			for(int i = 0 ;i < json.count() ; i ++){
				OTJson itemJson = json.getJsonForIndex(i);
				// Picture entries are images; every other type is listed as a file.
				if(itemJson.getIntForKey("type") == FileHelper.FileTypeGroupPic){
					imageList.add(itemJson.json);
				}else{
					fileList.add(itemJson.json);
				}
			}
			
			imageContainer.setVisibility(imageList.size()>0?View.VISIBLE:View.GONE);
			// Clearing before adding keeps repeated refreshUI calls from stacking duplicate rows.
			imageContainer.removeAllViews();
			
			for(int i = 0 ;i < imageList.size() ; i ++){
				HashMap<String, Object> itemMap = (HashMap<String, Object>) imageList.get(i);
				// Picture entries keep their size and storage key under file. width and height are
				// strings and must parse as integers, or parseInt throws.
				HashMap<String, Object> pic = (HashMap<String, Object>) itemMap.get("file");
				RelativeLayout itemView = (RelativeLayout) InflaterHolder.getInflater().inflate(R.layout.view_notice_detail_header_picture_item, null);
				ImageView image = (ImageView) itemView.findViewById(R.id.picImage);
				ViewGroup.MarginLayoutParams mlp = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				// Pictures span the screen width minus 80 dp. On a 360 dp wide screen, picWidth is
				// 280 dp and is converted to pixels for the width. calPhotoHeight derives the
				// height from 280 and the picture's own width and height.
				int picWidth = LocalDisplay.SCREEN_WIDTH_DP - 80;
				mlp.width = LocalDisplay.getScaledWidthPixelsByDP(picWidth);
				mlp.height = KHelper.calPhotoHeight(picWidth,
						Integer.parseInt((String)pic.get("width")), Integer.parseInt((String)pic.get("height")));
				ImageHolder holder = new ImageHolder(i, imageList);
				// The listener sits on the ImageView, not its row, so onClick receives an
				// ImageView carrying this holder.
				image.setTag(holder);
				image.setOnClickListener(this);
				imageContainer.addView(itemView,mlp);
				// The thumbnail is requested at the laid-out width and height.
				ImageLoader.getInstance().displayImage(ThumbnailUrl.thumbnailUrl((String)pic.get("key"), mlp.width, mlp.height),
						image,Configure.displayOptionLargePersist);
			}
			
			fileContainer.setVisibility(fileList.size()>0?View.VISIBLE:View.GONE);
			fileContainer.removeAllViews();
			
			for(int i =0 ; i < fileList.size() ; i ++){
				HashMap<String, Object> itemMap = (HashMap<String, Object>) fileList.get(i);
				int visibility = View.GONE;
				// Only the last file row gets a divider, and only when isBottomLineNeeded is set.
				if(i == fileList.size() - 1){
					if(isBottomLineNeeded){
						visibility = View.VISIBLE;
					}
				}
				// Built through AttachmentItemView_ so its child views are bound before refreshUI
				// fills them.
				AttachmentItemView itemView = AttachmentItemView_.build(getContext());
				itemView.refreshUI(OTJson.createJson(itemMap), visibility);
				ViewGroup.MarginLayoutParams mlp = new ViewGroup.MarginLayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				// 10 dp gap below each file row.
				mlp.bottomMargin = LocalDisplay.getScaledWidthPixelsByDP(10);
				itemView.setOnClickListener(this);
				fileContainer.addView(itemView,mlp);
			}
		}else{
			setVisibility(View.GONE);
		}
		
	}

	@Override
	public void onClick(View v) {
		// Image rows carry an ImageHolder tag and file rows carry their JSON. A missing callback
		// makes the tap do nothing.
		if(v instanceof ImageView){
			if(iImagePreview != null){
				iImagePreview.onImageClicked((ImageHolder) v.getTag());
			}
		}else if(v instanceof AttachmentItemView){
			if(iAttachmentPreview != null){
				iAttachmentPreview.onFileClicked(((AttachmentItemView)v).getJson());
			}
		}
	}
	
	/**
	 * Unlike the four-argument form, this makes no type check. It reads width, height and key from
	 * the entry itself, not from a nested file map.
	 */
	public void refreshUI(OTJson json, IAttachmentPreview iAttachmentPreview,
			IImagePreview iImagePreview) {
		this.iAttachmentPreview = iAttachmentPreview;
		this.iImagePreview = iImagePreview;
		if(json.json instanceof ArrayList && json.count()>0){
			setVisibility(View.VISIBLE);
			List<Object> imageList = new ArrayList<Object>();
			List<Object> fileList = new ArrayList<Object>();
			// every entry is treated as an image here
			for(int i = 0 ;i < json.count() ; i ++){
				OTJson itemJson = json.getJsonForIndex(i);
				imageList.add(itemJson.json);
			}
			
			imageContainer.setVisibility(imageList.size()>0?View.VISIBLE:View.GONE);
			imageContainer.removeAllViews();
			
			for(int i = 0 ;i < imageList.size() ; i ++){
				HashMap<String, Object> pic = (HashMap<String, Object>) imageList.get(i);
				RelativeLayout itemView = (RelativeLayout) InflaterHolder.getInflater().inflate(R.layout.view_notice_detail_header_picture_item, null);
				ImageView image = (ImageView) itemView.findViewById(R.id.picImage);
				ViewGroup.MarginLayoutParams mlp = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				int picWidth = LocalDisplay.SCREEN_WIDTH_DP - 80;
				mlp.width = LocalDisplay.getScaledWidthPixelsByDP(picWidth);
				mlp.height = KHelper.calPhotoHeight(picWidth,
						Integer.parseInt((String)pic.get("width")), Integer.parseInt((String)pic.get("height")));
				ImageHolder holder = new ImageHolder(i, imageList);
				image.setTag(holder);
				image.setOnClickListener(this);
				imageContainer.addView(itemView,mlp);
				ImageLoader.getInstance().displayImage(ThumbnailUrl.thumbnailUrl((String)pic.get("key"), mlp.width, mlp.height),
						image,Configure.displayOptionLargePersist);
			}
			
			// No entry goes to fileList here, so this hides fileContainer and clears rows left by
			// an earlier call.
			fileContainer.setVisibility(fileList.size()>0?View.VISIBLE:View.GONE);
			fileContainer.removeAllViews();
			
			for(int i =0 ; i < fileList.size() ; i ++){
				HashMap<String, Object> itemMap = (HashMap<String, Object>) fileList.get(i);
				int visibility = View.GONE;
				if(i == fileList.size() - 1){
					visibility = View.GONE;
				}
				AttachmentItemView itemView = AttachmentItemView_.build(getContext());
				itemView.refreshUI(OTJson.createJson(itemMap), visibility);
				ViewGroup.MarginLayoutParams mlp = new ViewGroup.MarginLayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				mlp.bottomMargin = LocalDisplay.getScaledWidthPixelsByDP(10);
				itemView.setOnClickListener(this);
				fileContainer.addView(itemView,mlp);
			}
		}else{
			setVisibility(View.GONE);
		}
	}


}
