/*
 * One attendance row: setUp stores the record, maps its integer attendance field to a flag icon by
 * comparing it with each AttendanceStatus constant's ordinal, and then loads the avatar and the
 * name. The date, time and title views and the attendanceFragment field are not touched here.
 */
package cn.lannetor.master.student;

import android.content.Context;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.lannetor.master.R;
import cn.lannetor.master.common.AppConstants;
import cn.lannetor.master.fragment.AttendanceFragment;
import cn.tormero.android.portable.biz.Configure;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.drarador.base.OTJson;

import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

@EViewGroup(R.layout.view_arrival_list_item)
public class AttendanceItemView extends LinearLayout {

    /**
     * Key for the status value in each row's record; as a public non-final static it can be
     * reassigned for every row at once.
     */
    public static String KEY_ATTENDANCE = "attendance";
    public AttendanceFragment attendanceFragment;

    public AttendanceItemView(Context context) {
        super(context);
    }

    @ViewById
    ImageView arrival_list_item_flag;
    @ViewById
    ImageView arrival_list_item_icon;
    @ViewById
    TextView dateText;
    @ViewById
    TextView itemNameText;
    @ViewById
    TextView timeText;
    @ViewById
    TextView titleText;

    private OTJson json;

    public void setUp(OTJson json){
        this.json = json;
        int attendance = this.json.getIntForKey(KEY_ATTENDANCE);
        // Matching on ordinals ties the stored integers to the enum's declaration order, so
        // reordering the constants changes which icon each value gets; Default clears the flag
        // with resource 0.
        if(attendance == AppConstants.AttendanceStatus.Default.ordinal()) {
            arrival_list_item_flag.setImageResource(0);
        } else if(attendance == AppConstants.AttendanceStatus.Present.ordinal()) {
            arrival_list_item_flag.setImageResource(R.drawable.arrival_icon_present);
        } else if(attendance == AppConstants.AttendanceStatus.Leave.ordinal()) {
            arrival_list_item_flag.setImageResource(R.drawable.arrival_icon_leave);
        } else if(attendance == AppConstants.AttendanceStatus.Absent.ordinal()|| attendance == AppConstants.AttendanceStatus.Sick.ordinal()) {
            arrival_list_item_flag.setImageResource(R.drawable.arrival_icon_absent);
        }
        // The logo URL is passed as stored, without the ThumbnailUrl conversion the roster row
        // applies.
        ImageLoader.getInstance().displayImage(this.json.getStringForKey("logo_url"), arrival_list_item_icon, Configure.displayOptionUser);
        itemNameText.setText(this.json.getStringForKey("name"));
    }
}
