package cn.lannetor.master.gallery;

import android.content.Context;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.lannetor.master.R;
import cn.lannetor.master.widget.ListHeaderView;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Subclass that inflates the header layout into itself and binds its views; create it through
 * build() so the layout is inflated before the fields are used.
 */
public final class PhotoDetailHeaderView_
    extends PhotoDetailHeaderView
    implements HasViews, OnViewChangedListener
{

    private boolean alreadyInflated_ = false;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public PhotoDetailHeaderView_(Context context) {
        super(context);
        init_();
    }

    public static PhotoDetailHeaderView build(Context context) {
        PhotoDetailHeaderView_ instance = new PhotoDetailHeaderView_(context);
        // Constructing by code alone never triggers onFinishInflate, so it is called here to
        // inflate and bind the views.
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        // The flag keeps a second onFinishInflate call from inflating the layout again and adding
        // duplicate children.
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            inflate(getContext(), R.layout.view_photo_detail_header, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        // Swaps in this view's notifier only long enough to register the listener, then restores
        // the previous one so other views keep their own.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // The casts must match the view types in the layout; a mismatch throws ClassCastException
        // when binding.
        photoContainer = ((LinearLayout) hasViews.findViewById(R.id.photoContainer));
        headerView = ((ListHeaderView) hasViews.findViewById(R.id.headerView));
        dateText = ((TextView) hasViews.findViewById(R.id.dateText));
        titleText = ((TextView) hasViews.findViewById(R.id.titleText));
        logoImage = ((ImageView) hasViews.findViewById(R.id.logoImage));
        albumText = ((TextView) hasViews.findViewById(R.id.albumText));
        introText = ((TextView) hasViews.findViewById(R.id.introText));
    }

}
