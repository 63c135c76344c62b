package cn.lannetor.master.portal;

import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;

import cn.lannetor.master.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Subclass that inflates view_profile_item and binds the inherited fields; the base layout is
 * never inflated.
 */
public final class ProfileItemView_ extends ProfileItemView implements HasViews, OnViewChangedListener {

    /**
     * Prevents a second inflation when build() and the framework both call onFinishInflate.
     */
    private boolean alreadyInflated_ = false;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public ProfileItemView_(Context context) {
        super(context);
        init_();
    }

    public static ProfileItemView build(Context context) {
        ProfileItemView_ instance = new ProfileItemView_(context);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            // Fields are null until here, so setUp and setArrowVisibility work only after this
            // runs.
            inflate(getContext(), R.layout.view_profile_item, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        // Registers with this view's own notifier and then restores the previous one, keeping
        // nested views separate.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // view_profile_item must hold all six ids, or the matching field stays null.
        arrowImage = (ImageView) hasViews.findViewById(R.id.arrowImage);
        iconImage = (ImageView) hasViews.findViewById(R.id.iconImage);
        bottomLine = (ImageView) hasViews.findViewById(R.id.bottomLine);
        topLine = (ImageView) hasViews.findViewById(R.id.topLine);
        rightText = (TextView) hasViews.findViewById(R.id.rightText);
        leftText = (TextView) hasViews.findViewById(R.id.leftText);
    }
}
