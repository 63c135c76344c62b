/*
 * Fills the header above a photo's detail view from the "detail" object of the given JSON: the
 * uploader's name and avatar, the creation time, the album, an intro line and a comment count in
 * the header title. It then inflates a single picture view for the first photo. The picture is
 * sized to the screen width less a fixed margin, with a height from KHelper.calPhotoHeight, and a
 * thumbnail is loaded at that pixel width.
 */
package cn.lannetor.master.gallery;

import android.content.Context;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.lannetor.master.R;
import cn.lannetor.master.biz.InflaterHolder;
import cn.lannetor.master.biz.ThumbnailUrl;
import cn.lannetor.master.common.KHelper;
import cn.lannetor.master.widget.ListHeaderView;
import cn.tormero.android.portable.biz.Configure;
import cn.tormero.android.portable.util.TimeTextUtil;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.drarador.base.OTJson;
import com.drarador.utils.LocalDisplay;
import com.drarador.utils.OTLog;

import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

@EViewGroup(R.layout.view_photo_detail_header)
public class PhotoDetailHeaderView extends LinearLayout {
    @ViewById
    LinearLayout photoContainer;
    @ViewById
    TextView dateText, titleText, introText, albumText;
    @ViewById
    ImageView logoImage;
    @ViewById
    ListHeaderView headerView;

    public PhotoDetailHeaderView(Context context) {
        super(context);
    }

    public void setUp(final OTJson json) {
        titleText.setText(json.getJsonForKey("detail").getJsonForKey("user").getStringForKey("name"));
        ImageLoader.getInstance().displayImage(
                ThumbnailUrl.logoUrl(json.getJsonForKey("detail").getJsonForKey("user").getStringForKey("logo_url")), logoImage, Configure
                        .displayOptionUser);
        OTLog.i(this, json.toString());
        dateText.setText(TimeTextUtil.formatTimestamp(json.getJsonForKey("detail").getLongForKey("ctime")));
        albumText.setText(getResources().getString(R.string.album_upload_to_album, json.getJsonForKey("detail").getStringForKey("album_name")));
        // The intro text is preferred; when it is empty the photo's name is shown, and when both
        // are empty the line is hidden.
        if (json.getJsonForKey("detail").getStringForKey("intro").length() > 0) {
            introText.setText(json.getJsonForKey("detail").getStringForKey("intro"));
            introText.setVisibility(VISIBLE);
        }
        else if (json.getJsonForKey("detail").getStringForKey("name").length() > 0) {
            introText.setText(json.getJsonForKey("detail").getStringForKey("name"));
            introText.setVisibility(VISIBLE);
        }
        else {
            introText.setVisibility(GONE);
        }
        headerView.setTitle(getResources().getString(R.string.gallery_photo_detail_header_format,json.getJsonForKey("detail").getIntForKey("comment_num")));
        OTJson picJson = json.getJsonForKey("detail").getJsonForKey("pics").getJsonForIndex(0);
        RelativeLayout relativeLayout = (RelativeLayout) InflaterHolder.getInflater().inflate(R.layout.view_notice_detail_header_picture_item, null);
        ImageView imageView = (ImageView) relativeLayout.findViewById(R.id.picImage);
        // The width is the screen width in dp less 80 dp, converted to pixels; for example, a 360
        // dp screen gives 280 dp. The height comes from KHelper.calPhotoHeight using that dp width
        // and the picture's stored width and height.
        MarginLayoutParams lyp = new MarginLayoutParams(MarginLayoutParams.MATCH_PARENT, MarginLayoutParams.MATCH_PARENT);
        int MARGIN = 80;
        int widthDp = LocalDisplay.SCREEN_WIDTH_DP - MARGIN;
        lyp.width = LocalDisplay.getScaledWidthPixelsByDP(widthDp);
        lyp.height = KHelper.calPhotoHeight(widthDp, picJson.getIntForKey("width"), picJson.getIntForKey("height"));
        // Earlier pictures are removed first, so calling setUp again leaves exactly one picture in
        // the container.
        photoContainer.removeAllViews();
        photoContainer.addView(relativeLayout, lyp);
        String key = picJson.getStringForKey("key");
        // The thumbnail is requested with the laid-out pixel width computed above.
        String url = ThumbnailUrl.thumbnailUrl(key, lyp.width);
        ImageLoader.getInstance().displayImage(url, imageView, Configure.displayOptionLargePersist);
    }


}
