package com.drarador.base;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.widget.Toast;

import java.util.ArrayList;

/**
 * Host activity of the page push stack: pages are added over each other in android.R.id.content
 * and kept on the platform back stack.
 */
public abstract class OTFragmentActivity extends Activity {
	/**
	 * Message handed to the page revealed by a pop.
	 */
	public static class CommunicationPacket {
		public Object data;
		public int code;

		/**
		 * Only data and code are stored in the packet.
		 */
		public static CommunicationPacket createProtocol(OTFragment from, Class<?> cls, int containerId, Object data,
				int code, boolean animated) {
			CommunicationPacket packet = new CommunicationPacket();
			packet.data = data;
			packet.code = code;
			return packet;
		}
	}

	private final ArrayList<OTFragment> mPushStack = new ArrayList<OTFragment>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// After recreation the platform restores the pages; the stack is rebuilt from their tags.
		FragmentManager manager = getFragmentManager();
		// Back-stack order is bottom first, so the rebuilt list keeps the pages in push order.
		for (int i = 0; i < manager.getBackStackEntryCount(); i++) {
			// This lookup relies on addPage using the same string as tag and back-stack name.
			Fragment fragment = manager.findFragmentByTag(manager.getBackStackEntryAt(i).getName());
			if (fragment instanceof OTFragment) {
				mPushStack.add((OTFragment) fragment);
			}
		}
	}

	/**
	 * Pushes a new page of the given class (public no-arg constructor) with data as its mDataIn.
	 * Pages are shown without animation.
	 */
	public void pushFragmentToPushStack(Class<?> cls, Object data, boolean animated) {
		addPage(cls, data, 0);
	}

	public void presentFragmentToPushStack(Class<?> cls, Object data) {
		addPage(cls, data, 0);
	}

	public void presentFragmentToPushStack(Class<?> cls, Object data, int code) {
		addPage(cls, data, code);
	}

	private void addPage(Class<?> cls, Object data, int code) {
		OTFragment page;
		try {
			// Needs a public no-arg constructor; any failure becomes a RuntimeException.
			page = (OTFragment) cls.newInstance();
		} catch (Exception e) {
			throw new RuntimeException("cannot create page " + cls, e);
		}
		page.mDataIn = data;
		page.mCode = code;
		// The tag is the page's depth, e.g. the third page gets "ot_page_2".
		String tag = "ot_page_" + mPushStack.size();
		mPushStack.add(page);
		// Commits even after state is saved; such a transaction may be lost if the activity is
		// then killed.
		getFragmentManager().beginTransaction().add(android.R.id.content, page, tag).addToBackStack(tag)
				.commitAllowingStateLoss();
	}

	public void popTopFragment() {
		popTopFragment(null);
	}

	/**
	 * Pops the top page; the revealed page gets packet, or the popped page's onLeave() when null.
	 */
	public void popTopFragment(CommunicationPacket packet) {
		if (mPushStack.isEmpty()) {
			return;
		}
		// Removed from the list first, so the top of mPushStack is already the revealed page when
		// onBack runs.
		OTFragment top = mPushStack.remove(mPushStack.size() - 1);
		CommunicationPacket result = packet != null ? packet : top.onLeave();
		// popBackStack is asynchronous; the popped view goes away after this method returns.
		getFragmentManager().popBackStack();
		// With no page left, nobody receives the packet.
		if (!mPushStack.isEmpty()) {
			mPushStack.get(mPushStack.size() - 1).onBack(result);
		}
	}

	/**
	 * The top page decides first; true from it pops the page. With no page left the activity
	 * handles back as usual.
	 */
	@Override
	public void onBackPressed() {
		if (mPushStack.isEmpty()) {
			super.onBackPressed();
		} else if (mPushStack.get(mPushStack.size() - 1).onBackPressed()) {
			popTopFragment();
		}
	}

	public Toast showToast(int resId) {
		return showToast(getString(resId));
	}

	public Toast showToast(String text) {
		Toast toast = Toast.makeText(this, text, Toast.LENGTH_SHORT);
		toast.show();
		return toast;
	}
}
