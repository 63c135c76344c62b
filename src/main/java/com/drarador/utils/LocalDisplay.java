/*
 * Caches screen size and density in static fields that init must fill before use; until then each
 * reads zero.
 */
package com.drarador.utils;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Screen metrics, filled by init(context) at start-up.
 */
public class LocalDisplay {
	public static int SCREEN_WIDTH_PIXELS;
	public static int SCREEN_WIDTH_DP;
	public static int SCREEN_HEIGHT_DP;
	public static float SCREEN_DENSITY;

	public static void init(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		SCREEN_WIDTH_PIXELS = metrics.widthPixels;
		SCREEN_DENSITY = metrics.density;
		// Truncates: 1080 px at density 3.0 gives 360 dp.
		SCREEN_WIDTH_DP = (int) (metrics.widthPixels / metrics.density);
		SCREEN_HEIGHT_DP = (int) (metrics.heightPixels / metrics.density);
	}

	/**
	 * dp to pixels.
	 */
	public static int getScaledWidthPixelsByDP(int dp) {
		// Rounds half up: 5 dp at density 1.5 gives 7.5 + 0.5 = 8 px.
		return (int) (dp * SCREEN_DENSITY + 0.5f);
	}
}
