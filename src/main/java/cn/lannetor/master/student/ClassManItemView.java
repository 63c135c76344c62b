/*
 * A roster row showing a member's avatar and name from an OTJson record; the stored logo URL is
 * converted into a thumbnail logo URL before loading with the user display options. The injected
 * iconImage view is not set here.
 */
package cn.lannetor.master.student;

import android.content.Context;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.lannetor.master.R;
import cn.lannetor.master.biz.ThumbnailUrl;
import cn.tormero.android.portable.biz.Configure;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.drarador.base.OTJson;

import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

@EViewGroup(R.layout.view_checkin_item)
public class ClassManItemView extends LinearLayout {

    public ClassManItemView(Context context) {
        super(context);
    }

    @ViewById
    ImageView iconImage;
    @ViewById
    ImageView logoImage;
    @ViewById
    TextView nameText;

    public void setUp(OTJson json){

        // Uses the same ThumbnailUrl.logoUrl conversion that PortalItemView applies to its prefix.
        String logoUrl = ThumbnailUrl.logoUrl(json.getStringForKey("logo_url"));
        ImageLoader.getInstance().displayImage(logoUrl, logoImage, Configure.displayOptionUser);
        nameText.setText(json.getStringForKey("name"));
    }

}
