package com.drarador.objectlist;

/**
 * Per-list callbacks of an AdaptableViewManager: builds a holder and a wrapper per row and hears
 * when a load starts and when new rows are shown.
 */
public interface ObjectListViewController<T> {
	/**
	 * A new holder per row view; it is later bound to whichever row that view shows.
	 */
	public ListViewItemViewHolderBase<?> createItemHolder();

	public ListViewItemDataWrapperBase<T> createItemWrapper(int position, T data);

	/**
	 * A list task is about to be queued.
	 */
	public void onRequestData(ListDataProvider.RequestType requestType);

	/**
	 * Rows were replaced from a reply, the cache or showData; not called when a load fails.
	 */
	public void onRequestDataSucceed();
}
