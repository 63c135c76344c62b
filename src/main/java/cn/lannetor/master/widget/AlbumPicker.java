/*
 * Animated panel listing the photo albums from KImageManager.getGalleryList for an
 * ImagePickerFragment, with a status mark on the chosen album. setUp must run after the views are
 * bound: it loads the albums, installs the adapter and click handler, and preselects album 0
 * without animating. lastSelected and selectedIndex are shared by the adapter and the click
 * handler, so the mark follows the selection as rows are recycled. isShown records which slide
 * animation toggle plays next.
 */
package cn.lannetor.master.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.lannetor.master.R;
import cn.lannetor.master.fragment.ImagePickerFragment;
import cn.tormero.android.portable.biz.Configure;
import cn.tormero.android.portable.image.GalleryListData;
import cn.tormero.android.portable.image.KImageManager;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

@EViewGroup(R.layout.view_album_picker)
public class AlbumPicker extends RelativeLayout{

	@ViewById ListView albumList;
	
	ImagePickerFragment fragment;
	
	/**
	 * Holder whose statusImage currently shows the mark. Both taps and getView update it, the
	 * latter when it binds the row at selectedIndex.
	 */
	ViewHolder lastSelected;
	/**
	 * Starts at 0 as an int field, so getView marks row 0 even before any choice.
	 */
	int selectedIndex;
	
	/**
	 * Cached child views of one album row, stored as the row's tag so recycled rows skip
	 * findViewById.
	 */
	class ViewHolder{
		TextView title;
		ImageView iconImage;
		ImageView statusImage;
	}
	
	boolean isShown;
	
	private class GalleryListAdapter extends BaseAdapter{

		List<GalleryListData> mList;

		public GalleryListAdapter(List<GalleryListData> list){
			this.mList = list;
		}

		@Override
		public int getCount() {
			return mList.size();
		}

		@Override
		public Object getItem(int position) {
			return mList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			GalleryListData data = (GalleryListData)getItem(position);
			if(convertView == null){
				holder = new ViewHolder();
				convertView = View.inflate(getContext(), R.layout.view_image_picker_album_list_item,null);
				holder.title = (TextView)convertView.findViewById(R.id.pic_album_list_item_name);
				holder.iconImage = (ImageView)convertView.findViewById(R.id.pic_album_list_item_cover);
				holder.statusImage = (ImageView)convertView.findViewById(R.id.imageStatus);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder)convertView.getTag();
			}

			ImageLoader.getInstance().displayImage("file://"+data.getCoverUrl(), 
					holder.iconImage,Configure.displayOptionLocalFile);

			holder.title.setText(data.getGalleryName());
			
			// Sets or clears the mark on every bind, since a reused view may still carry the mark
			// from another row.
			if(selectedIndex == position){
				holder.statusImage.setSelected(true);
				lastSelected = holder;
			}else{
				holder.statusImage.setSelected(false);
			}
			return convertView;
		}

	}
	
	public AlbumPicker(Context context, AttributeSet attrs){
		super(context, attrs);
	}
	
	public void setUp(ImagePickerFragment fragment){
		this.fragment = fragment;
		// Final so the click handler can read the tapped album by position.
		final List<GalleryListData> list = KImageManager.getGalleryList(getContext());
		GalleryListAdapter adapter = new GalleryListAdapter(list);
		albumList.setAdapter(adapter);
		albumList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// E.g. with row 0 marked, tapping row 2 marks row 2 and clears row 0. It then sets
				// selectedIndex to 2, and select toggles the panel and notifies the fragment.
				ViewHolder holder = (ViewHolder)view.getTag();
				holder.statusImage.setSelected(true);
				// Clears the old mark after setting the new one, unless the same row is tapped again.
				if(lastSelected != null && lastSelected != holder){
					lastSelected.statusImage.setSelected(false);
				}
				lastSelected = holder;
				selectedIndex = position;
				GalleryListData data = list.get(position);
				select(data,false);
			}
		});
		// An empty album list leaves nothing selected, and the fragment is not notified.
		if(list.size() > 0){
			selectedIndex = 0;
			select(list.get(0), true);
		}
	}
	

	@Click void albumTopView(){
		toggle();
	}
	
	/**
	 * Hiding slides down and sets INVISIBLE only at the end, so the panel stays visible while it
	 * animates. Showing sets VISIBLE at the start so the slide-in is seen. isShown flips at once,
	 * before the animation finishes.
	 */
	public void toggle(){
		if(isShown){
			Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.image_picker_slide_down_out);
			if(animation != null){
				animation.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation arg0) {}
					@Override
					public void onAnimationRepeat(Animation arg0) {}
					@Override
					public void onAnimationEnd(Animation arg0) {
						setVisibility(View.INVISIBLE);
					}
				});
				startAnimation(animation);
			}
		}else{
			Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.image_picker_slide_up_in);
			if(animation != null){
				animation.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation arg0) {
						setVisibility(View.VISIBLE);
					}
					@Override
					public void onAnimationRepeat(Animation arg0) {}
					@Override
					public void onAnimationEnd(Animation arg0) {}
				});
				startAnimation(animation);
			}
		}
		isShown = !isShown;
	}
	
	/**
	 * A tap also toggles the panel. The default pick from setUp only notifies the fragment,
	 * leaving the panel as it is.
	 */
	private void select(GalleryListData data,boolean isDefault){
		if(!isDefault){
			toggle();
		}
		fragment.onAlbumSelect(data);
	}

}
