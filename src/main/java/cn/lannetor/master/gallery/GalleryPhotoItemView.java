/*
 * Shows one photo tile. A cover_url of "upload" shows the add-photo icon; otherwise the thumbnail
 * of the first entry in the pics array is loaded by its key.
 */
package cn.lannetor.master.gallery;

import android.content.Context;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.lannetor.master.R;
import cn.lannetor.master.biz.ThumbnailUrl;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.drarador.base.OTJson;

import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

@EViewGroup(R.layout.view_gallery_photo_item)
public class GalleryPhotoItemView extends RelativeLayout {

    @ViewById
    ImageView photoImage;

    public GalleryPhotoItemView(Context context) {
        super(context);
    }

    public void setUp(OTJson json) {
        if (json.getStringForKey("cover_url").equals("upload")) {
            photoImage.setImageResource(R.drawable.global_button_photo_add);
        }
        else {
            // Only index 0 of pics is used, so the pics array needs at least one entry.
            String url = json.getJsonForKey("pics").getJsonForIndex(0).getStringForKey("key");
            ImageLoader.getInstance().displayImage(ThumbnailUrl.logoUrl(url), photoImage);
        }

    }

}
