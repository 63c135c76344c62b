package com.drarador.objectlist.view;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.TypedArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.drarador.objectlist.AdaptableViewManager;
import com.drarador.objectlist.ListAbstractCustomizer;
import com.handmark.pulltorefresh.library.PullToRefreshAdapterViewBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.handmark.pulltorefresh.library.R;
import com.handmark.pulltorefresh.library.internal.FlipLoadingLayout;
import com.handmark.pulltorefresh.library.internal.LoadingLayout;

/**
 * Pull-to-refresh list hosting an AdaptableViewManager: pulling down runs the page's refresh
 * listener, reaching the last row asks the manager for the next page while there is one, and a
 * footer says so (unless footerFlag is false or setNoFootView was called). The pull headers use
 * the flip animation with ListAbstractCustomizer's layout and drawable.
 */
public class PullToRefreshListViewContainer extends PullToRefreshListView implements IAdaptableContainer {
	private final LoadMore mLoadMore = new LoadMore();
	private TextView mFootText;

	public PullToRefreshListViewContainer(Context context) {
		// The footer is on by default.
		this(context, true);
	}

	public PullToRefreshListViewContainer(Context context, boolean footerFlag) {
		super(context);
		mLoadMore.attach(this);
		if (footerFlag) {
			mFootText = new TextView(context);
			// Reuses the library's refreshing label, so the footer reads like the pull header.
			mFootText.setText(R.string.pull_to_refresh_refreshing_label);
			mFootText.setGravity(Gravity.CENTER);
			int padding = getResources().getDimensionPixelSize(R.dimen.header_footer_top_bottom_padding);
			mFootText.setPadding(0, padding, 0, padding);
			// Hidden until a load reports that more pages exist.
			mFootText.setVisibility(View.GONE);
			// a GONE row still takes room in a ListView, so the text sits in a frame that shrinks
			FrameLayout foot = new FrameLayout(context);
			foot.addView(mFootText, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
					FrameLayout.LayoutParams.WRAP_CONTENT));
			// Not selectable, so a tap on the footer gives no item click.
			getRefreshableView().addFooterView(foot, null, false);
		}
	}

	public ListView getListView() {
		return getRefreshableView();
	}

	public void setNoFootView() {
		if (mFootText != null) {
			// The footer row is the frame around the text, not the text itself.
			getRefreshableView().removeFooterView((View) mFootText.getParent());
			// Null keeps onLoadingDataComplete off the removed view; a second call does nothing.
			mFootText = null;
		}
	}

	/**
	 * True when the last row was on screen at the last layout or scroll.
	 */
	public boolean getLastItemVisible() {
		return mLoadMore.lastItemVisible;
	}

	@Override
	public void setAdaptableViewManager(AdaptableViewManager<?> viewManager) {
		mLoadMore.viewManager = viewManager;
	}

	@Override
	public void onLoadingDataComplete(boolean hasMore) {
		// Ends the pull animation whether the load was a refresh or a next page.
		onRefreshComplete();
		mLoadMore.hasMore = hasMore;
		if (mFootText != null) {
			mFootText.setVisibility(hasMore ? View.VISIBLE : View.GONE);
		}
	}

	@Override
	protected LoadingLayout createLoadingLayout(Context context, Mode mode, TypedArray attrs) {
		return createCustomLoadingLayout(context, mode, attrs);
	}

	/**
	 * A flip loading layout built from ListAbstractCustomizer's header layout and drawable. Runs
	 * inside the library's constructor, so it uses no instance state.
	 */
	static LoadingLayout createCustomLoadingLayout(Context context, Mode mode, TypedArray attrs) {
		final int layoutId = ListAbstractCustomizer.getPTRVerticalLayoutId();
		// 0 means no custom layout, so the library's own header is used.
		if (layoutId != 0) {
			// the library inflates its own header layout by id; hand it an inflater that swaps the id
			context = new ContextWrapper(context) {
				private LayoutInflater mInflater;

				@Override
				public Object getSystemService(String name) {
					if (!LAYOUT_INFLATER_SERVICE.equals(name)) {
						return super.getSystemService(name);
					}
					// One inflater per wrapper, made on first request.
					if (mInflater == null) {
						mInflater = new HeaderInflater(LayoutInflater.from(getBaseContext()), layoutId);
					}
					return mInflater;
				}
			};
		}
		LoadingLayout layout = new FlipLoadingLayout(context, mode, Orientation.VERTICAL, attrs) {
			@Override
			protected int getDefaultDrawableResId() {
				int drawableId = ListAbstractCustomizer.getPTRFlipDefaultDrawableId();
				// 0 means no custom drawable, so the library's default stays.
				return drawableId != 0 ? drawableId : super.getDefaultDrawableResId();
			}
		};
		layout.setVisibility(View.INVISIBLE);
		return layout;
	}

	private static class HeaderInflater extends LayoutInflater {
		private final LayoutInflater mInflater;
		private final int mLayoutId;

		HeaderInflater(LayoutInflater inflater, int layoutId) {
			// Built from the wrapped inflater, so its factories and context carry over.
			super(inflater, inflater.getContext());
			mInflater = inflater;
			mLayoutId = layoutId;
		}

		@Override
		public LayoutInflater cloneInContext(Context newContext) {
			// Clones must keep swapping the header id, or inflating through a clone gives the
			// stock header.
			return new HeaderInflater(mInflater.cloneInContext(newContext), mLayoutId);
		}

		@Override
		public View inflate(int resource, ViewGroup root, boolean attachToRoot) {
			// Only the vertical header id is replaced; every other layout inflates unchanged.
			return mInflater.inflate(resource == R.layout.pull_to_refresh_header_vertical ? mLayoutId : resource,
					root, attachToRoot);
		}
	}

	/**
	 * Load-more state shared by the list and grid containers.
	 */
	static class LoadMore implements OnLastItemVisibleListener, AbsListView.OnScrollListener {
		AdaptableViewManager<?> viewManager;
		boolean hasMore;
		boolean lastItemVisible;

		/**
		 * Replaces any last-item or scroll listener set before.
		 */
		void attach(PullToRefreshAdapterViewBase<?> view) {
			view.setOnLastItemVisibleListener(this);
			view.setOnScrollListener(this);
		}

		@Override
		public void onLastItemVisible() {
			// No request while the last load said there are no more pages, or before a manager is
			// set.
			if (hasMore && viewManager != null) {
				viewManager.requestMoreData();
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			// True one row before the end: 20 items with rows 12 to 18 on screen gives 12 + 7 = 19
			// >= 19. When the list has its footer, that last row is the footer.
			lastItemVisible = totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount - 1;
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}
	}
}
