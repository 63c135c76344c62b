package cn.lannetor.master.chat;

import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;

import cn.lannetor.master.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ChatIndexItemView_ extends ChatIndexItemView
        implements HasViews, OnViewChangedListener
{

    private boolean alreadyInflated_ = false;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public ChatIndexItemView_(Context context) {
        super(context);
        init_();
    }

    /**
     * Calls onFinishInflate directly because a view created in code is never inflated from XML, so
     * without this call every field stays null.
     */
    public static ChatIndexItemView build(Context context) {
        ChatIndexItemView_ instance = new ChatIndexItemView_(context);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        // The flag keeps a second onFinishInflate call from inflating the layout twice and adding
        // duplicate children.
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            inflate(getContext(), R.layout.view_chat_index_item, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        // Registers this view only with its own notifier, then puts the previous notifier back so
        // other views being built are unaffected.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Names match the ids in the layout; renaming either side leaves the field null.
        timeText = ((TextView) hasViews.findViewById(R.id.timeText));
        newFlagImage = ((ImageView) hasViews.findViewById(R.id.newFlagImage));
        iconImage = ((ImageView) hasViews.findViewById(R.id.iconImage));
        titleText = ((TextView) hasViews.findViewById(R.id.titleText));
        eventText = ((TextView) hasViews.findViewById(R.id.eventText));
        contentText = ((TextView) hasViews.findViewById(R.id.contentText));
    }

}
