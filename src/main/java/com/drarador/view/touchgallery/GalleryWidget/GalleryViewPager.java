/*
 * A ViewPager that adds no behaviour; its constructors only forward to ViewPager, for use from
 * code or XML.
 */
package com.drarador.view.touchgallery.GalleryWidget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * ViewPager of the full-screen image previews (adapter: UrlPagerAdapter).
 */
public class GalleryViewPager extends ViewPager {
	public GalleryViewPager(Context context) {
		super(context);
	}

	public GalleryViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
