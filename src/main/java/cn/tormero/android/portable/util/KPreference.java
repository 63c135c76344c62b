package cn.tormero.android.portable.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The one preferences file the app keeps its settings in.
 */
public class KPreference {

	private static final String NAME = "k_preference";

	public static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Each call returns a new editor; its changes are kept only after apply or commit.
	 */
	public static SharedPreferences.Editor getEditor(Context context) {
		return getPreferences(context).edit();
	}
}
