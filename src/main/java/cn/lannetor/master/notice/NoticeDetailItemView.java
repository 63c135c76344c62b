/*
 * List row for one notice comment. setUp binds the author's avatar, name, time and rich-text word,
 * then inflates one child row for each entry in replys. The bound JSON and the reply callback are
 * kept so that the reply button can report which comment to answer.
 */
package cn.lannetor.master.notice;

import android.content.Context;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.lannetor.master.R;
import cn.lannetor.master.biz.InflaterHolder;
import cn.lannetor.master.biz.ThumbnailUrl;
import cn.tormero.android.portable.biz.Configure;
import cn.tormero.android.portable.util.TimeTextUtil;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.drarador.base.OTJson;
import com.drarador.richtext.RichTextViewHolder;
import com.drarador.utils.OTLog;

import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

@EViewGroup(R.layout.view_class_notice_detail_comment_item)
public class NoticeDetailItemView extends RelativeLayout {
	
	@ViewById
	ImageView logoImage;
	@ViewById
	TextView timeText;
	@ViewById
	TextView class_notice_detail_item_comment_name;
	@ViewById
	TextView contentText;
	@ViewById
	LinearLayout commentSubContainer;
	
	/**
	 * Comment JSON from the last setUp call; replyButton reads comment_id and the user name from
	 * it.
	 */
	OTJson json;
	INoticeReply iNoticeReply;

	public NoticeDetailItemView(Context context) {
		super(context);
	}
	
	public void setUp(OTJson aJson, INoticeReply aINoticeReply) {
		json = aJson;
		iNoticeReply = aINoticeReply;
		OTLog.i("jj", json.toString());
		OTJson jsonUser = json.getJsonForKey("user");
		// The comment author's avatar goes through ThumbnailUrl.logoUrl, while the reply avatars
		// below load logo_url as given.
		ImageLoader.getInstance().displayImage(ThumbnailUrl.logoUrl(jsonUser.getStringForKey("logo_url")), logoImage, Configure.displayOptionUser);
		RichTextViewHolder holder = RichTextViewHolder.createFromJSONString(json.getStringForKey("word"));
		holder.renderTextView(contentText);
		class_notice_detail_item_comment_name.setText(jsonUser.getStringForKey("name"));
		timeText.setText(TimeTextUtil.formatTimestamp(json.getLongForKey("ctime")));
		// Cleared first so that a reused row does not keep replies from earlier data; an empty
		// replys list leaves the container empty.
		commentSubContainer.removeAllViews();
		OTJson replyJsons = json.getJsonForKey("replys");
		for (int i = 0; i < replyJsons.count(); i++) {
			final OTJson replyJson = replyJsons.getJsonForIndex(i);
			OTJson replyUserJson = replyJson.getJsonForKey("user");
			RelativeLayout replyView = (RelativeLayout) InflaterHolder.getInflater().inflate(R.layout.view_class_notice_detail_reply_item, null);
			ImageView iconImage = (ImageView) replyView.findViewById(R.id.class_notice_detail_item_reply_icon);
			ImageLoader.getInstance().displayImage(replyUserJson.getStringForKey("logo_url"), iconImage, Configure.displayOptionUser);
			TextView replyName = (TextView) replyView.findViewById(R.id.class_notice_detail_item_reply_name);
			replyName.setText(replyUserJson.getStringForKey("name"));
			TextView replyContentText = (TextView) replyView.findViewById(R.id.class_notice_detail_item_reply_content);
			RichTextViewHolder replyHolder = RichTextViewHolder.createFromJSONString(replyJson.getStringForKey("word"));
			replyHolder.renderTextView(replyContentText);
			
			TextView replyCtimeText = (TextView) replyView.findViewById(R.id.class_notice_detail_item_reply_ctime);
			replyCtimeText.setText(TimeTextUtil.formatTimestamp(replyJson.getLongForKey("ctime")));
			commentSubContainer.addView(replyView);
		}
	}
	
	@Click
	void replyButton() {
		// With no callback the button does nothing. Otherwise it passes the id and author name of
		// this row's comment, never those of one of its replies.
		if (iNoticeReply != null) {
			OTJson jsonUser = json.getJsonForKey("user");
			OTLog.i("reply", json.toString());
			iNoticeReply.showReplyTo(json.getIntForKey("comment_id"), jsonUser.getStringForKey("name"));
		}
	}
	
	/**
	 * Callback for the reply button: reply_id receives the tapped comment's comment_id, and name
	 * receives its author's name.
	 */
	public interface INoticeReply {
		void showReplyTo(int reply_id, String name);
	}

}
