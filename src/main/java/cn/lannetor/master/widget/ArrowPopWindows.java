package cn.lannetor.master.widget;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import cn.lannetor.master.R;

/**
 * A bubble popup with an arrow pointing at its anchor: below the anchor when it fits, else above.
 * The body layout goes inside the bubble; a tap outside closes it.
 */
public class ArrowPopWindows extends PopupWindow {

	private Context context;
	private View root;
	private ViewGroup body;
	private OnViewCreateListener onViewCreateListener;

	public ArrowPopWindows(Context context) {
		super(context);
		this.context = context;
		root = LayoutInflater.from(context).inflate(R.layout.view_arrow_layout, null);
		body = (ViewGroup) root.findViewById(R.id.arrow_body);
		setContentView(root);
		setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// Focusable, outside-touchable and a non-null (transparent) background together let a tap
		// outside dismiss the popup. Older platform versions need the background for this.
		setFocusable(true);
		setOutsideTouchable(true);
		setBackgroundDrawable(new ColorDrawable(0));
	}

	public void setOnViewCreateListener(OnViewCreateListener listener) {
		onViewCreateListener = listener;
	}

	/** Puts the layout into the bubble, then tells the listener (with the bubble's body). */
	public void setBodyView(int layoutRes) {
		body.removeAllViews();
		LayoutInflater.from(context).inflate(layoutRes, body);
		if (onViewCreateListener != null) {
			onViewCreateListener.onViewCreate(body);
		}
	}

	public void show(View anchor) {
		int[] location = new int[2];
		anchor.getLocationOnScreen(location);
		View up = root.findViewById(R.id.arrow_up);
		View down = root.findViewById(R.id.arrow_down);
		up.setVisibility(View.VISIBLE);
		down.setVisibility(View.GONE);
		// Measured before showing, with the up arrow visible, to learn the size for placement.
		// Both arrow states are taken to be the same height.
		root.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		int width = root.getMeasuredWidth();
		int height = root.getMeasuredHeight();
		// Centred on the anchor. For an anchor at x 100, 200 wide, and a bubble 300 wide: x = 100
		// + (200 - 300) / 2 = 50.
		int x = location[0] + (anchor.getWidth() - width) / 2;
		int y = location[1] + anchor.getHeight();
		// If the bubble runs past the screen bottom, it goes above the anchor with the arrow
		// pointing down.
		if (y + height > context.getResources().getDisplayMetrics().heightPixels) {
			up.setVisibility(View.GONE);
			down.setVisibility(View.VISIBLE);
			y = location[1] - height;
		}
		// Clamped at 0 so a bubble wider than the room left of the anchor starts at the screen
		// edge.
		showAtLocation(anchor, Gravity.NO_GRAVITY, Math.max(x, 0), Math.max(y, 0));
	}

	public interface OnViewCreateListener {
		void onViewCreate(ViewGroup contentView);
	}
}
