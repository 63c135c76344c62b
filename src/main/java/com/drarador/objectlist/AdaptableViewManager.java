package com.drarador.objectlist;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.drarador.base.OTJson;
import com.drarador.data.OTDataTask;
import com.drarador.data.OTRequestManager;
import com.drarador.objectlist.view.IAdaptableContainer;

import java.util.ArrayList;

/**
 * Adapter of a pull-to-refresh container, fed by a ListDataProvider for (category, dataId): every
 * row (an OTJson) is wrapped by the controller and drawn by the controller's holders. It is also
 * the container's load-more handler. A controller that implements PrepareListRequestHandler gets
 * every list task before it is queued. Use on the main thread.
 */
public class AdaptableViewManager<T> extends BaseAdapter implements ListDataProvider.RequestDataHandler {
	/**
	 * Lets a page add args or userInfo to each list task.
	 */
	public interface PrepareListRequestHandler {
		public void prepareDataTask(ListDataProvider.RequestType requestType, OTDataTask dataTask);
	}

	private final IAdaptableContainer mContainer;
	private final ObjectListViewController<T> mController;
	private final ListDataProvider mDataProvider;
	/**
	 * Rebuilt in full on each successful load.
	 */
	private final ArrayList<ListViewItemDataWrapperBase<T>> mItems = new ArrayList<ListViewItemDataWrapperBase<T>>();

	public AdaptableViewManager(IAdaptableContainer container, String dataCategory, long dataId, ObjectListViewController<T> controller) {
		mContainer = container;
		mController = controller;
		mDataProvider = createDataProvider(dataCategory, dataId);
		// The provider reports every load of its list here.
		mDataProvider.mRequestDataHandler = this;
		container.setAdapter(this);
		container.setAdaptableViewManager(this);
	}

	/**
	 * Builds the provider; called from the constructor, so an override must not use its own fields.
	 */
	protected ListDataProvider createDataProvider(String dataCategory, long dataId) {
		// Pages of 20 rows.
		return new ListDataProvider(dataCategory, dataId, 20);
	}

	public ListDataProvider getDataProvider() {
		return mDataProvider;
	}

	public void requestLatestData() {
		mDataProvider.requestLatestData(true);
	}

	/**
	 * Shows the rows the data model already holds, if any, then asks for the latest.
	 */
	public void requestCacheOrLatestData() {
		mDataProvider.loadCacheData();
		// Cached rows are shown at once. The latest reply replaces them on success.
		if (mDataProvider.mListDataWrapper.count() > 0) {
			onRequestSucceed(ListDataProvider.ListDataType.latest, mDataProvider.mListDataWrapper, true);
		}
		// Dropped by the provider if a request is already running.
		requestLatestData();
	}

	public void requestMoreData() {
		mDataProvider.requestMore();
	}

	/**
	 * Shows rows that did not come from the provider's category.
	 */
	public void showData(ArrayList<?> rows, boolean hasMore) {
		mDataProvider.initByDataList(rows, hasMore);
		// Treated as a refresh: rows are rebuilt and hasMore goes to the container.
		onRequestSucceed(ListDataProvider.ListDataType.latest, mDataProvider.mListDataWrapper, true);
	}

	/**
	 * Empties the list; the caller calls notifyDataSetChanged.
	 */
	public void clearData() {
		mItems.clear();
	}

	/**
	 * Stops the provider's callbacks; call from the page's onDestroy.
	 */
	public void clearObserver() {
		OTRequestManager.getInstance().unregisterRequestObserver(mDataProvider);
	}

	@Override
	public void prepareDataTask(ListDataProvider.RequestType requestType, OTDataTask task) {
		// The controller hears of every list request, whether or not it prepares tasks.
		mController.onRequestData(requestType);
		if (mController instanceof PrepareListRequestHandler) {
			((PrepareListRequestHandler) mController).prepareDataTask(requestType, task);
		}
	}

	/**
	 * The list store holds every row loaded so far (pages are appended or, for chat history,
	 * prepended there), so the rows are always rebuilt from all of it.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public void onRequestSucceed(ListDataProvider.ListDataType dataType, ListDataWrapper listData, boolean succeed) {
		if (succeed) {
			mItems.clear();
			for (int i = 0; i < listData.dataList.size(); i++) {
				// Each row is wrapped as an OTJson and given with its position. preProcess runs
				// once per rebuild, not once per draw.
				ListViewItemDataWrapperBase<T> item = mController.createItemWrapper(i, (T) OTJson.createJson(listData.dataList.get(i)));
				item.preProcess();
				mItems.add(item);
			}
			notifyDataSetChanged();
		}
		// Also runs after a failure, so the container hears the end of every load. After a failure
		// hasMore is the unchanged value.
		mContainer.onLoadingDataComplete(listData.hasMore);
		if (succeed) {
			// Runs after the rows are rebuilt and the container is told.
			mController.onRequestDataSucceed();
		}
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public Object getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	@SuppressWarnings("unchecked")
	public View getView(int position, View convertView, ViewGroup parent) {
		ListViewItemDataWrapperBase<T> item = mItems.get(position);
		ListViewItemViewHolderBase<ListViewItemDataWrapperBase<T>> holder;
		if (convertView == null) {
			// A holder is made only for a new view and kept in its tag. A reused view keeps its
			// holder, so all rows must share one holder type.
			holder = (ListViewItemViewHolderBase<ListViewItemDataWrapperBase<T>>) mController.createItemHolder();
			convertView = holder.createView(LayoutInflater.from(parent.getContext()), item);
			convertView.setTag(holder);
		} else {
			holder = (ListViewItemViewHolderBase<ListViewItemDataWrapperBase<T>>) convertView.getTag();
		}
		// Rebound on every call, since a reused view may have shown another row.
		holder.setHoldingItemWrapper(item);
		holder.showHoldingItemWrapper();
		return convertView;
	}
}
