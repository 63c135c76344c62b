package com.drarador.base;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.lannetor.master.R;

import com.drarador.data.OTDataTask;
import com.drarador.data.OTRequestManager;
import com.drarador.data.OTRequestObserver;

import java.io.Serializable;

/**
 * A page of the push stack. onCreateView inflates getLayoutId() into viewGroup; initialize(viewGroup)
 * runs once per view, after the subclass's views are injected (from onActivityCreated).
 */
public abstract class OTFragment extends Fragment implements OTRequestObserver {
	/**
	 * Side of the title bar a bar button call targets.
	 */
	public static enum NavigationBarButtonType {
		NavigationBarButtonTypeLeft, NavigationBarButtonTypeRight
	}

	/**
	 * Bundle keys; renaming one drops state already saved under the old name.
	 */
	private static final String KeyDataIn = "ot_fragment_data_in";
	private static final String KeyCode = "ot_fragment_code";

	/**
	 * Set by the hosting activity before the page is added; restored from the bundle only while
	 * still null.
	 */
	protected Object mDataIn;
	protected int mCode;
	protected ViewGroup viewGroup;
	protected Dialog progressDialog;
	/**
	 * Set for each new view and cleared before initialize, so initialize runs once per view.
	 */
	private boolean mNeedInitialize;

	abstract protected int getLayoutId();

	protected void initialize(ViewGroup root) {
	}

	protected boolean needSaveMDataIn() {
		return true;
	}

	protected boolean hasCustomNavigation() {
		return false;
	}

	/**
	 * Listener put on the root view; null (the default) makes the root consume touches so pages
	 * below get none.
	 */
	protected View.OnTouchListener getCustomTouchListener() {
		return null;
	}

	/**
	 * Called when the page above this one is popped; packet may be null.
	 */
	public void onBack(OTFragmentActivity.CommunicationPacket packet) {
	}

	/**
	 * Packet for the page below when this page is popped without one.
	 */
	public OTFragmentActivity.CommunicationPacket onLeave() {
		return null;
	}

