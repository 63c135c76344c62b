/*
 * Row for one entry in a notice list, binding the title, formatted creation time, type icon and
 * unread badge from the item JSON.
 */
package cn.lannetor.master.notice;

import android.content.Context;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.lannetor.master.R;
import cn.lannetor.master.fragment.NoticeFragment;
import cn.lannetor.master.widget.UnreadNumView;
import cn.tormero.android.portable.util.TimeTextUtil;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.drarador.base.OTJson;

import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

@EViewGroup(R.layout.view_school_notice_list_item)
public class NoticeItemView extends RelativeLayout{
	
	@ViewById
	ImageView typeLogo;
	@ViewById
	TextView titleText;
	@ViewById
	TextView timeText;
	@ViewById
	UnreadNumView unreadView;

	public NoticeItemView(Context context) {
		super(context);
	}
	
	/**
	 * state is not read here.
	 */
	public void setUp(OTJson json, NoticeFragment.NoticeState state) {
		titleText.setText(json.getStringForKey("title"));
		timeText.setText(TimeTextUtil.formatTimestamp(json.getLongForKey("ctime")));
		// The icon URL is loaded as given, with the image loader's default display options.
		ImageLoader.getInstance().displayImage(json.getStringForKey("icon"), typeLogo);
		int unread_num = json.getIntForKey("unread_num");
		int isNew = json.getIntForKey("is_new");
		// Both unread_num and is_new go to UnreadNumView. The text size of 10 is applied after
		// setUp, to both the badge's icon and the view itself.
		unreadView.setUp(unread_num, isNew);
		unreadView.getUnreadIcon().setTextSize(10);
		unreadView.setTextSize(10);
	}

}
