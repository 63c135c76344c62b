package com.drarador.objectlist.view;

import android.widget.ListAdapter;

import com.drarador.objectlist.AdaptableViewManager;

/**
 * A pull-to-refresh list or grid that an AdaptableViewManager fills.
 */
public interface IAdaptableContainer {
	/**
	 * The manager's row adapter; footer rows the container adds are not part of it.
	 */
	public void setAdapter(ListAdapter adapter);

	/**
	 * The manager asked for the next page when the last row comes into view.
	 */
	public void setAdaptableViewManager(AdaptableViewManager<?> viewManager);

	/**
	 * A load ended: stops the refresh animation and records whether more pages exist.
	 */
	public void onLoadingDataComplete(boolean hasMore);
}
