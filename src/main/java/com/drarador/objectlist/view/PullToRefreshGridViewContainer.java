/*
 * Fills a pull-to-refresh grid with a fixed column count, reusing the list container's load-more
 * state and header layout. The constructor attaches LoadMore as last-item and scroll listener,
 * setAdaptableViewManager hands it the manager, and each completed load stops the refresh
 * animation and stores hasMore.
 */
package com.drarador.objectlist.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.widget.GridView;

import com.drarador.objectlist.AdaptableViewManager;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.handmark.pulltorefresh.library.internal.LoadingLayout;

/**
 * Grid counterpart of PullToRefreshListViewContainer with a fixed column count; a grid has no
 * footer row.
 */
public class PullToRefreshGridViewContainer extends PullToRefreshGridView implements IAdaptableContainer {
	private final PullToRefreshListViewContainer.LoadMore mLoadMore = new PullToRefreshListViewContainer.LoadMore();

	public PullToRefreshGridViewContainer(Context context, int numColumns) {
		super(context);
		getRefreshableView().setNumColumns(numColumns);
		mLoadMore.attach(this);
	}

	public GridView getListView() {
		return getRefreshableView();
	}

	public void setNoFootView() {
	}

	@Override
	public void setAdaptableViewManager(AdaptableViewManager<?> viewManager) {
		mLoadMore.viewManager = viewManager;
	}

	@Override
	public void onLoadingDataComplete(boolean hasMore) {
		onRefreshComplete();
		// hasMore starts false, so reaching the last cell requests nothing until a load reports
		// more pages.
		mLoadMore.hasMore = hasMore;
	}

	@Override
	protected LoadingLayout createLoadingLayout(Context context, Mode mode, TypedArray attrs) {
		return PullToRefreshListViewContainer.createCustomLoadingLayout(context, mode, attrs);
	}
}
