/*
 * Header of a notice detail screen. refreshUI fills in the title, author, time, comment count,
 * rich-text body and a column of wide pictures. refreshRead fills in a row showing how many
 * students have confirmed the notice. The view starts invisible and becomes visible on the first
 * refreshUI call. Both refresh methods clear their containers before adding children, so they can
 * be called again with new data. Tapping a picture passes its ImageHolder to the preview callback
 * given to refreshUI.
 */
package cn.lannetor.master.notice;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.lannetor.master.R;
import cn.lannetor.master.biz.InflaterHolder;
import cn.lannetor.master.biz.ThumbnailUrl;
import cn.lannetor.master.common.KHelper;
import cn.lannetor.master.widget.AttachmentListView;
import cn.tormero.android.portable.biz.Configure;
import cn.tormero.android.portable.util.TimeTextUtil;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.drarador.base.OTFragment;
import com.drarador.base.OTJson;
import com.drarador.richtext.RichTextViewHolder;
import com.drarador.utils.LocalDisplay;

import java.util.List;

import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

@EViewGroup(R.layout.view_notice_detail_header)
public class NoticeDetailHeadView extends RelativeLayout implements View.OnClickListener {
	@ViewById
	TextView titleText;
	
	@ViewById
	LinearLayout imageContainer;
	@ViewById
	TextView dateText;
	@ViewById
	TextView teacherText;
	@ViewById
	TextView contentText;
	@ViewById
	TextView commentNumText;
	
	@ViewById
	LinearLayout imageReadContainer;
	@ViewById
	LinearLayout readContainer;
	@ViewById
	TextView readNumText;
	@ViewById
	TextView resultText;
	AttachmentListView.IImagePreview iImagePreview;
	OTJson readJson;
	OTFragment detailFragment;

	public NoticeDetailHeadView(Context context) {
		super(context);
		// Hidden until refreshUI has data to show; INVISIBLE still reserves the header's space.
		setVisibility(INVISIBLE);
	}
	
	
	public void refreshUI(OTJson json, AttachmentListView.IImagePreview imagePreview) {
		iImagePreview = imagePreview;
		setVisibility(VISIBLE);
		OTJson detailJson = json.getJsonForKey("detail");
		titleText.setText(detailJson.getStringForKey("title"));
		OTJson userJson = detailJson.getJsonForKey("user");
		teacherText.setText(userJson.getStringForKey("name"));
		dateText.setText(TimeTextUtil.formatTimestamp(detailJson.getLongForKey("ctime")));
		commentNumText.setText(getContext().getString(R.string.global_comment_num, detailJson.getStringForKey("reply_num")));
		RichTextViewHolder holder = RichTextViewHolder.createFromJSONString(detailJson.getStringForKey("content"));
		holder.renderTextView(contentText);
		imageContainer.removeAllViews();
		OTJson picJsons = detailJson.getJsonForKey("pics");
		if (picJsons.count() == 0) {
			imageContainer.setVisibility(View.GONE);
		} else {
			imageContainer.setVisibility(View.VISIBLE);
			for (int i = 0; i < picJsons.count(); i++) {
				OTJson itemJson = picJsons.getJsonForIndex(i);
				RelativeLayout itemView = (RelativeLayout) InflaterHolder.getInflater().inflate(R.layout.view_notice_detail_header_picture_item, null);
				ImageView picImage = (ImageView) itemView.findViewById(R.id.picImage);
				// Pictures are laid out 80 dp narrower than the screen, for example 280 dp on a
				// 360 dp screen. That width is then converted to pixels for both the layout width
				// and the thumbnail request.
				int width = LocalDisplay.SCREEN_WIDTH_DP - 80;
				ViewGroup.MarginLayoutParams lp = new ViewGroup.MarginLayoutParams(ViewGroup.MarginLayoutParams.MATCH_PARENT, ViewGroup.MarginLayoutParams.MATCH_PARENT);
				width = LocalDisplay.getScaledWidthPixelsByDP(width);
				lp.width = width;
				// The height comes from the dp width and the picture's own width and height
				// fields, not from the pixel width.
				int height = KHelper.calPhotoHeight(LocalDisplay.SCREEN_WIDTH_DP - 80, itemJson.getIntForKey("width"), itemJson.getIntForKey("height"));
				lp.height = height;
				// Each holder carries its index plus the whole picture list, so a click can open
				// the preview at that picture.
				AttachmentListView.ImageHolder itemHolder = new AttachmentListView.ImageHolder(i, (List) picJsons.json);
				picImage.setTag(itemHolder);
				picImage.setOnClickListener(this);
				imageContainer.addView(itemView, lp);
				ImageLoader.getInstance().displayImage(ThumbnailUrl.thumbnailUrl(itemJson.getStringForKey("key"), width), picImage, Configure.displayOptionLargePersist);
			}
		}
	}
	
