/*
 * Inflates the list header layout into itself and keeps its title view, so setTitle can change the
 * shown text later.
 */
package cn.lannetor.master.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.lannetor.master.R;

/**
 * Section header bar of a list, showing one title.
 */
public class ListHeaderView extends FrameLayout {

	private TextView titleText;

	public ListHeaderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		inflate(context, R.layout.view_list_header, this);
		// Must come after inflate, since the title view exists only once the layout is added.
		titleText = (TextView) findViewById(R.id.titleText);
	}

	public void setTitle(String title) {
		titleText.setText(title);
	}
}
