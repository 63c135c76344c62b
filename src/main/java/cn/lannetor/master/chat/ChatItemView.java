/*
 * Renders one chat message as a bubble on the right when target is 0 and on the left otherwise,
 * with an optional date header, an event banner on the left only, rich text, the first attached
 * picture and the sender's icon. setUp points local variables at one side's views, hides the other
 * side, then fills the chosen side the same way whichever it is. The picture carries an
 * ImageHolder tag, and onClick hands it to the preview callback that setUp stored.
 */
package cn.lannetor.master.chat;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.lannetor.master.R;
import cn.lannetor.master.common.KHelper;
import cn.lannetor.master.fragment.ChatRoomFragment;
import cn.lannetor.master.widget.AttachmentListView;
import cn.tormero.android.portable.biz.Configure;
import cn.tormero.android.portable.util.TimeTextUtil;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.drarador.base.OTJson;
import com.drarador.richtext.RichTextViewHolder;
import com.drarador.utils.LocalDisplay;

import java.util.List;

import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

@EViewGroup(R.layout.view_chat_room_item)
public class ChatItemView extends LinearLayout implements View.OnClickListener {
    @ViewById
    TextView dateText;
    @ViewById
    TextView eventText;

    @ViewById
    RelativeLayout leftContainer;
    @ViewById
    ImageView leftIconImage;
    @ViewById
    TextView chatLeftName;
    @ViewById
    TextView leftText;
    @ViewById
    ImageView leftPicImage;
    @ViewById
    View leftMarginView;


    @ViewById
    RelativeLayout rightContainer;
    @ViewById
    ImageView rightIconImage;
    @ViewById
    TextView chatRightName;
    @ViewById
    TextView rightText;
    @ViewById
    ImageView rightPicImage;
    @ViewById
    View rightMarginView;

    /**
     * Set on every setUp call and read in onClick; when null, picture taps do nothing.
     */
    AttachmentListView.IImagePreview iImagePreview;

    public ChatItemView(Context context) {
        super(context);
    }

    public void setUp(OTJson json, AttachmentListView.IImagePreview imagePreview){
        iImagePreview = imagePreview;

        boolean isMe = false;
        if(json.getIntForKey("target")==0){
            isMe = true;
        }

        // The date header shows only when b_showtime is exactly 1; any other value hides it.
        if(json.getIntForKey("b_showtime")==1){
            dateText.setText(TimeTextUtil.formatTimestamp(json.getLongForKey("ctime")));
            dateText.setVisibility(VISIBLE);
        }
        else{
            dateText.setVisibility(GONE);
        }

        // Built from word before the side is known, but rendered only when raw_word is non-empty.
        RichTextViewHolder textHolder = RichTextViewHolder.createFromJSONString(json.getStringForKey("word"));
        OTJson picJson = json.getJsonForKey("pics");
        // After this, picJson is the first picture object, or the empty list when there are no
        // pictures, so the later count checks test that.
        if(picJson.count()>0){
            picJson = picJson.getJsonForIndex(0);
        }
        TextView textView;
        TextView nameText;
        ImageView pic;
        ImageView icon;
        View margin;

        if(isMe){
            textView = rightText;
            nameText = chatRightName;
            pic = rightPicImage;
            icon = rightIconImage;
            margin = rightMarginView;

            // The chosen side's margin is set further down through margin, so only the other
            // side's margin is hidden here.
            leftMarginView.setVisibility(GONE);
            leftContainer.setVisibility(GONE);
            rightContainer.setVisibility(VISIBLE);
            eventText.setVisibility(GONE);
        }
        else{
            textView = leftText;
            nameText = chatLeftName;
            pic = leftPicImage;
            icon = leftIconImage;
            margin = leftMarginView;

            rightMarginView.setVisibility(GONE);
            leftContainer.setVisibility(VISIBLE);
            rightContainer.setVisibility(GONE);

            // Events are only shown on the left.
            if(json.getJsonForKey("event").count()>0){
                eventText.setText(json.getJsonForKey("event").getStringForKey("msg"));

                int type = json.getJsonForKey("event").getIntForKey("type");

                // A type equal to the Sick ordinal gets a red banner; every other type gets green.
                if(type== ChatRoomFragment.EventType.Sick.ordinal()){
                    eventText.setBackgroundResource(R.color.red);
                }
                else{
                    eventText.setBackgroundResource(R.color.green);
                }
                eventText.setVisibility(VISIBLE);
            }
            else{
                eventText.setVisibility(GONE);
            }


        }
        nameText.setText(json.getJsonForKey("user").getStringForKey("name"));
        if(json.getStringForKey("raw_word").length()>0){
            textHolder.renderTextView(textView);
            textView.setVisibility(VISIBLE);
        }
        else{
            textView.setVisibility(GONE);
        }


        if(picJson.count()>0){
            ViewGroup.MarginLayoutParams lyp = (ViewGroup.MarginLayoutParams) pic.getLayoutParams();
            // The picture spans the screen width less 80dp, e.g. 360dp gives 280dp, converted to
            // pixels; its height comes from that dp width and the picture's own width and height.
            int widthDp = LocalDisplay.SCREEN_WIDTH_DP - 80;
            lyp.width = LocalDisplay.getScaledWidthPixelsByDP(widthDp);
            lyp.height = KHelper.calPhotoHeight(widthDp, picJson.getIntForKey("width"), picJson.getIntForKey("height"));
            // The tag holds index 0 and the whole pics list, not just the first element, so the
            // preview can reach every picture.
            pic.setTag(new AttachmentListView.ImageHolder(0, (List) json.getJsonForKey("pics").json));
            pic.setOnClickListener(this);

            ImageLoader.getInstance().displayImage(picJson.getStringForKey("key"), pic);
            pic.setVisibility(VISIBLE);
        }
        else{
            pic.setVisibility(GONE);
        }

        // The margin separates text and picture, so it shows only when both are present.
        if(json.getStringForKey("raw_word").length()>0 && picJson.count()>0){
            margin.setVisibility(VISIBLE);
        }
        else{
            margin.setVisibility(GONE);
        }

        OTJson userJson = json.getJsonForKey("user");
        ImageLoader.getInstance().displayImage(userJson.getStringForKey("logo_url"),icon, Configure.displayOptionUser);
    }

    @Override
    public void onClick(View view) {
        if(iImagePreview!=null){
            iImagePreview.onImageClicked((AttachmentListView.ImageHolder)view.getTag());
        }
    }

}
