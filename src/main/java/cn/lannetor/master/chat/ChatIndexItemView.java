/*
 * Fills one row of the chat list from a JSON object: the title, an icon loaded through the image
 * loader, an unread marker and a preview of the last message with its time. The views are bound by
 * AndroidAnnotations from the annotated fields, so setUp relies on that binding having happened.
 */
package cn.lannetor.master.chat;

import android.content.Context;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.lannetor.master.R;
import cn.lannetor.master.biz.ThumbnailUrl;
import cn.tormero.android.portable.biz.Configure;
import cn.tormero.android.portable.util.TimeTextUtil;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.drarador.base.OTJson;
import com.drarador.richtext.RichTextViewHolder;

import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

@EViewGroup(R.layout.view_chat_index_item)
public class ChatIndexItemView extends RelativeLayout{
    @ViewById
    TextView timeText;
    @ViewById
    ImageView newFlagImage;
    @ViewById
    ImageView iconImage;
    @ViewById
    TextView titleText;
    @ViewById
    TextView eventText;
    @ViewById
    TextView contentText;


    public ChatIndexItemView(Context context) {
        super(context);
    }

    /**
     * Each of the five views written here is set on both branches, so a reused row keeps nothing
     * from its previous item in those views; eventText is left untouched.
     */
    public void setUp(OTJson json){
        titleText.setText(json.getStringForKey("name"));

        // Without a logo the icon shows the options' place holder for an empty address.
        if(json.getStringForKey("logo_url").length()>0){
            String url = ThumbnailUrl.logoUrl(json.getStringForKey("logo_url"));
            ImageLoader.getInstance().displayImage(url, iconImage, Configure.displayOptionUser);
        }
        else{
            ImageLoader.getInstance().displayImage(null, iconImage, Configure.displayOptionUser);
        }

        // Any positive count shows the flag, e.g. 3 gives VISIBLE; zero or less hides it.
        if(json.getIntForKey("unread_num")>0){
            newFlagImage.setVisibility(VISIBLE);
        }
        else{
            newFlagImage.setVisibility(GONE);
        }

        OTJson chatMsgJson = json.getJsonForKey("chat_msg");
        // An empty chat_msg object means there is no last message, and both texts are cleared.
        if(chatMsgJson.count()>0){
            RichTextViewHolder textHolder = RichTextViewHolder.createFromJSONString(chatMsgJson.getStringForKey("lastmsg"));
            textHolder.renderTextView(contentText);

            timeText.setText( TimeTextUtil.formatTimestamp(chatMsgJson.getLongForKey("mtime")));
        }
        else{
            contentText.setText("");
            timeText.setText("");
        }
    }
}
