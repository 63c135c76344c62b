package com.drarador.objectlist;

import android.view.LayoutInflater;
import android.view.View;

/**
 * Row view holder: createView builds the row once, then every bind sets mHoldingItemWrapper and
 * calls showHoldingItemWrapper.
 */
public abstract class ListViewItemViewHolderBase<W> {
	/**
	 * Null until the first bind; showHoldingItemWrapper reads the row from here.
	 */
	protected W mHoldingItemWrapper;

	public abstract View createView(LayoutInflater inflater, W wrapper);

	public abstract void showHoldingItemWrapper();

	public void setHoldingItemWrapper(W wrapper) {
		mHoldingItemWrapper = wrapper;
	}
}
