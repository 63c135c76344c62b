/*
 * Fills one album tile from JSON. A cover_url of the literal "upload" turns it into an add-album
 * tile with an add icon and a fixed title, and hides the school icon and unread badge. Any other
 * value loads the cover thumbnail and shows the name and unread count. The school icon is shown
 * only when is_school equals AlbumData.SCHOOL_TYPE.
 */
package cn.lannetor.master.gallery;

import android.content.Context;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.lannetor.master.R;
import cn.lannetor.master.biz.ThumbnailUrl;
import cn.lannetor.master.datamodel.AlbumData;
import cn.lannetor.master.widget.UnreadNumView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.drarador.base.OTJson;

import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

@EViewGroup(R.layout.view_gallery_grid_item)
public class AlbumItemView extends LinearLayout {

    @ViewById
    UnreadNumView unreadView;
    @ViewById
    TextView nameText;
    @ViewById
    ImageView photoImage, schoolTypeIcon;

    public AlbumItemView(Context context) {
        super(context);
    }

    public void setUp(OTJson json) {
        if (json.getStringForKey("cover_url").equals("upload")) {
            photoImage.setImageResource(R.drawable.global_button_photo_add);
            nameText.setText(getResources().getString(R.string.gallery_album_new_title));
            schoolTypeIcon.setVisibility(INVISIBLE);
            unreadView.setVisibility(INVISIBLE);
        }
        else {
            String url = json.getStringForKey("cover_url");
            ImageLoader.getInstance().displayImage(ThumbnailUrl.logoUrl(url), photoImage);
            nameText.setText(json.getStringForKey("name"));
            unreadView.setVisibility(VISIBLE);
            unreadView.setUp(json.getIntForKey("unread_num"), 0);
            // Both branches set the icon's visibility, so a tile set up again does not keep the
            // previous state.
            if (json.getIntForKey("is_school") == AlbumData.SCHOOL_TYPE) {
                schoolTypeIcon.setVisibility(VISIBLE);
            }
            else {
                schoolTypeIcon.setVisibility(INVISIBLE);
            }
        }

    }
}
