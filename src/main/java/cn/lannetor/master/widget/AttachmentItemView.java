/*
 * One attachment row showing a name and a logo thumbnail from its JSON, with an optional divider.
 * It keeps the JSON so a click handler can read it back through getJson.
 */
package cn.lannetor.master.widget;

import android.content.Context;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.lannetor.master.R;
import cn.lannetor.master.biz.ThumbnailUrl;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.drarador.base.OTJson;

import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

@EViewGroup(R.layout.view_attachment_item)
public class AttachmentItemView extends LinearLayout{
	
	@ViewById ImageView itemIcon;
	@ViewById ImageView bottomLine;
	@ViewById TextView titleText;
	
	OTJson json;
	
	public AttachmentItemView(Context context) {
		super(context);
	}
	
	/**
	 * bottomLineVisibility is a View visibility constant such as View.GONE. The logo_url value
	 * goes through ThumbnailUrl.logoUrl before loading.
	 */
	public void refreshUI(OTJson json,int bottomLineVisibility){
		this.json = json;
		bottomLine.setVisibility(bottomLineVisibility);
		titleText.setText(json.getStringForKey("name"));
		ImageLoader.getInstance().displayImage(ThumbnailUrl.logoUrl(json.getStringForKey("logo_url")), itemIcon);
	}
	
	public OTJson getJson(){
		return this.json;
	}

}
