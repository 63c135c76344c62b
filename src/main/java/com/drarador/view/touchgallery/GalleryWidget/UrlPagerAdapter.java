package com.drarador.view.touchgallery.GalleryWidget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * Pages that show images by URL ("http://...", "file://...") with the shared ImageLoader; a tap
 * on a page goes to the click listener.
 */
public class UrlPagerAdapter extends BasePagerAdapter {
	private View.OnClickListener mOnClickListener;

	public UrlPagerAdapter(Context context, List<String> resources) {
		super(context, resources);
	}

	public void setOnClickListener(View.OnClickListener listener) {
		mOnClickListener = listener;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		ImageView view = new ImageView(mContext);
		view.setScaleType(ImageView.ScaleType.FIT_CENTER);
		// Read when the page is made: pages made before setOnClickListener keep the old listener.
		view.setOnClickListener(mOnClickListener);
		container.addView(view);
		ImageLoader.getInstance().displayImage(mResources.get(position), view);
		// The view is its own key, as isViewFromObject expects.
		return view;
	}
}
