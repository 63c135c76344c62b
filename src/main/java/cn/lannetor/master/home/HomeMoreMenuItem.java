/*
 * One menu entry showing an icon and a title from resource ids. setUp fills both views and stores
 * the icon id, which getIconResId returns; it stays 0 until setUp runs.
 */
package cn.lannetor.master.home;

import android.content.Context;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.lannetor.master.R;

import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

@EViewGroup(R.layout.view_home_more_item)
public class HomeMoreMenuItem extends LinearLayout {

    public HomeMoreMenuItem(Context context) {
        super(context);
    }

    @ViewById
    ImageView iconImage;

    @ViewById
    TextView titleText;

    public HomeMoreMenuItem setUp(int icon, int title) {
        iconResId = icon;
        iconImage.setImageResource(icon);
        titleText.setText(title);
        return this;
    }

    public int getIconResId() {
        return iconResId;
    }

    int iconResId;

}
