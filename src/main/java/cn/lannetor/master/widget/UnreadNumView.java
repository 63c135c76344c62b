package cn.lannetor.master.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.lannetor.master.R;
import cn.lannetor.master.common.KHelper;

/**
 * Unread badge: the unread count when there is one, otherwise a "new" dot when the item is new,
 * otherwise nothing.
 */
public class UnreadNumView extends FrameLayout {

	private View unreadNumTextContainer;
	private TextView unreadNumText;
	private TextView unreadIcon;

	public UnreadNumView(Context context, AttributeSet attrs) {
		super(context, attrs);
		inflate(context, R.layout.view_unread, this);
		unreadNumTextContainer = findViewById(R.id.unreadNumTextContainer);
		unreadNumText = (TextView) findViewById(R.id.unreadNumText);
		unreadIcon = (TextView) findViewById(R.id.unreadIcon);
	}

	public void setUp(int unreadNum, int isNew) {
		// A positive count wins over isNew; zero or a negative count falls back to the dot.
		if (unreadNum > 0) {
			unreadNumText.setText(KHelper.unreadNumFormat(unreadNum));
			unreadNumTextContainer.setVisibility(VISIBLE);
			// Hidden so the count and the dot are never shown together.
			unreadIcon.setVisibility(GONE);
		} else {
			unreadNumTextContainer.setVisibility(GONE);
			// isNew is a flag: any nonzero value shows the dot.
			unreadIcon.setVisibility(isNew != 0 ? VISIBLE : GONE);
		}
	}

	/** The "new" dot. */
	public TextView getUnreadIcon() {
		return unreadIcon;
	}

	/** Sets the size (sp) of the count text. */
	public void setTextSize(float size) {
		unreadNumText.setTextSize(size);
	}
}
