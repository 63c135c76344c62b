/*
 * Header of a homework detail screen, filled from a response whose detail entry holds the homework
 * and whose finished entry lists students who completed it. refreshUI renders the rich-text
 * content, pictures, title, time, author, a solo or with-parent badge and the reply count, then
 * builds a row of completion avatars. The view starts INVISIBLE and becomes visible when refreshUI
 * runs.
 */
package cn.lannetor.master.homework;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.lannetor.master.R;
import cn.lannetor.master.biz.InflaterHolder;
import cn.lannetor.master.biz.ThumbnailUrl;
import cn.lannetor.master.widget.AttachmentListView;
import cn.tormero.android.portable.util.TimeTextUtil;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.drarador.base.OTJson;
import com.drarador.richtext.RichTextViewHolder;

import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

@EViewGroup(R.layout.view_homework_detail_header)
public class HomeworkDetailHeadView extends RelativeLayout {
    public HomeworkDetailHeadView(Context context) {
        super(context);
        // Kept hidden until refreshUI supplies data.
        setVisibility(View.INVISIBLE);
    }

    @ViewById
    TextView timeText;

    @ViewById
    TextView withParentText;

    @ViewById
    TextView nameText;

    @ViewById
    TextView resultText;

    @ViewById
    TextView contentText;

    @ViewById
    LinearLayout completeContainer;

    @ViewById
    AttachmentListView homeworkAttachmentList;

    @ViewById
    TextView completeNumText;

    @ViewById
    TextView independenceText;

    @ViewById
    LinearLayout imageCompleteContainer;

    @ViewById
    TextView titleText;

    @ViewById
    RelativeLayout handInContainer;

    @ViewById
    AttachmentListView answerAttachmentList;

    @ViewById
    TextView commentNumText;

    OTJson json;

    public void refreshUI(final OTJson json, final AttachmentListView.IImagePreview iImagePreview) {
        // The field keeps only the detail object, not the whole response passed in.
        this.json = json.getJsonForKey("detail");
        OTJson detailJson = json.getJsonForKey("detail");
        setVisibility(View.VISIBLE);

        RichTextViewHolder holder = RichTextViewHolder
                .createFromJSONString(detailJson.getStringForKey("content"));
        holder.renderTextView(contentText);

        // The homework's pictures go to the attachment list, which reports image taps to
        // iImagePreview.
        homeworkAttachmentList.refreshUI(detailJson.getJsonForKey("pics"),
                null,
                iImagePreview);

        titleText.setText(detailJson.getStringForKey("title"));

        timeText.setText(TimeTextUtil.formatTimestamp(detailJson
                .getLongForKey("ctime")));

        nameText.setText(detailJson.getJsonForKey("user").getStringForKey(
                "name"));

        // solo equal to 1 shows the independent badge; any other value shows the with-parent
        // badge.
        if (detailJson.getIntForKey("solo") == 1) {
            independenceText.setVisibility(View.VISIBLE);
            withParentText.setVisibility(View.GONE);
        } else {
            independenceText.setVisibility(View.GONE);
            withParentText.setVisibility(View.VISIBLE);
        }

        // 评论的个数
        commentNumText.setText(getContext().getString(
                R.string.global_comment_num,
                detailJson.getStringForKey("reply_num")));

        completeContainer.setVisibility(View.VISIBLE);
        // Old avatars are removed first, since refreshUI can run again on the same view and would
        // otherwise append a second row.
        imageCompleteContainer.removeAllViews();

        OTJson studentListJson = json.getJsonForKey("finished");
        readJson = json;
        // The avatar count comes from finish_num, not from the size of the finished list, so the
        // loop needs that list to hold at least min(finish_num, 5) entries.
        int completeNum = detailJson.getIntForKey("finish_num");
        completeNumText.setText(getResources().getString(R.string.home_work_finish,
                detailJson.getIntForKey("finish_num")));
        completeContainer.setClickable(true);
        // With nobody finished, resultText replaces the avatar row and the container stops
        // reacting to taps.
        if (completeNum == 0) {
            imageCompleteContainer.setVisibility(View.GONE);
            resultText.setVisibility(View.VISIBLE);
            completeContainer.setClickable(false);
        } else {
            imageCompleteContainer.setVisibility(View.VISIBLE);
            resultText.setVisibility(View.GONE);
            int length = 0;
            // At most five avatars are shown: finish_num 3 gives 3, finish_num 12 gives 5.
            if (completeNum < 5) {
                length = completeNum;
            } else {
                length = 5;
            }
            for (int i = 0; i < length; i++) {
                OTJson studentJson = studentListJson.getJsonForIndex(i);
                RelativeLayout layout = (RelativeLayout) InflaterHolder
                        .getInflater().inflate(
                                R.layout.view_notice_detail_header_read_item,
                                null);
                ImageView imageView = (ImageView) layout
                        .findViewById(R.id.picImage);
                // Width 0 with weight 1 gives each avatar, and the trailing more icon, an equal
                // share of the row's width.
                LinearLayout.LayoutParams lyp = new LinearLayout.LayoutParams(
                        0, LayoutParams.WRAP_CONTENT);
                lyp.weight = 1f;
                imageCompleteContainer.addView(layout, lyp);
                // Each avatar URL is converted by ThumbnailUrl.logoUrl, then loaded asynchronously
                // by the image loader.
                ImageLoader.getInstance().displayImage(
                        ThumbnailUrl.logoUrl(studentJson
                                .getStringForKey("logo_url")), imageView);
            }
            // A more icon always takes one slot after the avatars, so slot widths match; it is
            // visible only when more than five finished, e.g. 6 shows it, while 5 leaves it
            // invisible but still taking space.
            ImageView readMore = new ImageView(getContext());
            readMore.setImageResource(R.drawable.notice_icon_read_more);

            LinearLayout.LayoutParams lyp = new LinearLayout.LayoutParams(0,
                    LayoutParams.WRAP_CONTENT);
            lyp.weight = 1f;
            imageCompleteContainer.addView(readMore, lyp);
            readMore.setVisibility(View.INVISIBLE);
            if (completeNum > 5) {
                readMore.setVisibility(View.VISIBLE);
            }
        }

    }

    OTJson readJson;

    @Click
    void completeContainer() {
    }
}
