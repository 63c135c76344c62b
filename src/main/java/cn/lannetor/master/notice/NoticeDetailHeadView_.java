package cn.lannetor.master.notice;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.lannetor.master.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Builds the header by inflating the layout in code and binding the view fields once it is
 * inflated.
 */
public final class NoticeDetailHeadView_
    extends NoticeDetailHeadView
    implements HasViews, OnViewChangedListener
{

    private boolean alreadyInflated_ = false;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public NoticeDetailHeadView_(Context context) {
        super(context);
        init_();
    }

    public static NoticeDetailHeadView build(Context context) {
        NoticeDetailHeadView_ instance = new NoticeDetailHeadView_(context);
        // Calling onFinishInflate here runs the inflate path for instances built in code rather
        // than from XML.
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        // The guard keeps a second onFinishInflate call from inflating the layout twice.
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            inflate(getContext(), R.layout.view_notice_detail_header, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        // The listener is registered on this instance's own notifier, and the previous global
        // notifier is then restored so other views are not affected.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    /**
     * The fields are bound by id after inflation. They are null until this runs.
     */
    public void onViewChanged(HasViews hasViews) {
        readContainer = ((LinearLayout) hasViews.findViewById(R.id.readContainer));
        imageReadContainer = ((LinearLayout) hasViews.findViewById(R.id.imageReadContainer));
        resultText = ((TextView) hasViews.findViewById(R.id.resultText));
        imageContainer = ((LinearLayout) hasViews.findViewById(R.id.imageContainer));
        teacherText = ((TextView) hasViews.findViewById(R.id.teacherText));
        readNumText = ((TextView) hasViews.findViewById(R.id.readNumText));
        titleText = ((TextView) hasViews.findViewById(R.id.titleText));
        dateText = ((TextView) hasViews.findViewById(R.id.dateText));
        commentNumText = ((TextView) hasViews.findViewById(R.id.commentNumText));
        contentText = ((TextView) hasViews.findViewById(R.id.contentText));
    }

}
