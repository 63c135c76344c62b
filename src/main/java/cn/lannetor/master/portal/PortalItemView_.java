package cn.lannetor.master.portal;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.TextView;

import cn.lannetor.master.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Subclass that inflates the layout and fills the annotated fields; create rows through build() or
 * this class, not the base class.
 */
public final class PortalItemView_ extends PortalItemView implements HasViews, OnViewChangedListener {

    /**
     * Guards against inflating the layout twice, since build() and the framework may both call
     * onFinishInflate.
     */
    private boolean alreadyInflated_ = false;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public PortalItemView_(Context context) {
        super(context);
        init_();
    }

    public PortalItemView_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    public static PortalItemView build(Context context) {
        PortalItemView_ instance = new PortalItemView_(context);
        // Called by hand because a view built in code never gets onFinishInflate from an XML
        // inflater.
        instance.onFinishInflate();
        return instance;
    }

    public static PortalItemView build(Context context, AttributeSet attrs) {
        PortalItemView_ instance = new PortalItemView_(context, attrs);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            // The fields stay null until this runs, so setUp must not be called earlier.
            inflate(getContext(), R.layout.view_portal_item, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        // Registers this view with its own notifier, then restores the previous one so nested
        // generated views keep theirs.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Each id must exist in view_portal_item, or the matching field stays null.
        topLine = (ImageView) hasViews.findViewById(R.id.topLine);
        iconImage = (ImageView) hasViews.findViewById(R.id.iconImage);
        rightText = (TextView) hasViews.findViewById(R.id.rightText);
        leftText = (TextView) hasViews.findViewById(R.id.leftText);
        bottomLine = (ImageView) hasViews.findViewById(R.id.bottomLine);
        arrowImage = (ImageView) hasViews.findViewById(R.id.arrowImage);
    }
}
