/*
 * A profile row that reuses the portal row's setup with its own layout, hides the icon when no URL
 * prefix is given, and pins the right text to the parent edge while the arrow is gone.
 */
package cn.lannetor.master.portal;

import android.content.Context;
import android.widget.RelativeLayout;

import cn.lannetor.master.R;

import org.androidannotations.annotations.EViewGroup;

@EViewGroup(R.layout.view_profile_item)
public class ProfileItemView extends PortalItemView {

    public ProfileItemView(Context context) {
        super(context);
    }

    @Override
    public void setUp(String urlPrefix, String left, String right) {
        super.setUp(urlPrefix, left, right);
        // The image load is still started with a null prefix before the icon is hidden.
        if(urlPrefix == null) {
            iconImage.setVisibility(GONE);
        }
    }

    public void setArrowVisibility(int visibility) {
        arrowImage.setVisibility(visibility);
        RelativeLayout.LayoutParams params =
                (RelativeLayout.LayoutParams)rightText.getLayoutParams();
        // INVISIBLE matches neither branch, so the right text keeps whatever rule it had before.
        if (visibility == GONE) {
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 1);
        } else if (visibility == VISIBLE) {
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
        }
        // Setting the params again makes the changed rule take effect in the next layout pass.
        rightText.setLayoutParams(params);
    }
}
