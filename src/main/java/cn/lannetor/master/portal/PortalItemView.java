/*
 * A list-row view built from its annotation-declared layout, showing an icon, left and right
 * texts, an arrow and top and bottom divider lines, and carrying an OTJson record for whoever
 * reads it back. Callers fill the row through one setUp overload: the icon comes from a drawable
 * resource, is hidden, or is loaded by the shared ImageLoader from a logo URL built from a prefix.
 * The child view fields are injected after inflation, so every setUp call must come after the view
 * is built.
 */
package cn.lannetor.master.portal;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.lannetor.master.R;
import cn.lannetor.master.biz.ThumbnailUrl;
import cn.tormero.android.portable.biz.Configure;
import cn.tormero.android.portable.biz.IOTJsonCarrier;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.drarador.base.OTJson;

import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

@EViewGroup(R.layout.view_portal_item)
public class PortalItemView extends RelativeLayout implements IOTJsonCarrier{

    public PortalItemView(Context context) {
        super(context);
    }

    public PortalItemView(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    /**
     * Set through setJson and returned unchanged by getJson; nothing in this class reads it.
     */
    OTJson json;
    @ViewById
    ImageView arrowImage;
    @ViewById
    ImageView bottomLine;
    @ViewById
    ImageView iconImage;
    @ViewById
    TextView rightText;
    @ViewById
    TextView leftText;
    @ViewById
    ImageView topLine;

    public void setUp(int ico, String left, String right) {
        iconImage.setImageResource(ico);
        leftText.setText(left);
        rightText.setText(right);
    }

    /**
     * Hides the icon rather than clearing it, and no overload here makes it visible again, so a
     * row set up this way keeps the icon gone.
     */
    public void setUp(String left, String right) {
        iconImage.setVisibility(GONE);
        leftText.setText(left);
        rightText.setText(right);
    }

    /**
     * The image is loaded asynchronously, so the texts show before the icon arrives.
     */
    public void setUp(String urlPrefix, String left, String right) {
        setUp(urlPrefix);
        leftText.setText(left);
        rightText.setText(right);
    }

    /**
     * Converts the prefix into a logo URL and shows it with the circle option, without changing
     * the icon's visibility.
     */
    public void setUp(String urlPrefix) {
        ImageLoader.getInstance().displayImage(ThumbnailUrl.logoUrl(urlPrefix), iconImage, Configure.circleOption);
    }

    public ImageView getBottomLine() {
        return bottomLine;
    }

    public ImageView getTopLine() {
        return topLine;
    }

    public ImageView getArrowImage() {
        return arrowImage;
    }

    public TextView getRightText() {
        return rightText;
    }

    @Override
    public void setJson(OTJson json) {
        this.json = json;
    }

    @Override
    public OTJson getJson() {
        return json;
    }
}
