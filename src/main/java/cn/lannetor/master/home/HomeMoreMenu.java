/*
 * A menu overlay that holds HomeMoreMenuItem rows in a container and shows or hides itself by
 * switching between VISIBLE and INVISIBLE. It reports a tapped item to an optional IHomeMore
 * listener. Items passed to addItem send their clicks to this menu, which notifies the listener
 * and then closes.
 */
package cn.lannetor.master.home;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import cn.lannetor.master.R;

import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

@EViewGroup(R.layout.view_home_more)
public class HomeMoreMenu extends RelativeLayout implements View.OnClickListener {

    public HomeMoreMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @ViewById
    LinearLayout listContainer;

    public void toggle() {
        // INVISIBLE rather than GONE keeps the overlay's layout space; any state other than
        // VISIBLE, including GONE, opens the menu.
        setVisibility(getVisibility() == View.VISIBLE ? View.INVISIBLE
                : View.VISIBLE);
    }

    public void hide() {
        if (getVisibility() == View.VISIBLE) {
            setVisibility(View.INVISIBLE);
        }
    }

    public void removeAllItems() {
        listContainer.removeAllViews();
    }

    public HomeMoreMenu addItem(HomeMoreMenuItem item) {
        item.setOnClickListener(this);
        listContainer.addView(item);
        return this;
    }

    @Click
    void backView() {
        hide();
    }

    public static interface IHomeMore {
        void moreMenuOpen(HomeMoreMenuItem item);
    }

    public IHomeMore iHomeMore;

    @Override
    public void onClick(View v) {
        if (iHomeMore != null) {
            // The cast relies on this menu registering itself as click listener only on items
            // passed to addItem.
            iHomeMore.moreMenuOpen((HomeMoreMenuItem) v);
        }
        hide();
    }

}
