/*
 * Row for one student in a notice read list. setUp shows the avatar, the name and a tick taken
 * from at_selected, and setConfirm can later switch the tick without rebinding the rest.
 */
package cn.lannetor.master.notice;

import android.content.Context;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.lannetor.master.R;
import cn.lannetor.master.biz.ThumbnailUrl;
import cn.tormero.android.portable.biz.Configure;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.drarador.base.OTJson;

import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

@EViewGroup(R.layout.view_kids_list_item)
public class NoticeReadDetailItemView extends RelativeLayout {
	
	@ViewById
	LinearLayout itemContainer;
	@ViewById
	ImageView picImage;
	@ViewById
	TextView nameText;
	@ViewById
	ImageView iconImage;

	public NoticeReadDetailItemView(Context context) {
		super(context);
	}
	
	public void setUp(OTJson json) {
		ImageLoader.getInstance().displayImage(ThumbnailUrl.logoUrl(json.getStringForKey("logo_url")), picImage, Configure.displayOptionUser);
		iconImage.setBackgroundResource(R.drawable.album_button_tick_normal);
		// at_selected sets the initial tick: true shows the selected drawable, false shows the
		// normal one.
		if (json.getBoolForKey("at_selected")) {
			iconImage.setBackgroundResource(R.drawable.album_button_tick_selected);
		} else {
			iconImage.setBackgroundResource(R.drawable.album_button_tick_normal);
		}
		nameText.setText(json.getStringForKey("name"));
	}
	
	/**
	 * Changes only the tick drawable, selected for true and normal for false, and leaves the
	 * avatar and name as setUp left them.
	 */
	public void setConfirm(boolean confirmed) {
		if (confirmed) {
			iconImage.setBackgroundResource(R.drawable.album_button_tick_selected);
		} else {
			iconImage.setBackgroundResource(R.drawable.album_button_tick_normal);
		}
	}

}