	/**
	 * Hardware back: true lets the activity pop this page, false means the page handled it.
	 */
	public boolean onBackPressed() {
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// After recreation the platform rebuilds the page with its no-arg constructor, so both
		// fields come back from the bundle.
		if (savedInstanceState != null) {
			mCode = savedInstanceState.getInt(KeyCode);
			if (mDataIn == null) {
				mDataIn = savedInstanceState.getSerializable(KeyDataIn);
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(KeyCode, mCode);
		// Data that is not Serializable is not saved and is null after recreation.
		if (needSaveMDataIn() && mDataIn instanceof Serializable) {
			outState.putSerializable(KeyDataIn, (Serializable) mDataIn);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Not attached here; the fragment manager adds the view to container.
		viewGroup = (ViewGroup) inflater.inflate(getLayoutId(), container, false);
		View.OnTouchListener listener = getCustomTouchListener();
		if (listener == null) {
			listener = new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Consuming every touch keeps taps from reaching pages stacked below in the
					// same container.
					return true;
				}
			};
		}
		viewGroup.setOnTouchListener(listener);
		mNeedInitialize = true;
		return viewGroup;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (mNeedInitialize) {
			// Cleared first, so a nested call cannot run initialize twice for one view.
			mNeedInitialize = false;
			initialize(viewGroup);
		}
	}

	@Override
	public void onDestroy() {
		// Stops the request manager from calling back into a destroyed page.
		OTRequestManager.getInstance().unregisterRequestObserver(this);
		super.onDestroy();
	}

	/**
	 * The hosting activity, or null when detached or hosted elsewhere.
	 */
	@Override
	public OTFragmentActivity getContext() {
		Activity activity = getActivity();
		return activity instanceof OTFragmentActivity ? (OTFragmentActivity) activity : null;
	}

	public Context getApplicationContext() {
		Activity activity = getActivity();
		return activity == null ? null : activity.getApplicationContext();
	}

	private View findBarView(int id) {
		// Before a view exists every bar call finds nothing and does nothing.
		return viewGroup == null ? null : viewGroup.findViewById(id);
	}

	public void setTitle(int resId) {
		// getString needs the page attached to an activity.
		setTitle(getString(resId));
	}

	public void setTitle(String title) {
		View text = findBarView(R.id.bar_text_middle);
		if (text instanceof TextView) {
			((TextView) text).setText(title);
		}
	}

	/**
	 * Installs a title-bar button on one side: iconResId 0 gives a text-only button, textResId 0
	 * an icon-only one.
	 */
	public void setBarButton(View.OnClickListener listener, int iconResId, NavigationBarButtonType side, int textResId) {
		// Any side other than Left, null included, targets the right side.
		boolean left = side == NavigationBarButtonType.NavigationBarButtonTypeLeft;
		View bar = findBarView(left ? R.id.bar_left : R.id.bar_right);
		View button = findBarView(left ? R.id.bar_button_left : R.id.bar_button_right);
		View text = findBarView(left ? R.id.bar_text_left : R.id.bar_text_right);
		if (bar != null) {
			bar.setVisibility(View.VISIBLE);
			// The bar and its icon and text all get the same listener.
			bar.setOnClickListener(listener);
		}
		if (button != null) {
			button.setVisibility(iconResId != 0 ? View.VISIBLE : View.GONE);
			button.setOnClickListener(listener);
			if (iconResId != 0 && button instanceof ImageView) {
				((ImageView) button).setImageResource(iconResId);
			}
		}
		if (text != null) {
			text.setVisibility(textResId != 0 ? View.VISIBLE : View.GONE);
			text.setOnClickListener(listener);
			if (textResId != 0 && text instanceof TextView) {
				((TextView) text).setText(textResId);
			}
		}
	}

	public void setBarButtonEnable(NavigationBarButtonType side, boolean enabled) {
		boolean left = side == NavigationBarButtonType.NavigationBarButtonTypeLeft;
		// All three views of a side are enabled or disabled together.
		int[] ids = left ? new int[] { R.id.bar_left, R.id.bar_button_left, R.id.bar_text_left }
				: new int[] { R.id.bar_right, R.id.bar_button_right, R.id.bar_text_right };
		for (int id : ids) {
			View view = findBarView(id);
			if (view != null) {
				view.setEnabled(enabled);
			}
		}
	}

	/**
	 * Left bar button with the standard back icon and text; it pops this page.
	 */
	public void enableDefaultBackStackButton() {
		setBarButton(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popTopFragment();
			}
		}, R.drawable.nav_bar_button_back, NavigationBarButtonType.NavigationBarButtonTypeLeft, R.string.global_button_back);
	}

	/**
	 * A new empty-list placeholder showing the given text.
	 */
	public View getEmptyView(int textResId) {
		View view = View.inflate(getActivity(), R.layout.view_empty, null);
		TextView text = (TextView) view.findViewById(R.id.emptyText);
		if (text != null) {
			text.setText(textResId);
		}
		return view;
	}

	/**
	 * Opens the modal progress dialog (kept in progressDialog) with the given message.
	 */
	public void showProgress(int messageResId) {
		// Only one dialog is kept; the previous one is dismissed before its reference is replaced.
		dismissProgress();
		progressDialog = new Dialog(getActivity());
		progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		progressDialog.setContentView(R.layout.view_global_progress);
		TextView text = (TextView) progressDialog.findViewById(R.id.progress_name);
		if (text != null) {
			text.setText(messageResId);
		}
		progressDialog.show();
	}

	public void dismissProgress() {
		// The reference stays set after dismissing.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	public Toast showToast(int resId) {
		OTFragmentActivity activity = getContext();
		// Null, with no toast shown, when the page is not hosted by an OTFragmentActivity.
		return activity == null ? null : activity.showToast(resId);
	}

	public Toast showToast(String text) {
		OTFragmentActivity activity = getContext();
		return activity == null ? null : activity.showToast(text);
	}

	public void pushFragmentToPushStack(Class<?> cls, Object data, boolean animated) {
		// The push calls need a hosting OTFragmentActivity; without one getContext is null and
		// they throw NullPointerException.
		getContext().pushFragmentToPushStack(cls, data, animated);
	}

	public void presentFragmentToPushStack(Class<?> cls, Object data) {
		getContext().presentFragmentToPushStack(cls, data);
	}

	public void presentFragmentToPushStack(Class<?> cls, Object data, int code) {
		getContext().presentFragmentToPushStack(cls, data, code);
	}

	public void popTopFragment() {
		// A null packet lets the popped page's onLeave supply one.
		popTopFragment(null);
	}

	/**
	 * Pops the top page of the hosting activity; packet goes to the revealed page's onBack.
	 */
	public void popTopFragment(OTFragmentActivity.CommunicationPacket packet) {
		OTFragmentActivity activity = getContext();
		if (activity != null) {
			activity.popTopFragment(packet);
		}
	}

	/**
	 * No-ops by default; subclasses override the callbacks they need.
	 */
	@Override
	public void requestSuccessForTask(OTDataTask task) {
	}

	@Override
	public void requestFailedForTask(OTDataTask task, Throwable error) {
	}

	@Override
	public void requestDataModifyForTask(OTDataTask task) {
	}

	@Override
	public void taskAddedToRequestManager(OTDataTask task) {
	}
}
