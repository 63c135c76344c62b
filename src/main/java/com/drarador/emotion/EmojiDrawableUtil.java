/*
 * Loads the emoji codes and their drawable ids from resources on first use and caches both in
 * static arrays; callers pair codes with drawables by index.
 */
package com.drarador.emotion;

import android.content.Context;
import android.content.res.TypedArray;

import cn.lannetor.master.R;

/**
 * The emoji: their text codes (R.array.emoji_code) and, by the same index, their drawables
 * (R.array.emoji_file).
 */
public class EmojiDrawableUtil {
	private static String[] sCodes;
	private static int[] sDrawables;

	public static String[] getCodeList(Context context) {
		if (sCodes == null) {
			sCodes = context.getResources().getStringArray(R.array.emoji_code);
		}
		return sCodes;
	}

	public static int[] getDrawableIds(Context context) {
		if (sDrawables == null) {
			TypedArray files = context.getResources().obtainTypedArray(R.array.emoji_file);
			int[] ids = new int[files.length()];
			for (int i = 0; i < ids.length; i++) {
				// An entry that is not a resource reference yields id 0; the TypedArray is
				// recycled once its ids are copied.
				ids[i] = files.getResourceId(i, 0);
			}
			files.recycle();
			sDrawables = ids;
		}
		return sDrawables;
	}
}
