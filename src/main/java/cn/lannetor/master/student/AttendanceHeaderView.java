/*
 * A check-in summary header: three counts are formatted through string resources into the total,
 * attend and vacate labels, while the title and schedule labels are handed out for the owner to
 * fill. The only constructor takes attributes, so the view is built from XML, and setUpCheckIn
 * must run after its child views are injected.
 */
package cn.lannetor.master.student;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.lannetor.master.R;

import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

@EViewGroup(R.layout.view_checkin_header)
public class AttendanceHeaderView extends RelativeLayout {

    public AttendanceHeaderView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @ViewById
    TextView attendText;
    @ViewById
    TextView scheduleText;
    @ViewById
    TextView titleText;
    @ViewById
    TextView totalText;
    @ViewById
    TextView vacateText;

    /**
     * Each count goes into its format string, so arrived 27, notArrived 1, absent 2 fill three
     * labels separately; the counts are not checked against each other.
     */
    public void setUpCheckIn(int arrived, int notArrived, int absent) {
        // The arrived count goes into the total label.
        totalText.setText(getResources().getString(R.string.check_in_total_format, arrived));
        // The not-arrived count goes into the attend label, and absent into the vacate label
        // below.
        attendText.setText(getResources().getString(R.string.check_in_attend_format, notArrived));
        vacateText.setText(getResources().getString(R.string.check_in_vacate_format, absent));
    }

    /**
     * Exposed so the owner writes the title; this class never sets it.
     */
    public TextView getTitleText() {
        return titleText;
    }

    public TextView getScheduleText() {
        return scheduleText;
    }
}
