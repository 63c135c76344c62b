package com.drarador.objectlist;

/**
 * Global look of the pull-to-refresh containers, set once at start-up before any container is
 * built: the layout that replaces the library's vertical pull header (it must keep the library's
 * ids fl_inner, pull_to_refresh_image, pull_to_refresh_progress, pull_to_refresh_text and
 * pull_to_refresh_sub_text) and the default drawable of the flip animation. 0 keeps the library's.
 */
public class ListAbstractCustomizer {
	/**
	 * Both start at 0, the library's own resources.
	 */
	private static int sPTRVerticalLayoutId;
	private static int sPTRFlipDefaultDrawableId;

	public static void setPTRVerticalLayoutId(int layoutResId) {
		sPTRVerticalLayoutId = layoutResId;
	}

	public static int getPTRVerticalLayoutId() {
		return sPTRVerticalLayoutId;
	}

	public static void setPTRFlipDefaultDrawableId(int drawableResId) {
		sPTRFlipDefaultDrawableId = drawableResId;
	}

	public static int getPTRFlipDefaultDrawableId() {
		return sPTRFlipDefaultDrawableId;
	}
}