	public void refreshRead(OTJson json, OTFragment fragment) {
		readContainer.setVisibility(View.VISIBLE);
		imageReadContainer.removeAllViews();
		OTJson students = json.getJsonForKey("students");
		readJson = json;
		detailFragment = fragment;
		// The read count is the number of students flagged confirmed. The total comes from the
		// notice's source detail, not from the size of the students list.
		int readNum = calcReadNum(students);
		int totalNum = json.getJsonForKey("data").getJsonForKey("source_detail").getIntForKey("students_num");
		readNumText.setText(getContext().getString(R.string.notice_read_num, readNum, totalNum));
		// The row stays clickable unless nothing has been read and the student total is zero.
		readContainer.setClickable(true);
		if (readNum == 0) {
			imageReadContainer.setVisibility(View.GONE);
			resultText.setVisibility(View.VISIBLE);
			if (totalNum == 0) {
				readContainer.setClickable(false);
			}
		} else {
			imageReadContainer.setVisibility(View.VISIBLE);
			resultText.setVisibility(View.GONE);
			// Shows min(5, totalNum) avatars. For example, readNum 2 and totalNum 7 give five
			// avatars: the first two ticked selected, the other three normal, plus a visible more
			// icon.
			int num = 5;
			if (totalNum < 5) {
				num = totalNum;
			}
			for (int i = 0; i < num; i++) {
				OTJson itemJson = students.getJsonForIndex(i);
				RelativeLayout itemView = (RelativeLayout) InflaterHolder.getInflater().inflate(R.layout.view_notice_detail_header_read_item, null);
				ImageView picImage = (ImageView) itemView.findViewById(R.id.picImage);
				ImageView tickImage = (ImageView) itemView.findViewById(R.id.iconImage);
				// Zero width with weight 1 splits the row evenly among the avatars and the
				// trailing more icon.
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
				lp.weight = 1;
				imageReadContainer.addView(itemView, lp);
				ImageLoader.getInstance().displayImage(ThumbnailUrl.logoUrl(itemJson.getStringForKey("logo_url")), picImage);
				if (i >= readNum) {
					tickImage.setBackgroundResource(R.drawable.album_button_tick_normal);
				} else {
					tickImage.setBackgroundResource(R.drawable.album_button_tick_selected);
				}
			}
			ImageView moreImage = new ImageView(getContext());
			moreImage.setImageResource(R.drawable.notice_icon_read_more);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
			lp.weight = 1;
			imageReadContainer.addView(moreImage, lp);
			// INVISIBLE rather than GONE keeps the icon's slot, so avatar widths stay the same
			// whether or not the total exceeds five.
			moreImage.setVisibility(View.INVISIBLE);
			if (totalNum > 5) {
				moreImage.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * Counts items whose confirmed flag is true; an empty list gives 0.
	 */
	private int calcReadNum(OTJson json) {
		int readNum = 0;
		for (int i = 0; i < json.count(); i++) {
			OTJson item = json.getJsonForIndex(i);
			if (item.getBoolForKey("confirmed")) {
				readNum ++;
			}
		}
		return readNum;
	}

	@Override
	public void onClick(View v) {
		// In this class only picture images register this listener, so the tag is an ImageHolder.
		// Without a preview callback, the tap does nothing.
		if (iImagePreview != null) {
			iImagePreview.onImageClicked((AttachmentListView.ImageHolder)v.getTag());
		}
	}

}
