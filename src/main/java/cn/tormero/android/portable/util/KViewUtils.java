/*
 * Two static helpers that ask the input method service to show or hide the soft keyboard for a
 * given view.
 */
package cn.tormero.android.portable.util;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Shows and hides the soft keyboard for a view.
 */
public class KViewUtils {

	public static void showInputMethod(Context context, View view) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		// SHOW_IMPLICIT marks the request as not coming explicitly from the user.
		imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
	}

	public static void hideInputMethod(Context context, View view) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Hiding goes through the view's window token, not the view itself; flags 0 adds no hide
		// conditions.
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}
}
