/*
 * Renders one row of a class list, showing the class name and marking with a status image the row
 * whose class_id matches the current class held in GlobalVars. The list calls onRefreshCell for
 * each row, so the mark is recomputed from that shared global state on every refresh.
 */
package cn.lannetor.master.home;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.lannetor.master.R;
import cn.lannetor.master.common.GlobalVars;
import cn.lannetor.master.widget.ActionListView;

import com.drarador.base.OTJson;

import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

@EViewGroup(R.layout.view_home_student_item)
public class ClassItemView extends RelativeLayout implements ActionListView.IActionCell {

    public ClassItemView(Context context) {
        super(context);
    }

    @ViewById
    ImageView statusImage;

    @ViewById
    TextView titleText;

    @Override
    public void onRefreshCell(OTJson json, int positionIndex) {
        titleText.setText(json.getStringForKey("name"));
        OTJson currentClassJson=GlobalVars.getInstance().getCurrentClass();
        // If no current class is set, every row hides the mark; ids are compared as ints, so a row
        // with class_id 7 is marked only when the current class also has class_id 7.
        if (currentClassJson != null&&currentClassJson.getIntForKey("class_id")==json.getIntForKey("class_id")) {
            statusImage.setVisibility(View.VISIBLE);
        } else {
            statusImage.setVisibility(View.GONE);
        }
    }

    /**
     * @return the statusImage
     */
    public ImageView getStatusImage() {
        return statusImage;
    }

}
