package cn.lannetor.master.student;

import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;

import cn.lannetor.master.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Subclass that inflates view_arrival_list_item and binds the fields; create rows with build().
 */
public final class AttendanceItemView_ extends AttendanceItemView implements HasViews, OnViewChangedListener {

    /**
     * Stops a repeated onFinishInflate from inflating the layout twice.
     */
    private boolean alreadyInflated_ = false;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public AttendanceItemView_(Context context) {
        super(context);
        init_();
    }

    public static AttendanceItemView build(Context context) {
        AttendanceItemView_ instance = new AttendanceItemView_(context);
        // Views made in code get no onFinishInflate from an inflater, so build() calls it.
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            // setUp needs this first, or its fields are null.
            inflate(getContext(), R.layout.view_arrival_list_item, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        // Registers on this view's own notifier, then puts the previous one back.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        itemNameText = (TextView) hasViews.findViewById(R.id.itemNameText);
        timeText = (TextView) hasViews.findViewById(R.id.timeText);
        arrival_list_item_icon = (ImageView) hasViews.findViewById(R.id.arrival_list_item_icon);
        arrival_list_item_flag = (ImageView) hasViews.findViewById(R.id.arrival_list_item_flag);
        dateText = (TextView) hasViews.findViewById(R.id.dateText);
        titleText = (TextView) hasViews.findViewById(R.id.titleText);
    }
}
