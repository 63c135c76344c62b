package com.drarador.emotion;

import android.content.Context;

import cn.lannetor.master.R;

/**
 * The built-in smileys: names from R.array.smile_values (typed as "[name]") and, by the same
 * index, their drawables.
 */
public class SmileArray {
	/**
	 * Must follow the order of R.array.smile_values. Names beyond these eight get no image and
	 * stay text.
	 */
	private static final int[] DRAWABLES = { R.drawable.smile_0, R.drawable.smile_1,
			R.drawable.smile_2, R.drawable.smile_3, R.drawable.smile_4, R.drawable.smile_5,
			R.drawable.smile_6, R.drawable.smile_7 };
	private static String[] sSmiles;

	public static String[] getSmile(Context context) {
		if (sSmiles == null) {
			sSmiles = context.getResources().getStringArray(R.array.smile_values);
		}
		return sSmiles;
	}

	/**
	 * Drawable of each smiley, in the order of getSmile.
	 */
	public static int[] getDrawableIds() {
		return DRAWABLES;
	}
}
