package cn.lannetor.master.chat;

import android.content.Context;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.lannetor.master.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ChatItemView_ extends ChatItemView
        implements HasViews, OnViewChangedListener
{

    private boolean alreadyInflated_ = false;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public ChatItemView_(Context context) {
        super(context);
        init_();
    }

    /**
     * Created from code, so onFinishInflate is called by hand to inflate the layout and bind the
     * fields before setUp can be used.
     */
    public static ChatItemView build(Context context) {
        ChatItemView_ instance = new ChatItemView_(context);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        // The guard makes repeated onFinishInflate calls safe, so the layout is added only once.
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            inflate(getContext(), R.layout.view_chat_room_item, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    /**
     * The temporary notifier swap registers this view with its own notifier only, then restores
     * the previous one.
     */
    private void init_() {
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Each id must exist in view_chat_room_item with a matching type, or the cast fails or
        // setUp hits a null field.
        rightPicImage = ((ImageView) hasViews.findViewById(R.id.rightPicImage));
        leftPicImage = ((ImageView) hasViews.findViewById(R.id.leftPicImage));
        chatRightName = ((TextView) hasViews.findViewById(R.id.chatRightName));
        leftIconImage = ((ImageView) hasViews.findViewById(R.id.leftIconImage));
        eventText = ((TextView) hasViews.findViewById(R.id.eventText));
        rightContainer = ((RelativeLayout) hasViews.findViewById(R.id.rightContainer));
        rightIconImage = ((ImageView) hasViews.findViewById(R.id.rightIconImage));
        rightText = ((TextView) hasViews.findViewById(R.id.rightText));
        dateText = ((TextView) hasViews.findViewById(R.id.dateText));
        chatLeftName = ((TextView) hasViews.findViewById(R.id.chatLeftName));
        leftContainer = ((RelativeLayout) hasViews.findViewById(R.id.leftContainer));
        leftMarginView = hasViews.findViewById(R.id.leftMarginView);
        rightMarginView = hasViews.findViewById(R.id.rightMarginView);
        leftText = ((TextView) hasViews.findViewById(R.id.leftText));
    }

}
