package cn.lannetor.master.homework;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.lannetor.master.R;
import cn.lannetor.master.widget.AttachmentListView;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Subclass that inflates the homework header layout, binds its views and wires the
 * completeContainer click; create it through build().
 */
public final class HomeworkDetailHeadView_
    extends HomeworkDetailHeadView
    implements HasViews, OnViewChangedListener
{

    private boolean alreadyInflated_ = false;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public HomeworkDetailHeadView_(Context context) {
        super(context);
        init_();
    }

    public static HomeworkDetailHeadView build(Context context) {
        HomeworkDetailHeadView_ instance = new HomeworkDetailHeadView_(context);
        // Built in code, so onFinishInflate must be called by hand to inflate and bind the views.
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        // Guarded by the flag so a repeated call does not inflate the layout a second time.
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            inflate(getContext(), R.layout.view_homework_detail_header, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        // The notifier is swapped only while registering, then the previous one is put back.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        timeText = ((TextView) hasViews.findViewById(R.id.timeText));
        withParentText = ((TextView) hasViews.findViewById(R.id.withParentText));
        nameText = ((TextView) hasViews.findViewById(R.id.nameText));
        resultText = ((TextView) hasViews.findViewById(R.id.resultText));
        contentText = ((TextView) hasViews.findViewById(R.id.contentText));
        completeContainer = ((LinearLayout) hasViews.findViewById(R.id.completeContainer));
        homeworkAttachmentList = ((AttachmentListView) hasViews.findViewById(R.id.homeworkAttachmentList));
        completeNumText = ((TextView) hasViews.findViewById(R.id.completeNumText));
        independenceText = ((TextView) hasViews.findViewById(R.id.independenceText));
        imageCompleteContainer = ((LinearLayout) hasViews.findViewById(R.id.imageCompleteContainer));
        titleText = ((TextView) hasViews.findViewById(R.id.titleText));
        handInContainer = ((RelativeLayout) hasViews.findViewById(R.id.handInContainer));
        answerAttachmentList = ((AttachmentListView) hasViews.findViewById(R.id.answerAttachmentList));
        commentNumText = ((TextView) hasViews.findViewById(R.id.commentNumText));
        // The listener is attached only when the layout contains completeContainer, avoiding a
        // NullPointerException.
        if (completeContainer != null) {
            completeContainer.setOnClickListener(new android.view.View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    // Clicks go to completeContainer() in the parent class; refreshUI turns
                    // clicking off when nobody has finished.
                    HomeworkDetailHeadView_.this.completeContainer();
                }

            });
        }
    }

}
