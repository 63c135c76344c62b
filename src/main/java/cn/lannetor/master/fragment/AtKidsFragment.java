/*
 * Shows a pull-to-refresh list of kids, lets the user toggle which are selected, then hands the
 * selection back to the caller. initialize reads a listener and an optional list of preselected
 * kid IDs from mDataIn and seeds mAtKidsMap with them. It then builds the list through an
 * AdaptableViewManager bound to the KidList data of the ClassData category. Controller toggles a
 * kid ID in mAtKidsMap on each item click and redraws the list. Its item holder ticks the rows
 * whose ID is in the map. The confirm button passes the map's keys to the listener and pops the
 * fragment.
 */
package cn.lannetor.master.fragment;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.lannetor.master.R;
import cn.lannetor.master.base.BaseFragment;
import cn.tormero.android.portable.biz.Configure;
import cn.tormero.android.portable.biz.DataIDType;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.drarador.base.OTFragment;
import com.drarador.base.OTJson;
import com.drarador.objectlist.AdaptableViewManager;
import com.drarador.objectlist.ListDataProvider;
import com.drarador.objectlist.ListViewItemDataWrapperBase;
import com.drarador.objectlist.ListViewItemViewHolderBase;
import com.drarador.objectlist.ObjectListViewController;
import com.drarador.objectlist.view.PullToRefreshListViewContainer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AtKidsFragment extends BaseFragment {

	private Controller controller;

	private PullToRefreshListViewContainer container;

	private AdaptableViewManager viewManager;

	/**
	 * Receives the selection when confirm is pressed; it is taken from mDataIn under "listener".
	 */
	private OnKidsSelectHandler mListener;

	/**
	 * Selected kid IDs, stored as both key and value so the map works as a set; its keys are the
	 * result handed to the listener, in no set order.
	 */
	private HashMap<String,String> mAtKidsMap = new HashMap<String, String>();

	public interface OnKidsSelectHandler {
		public void kidsSelectFinish(List<String> kids);
	}

	@Override
	protected void initialize(ViewGroup viewGroup) {
		@SuppressWarnings("unchecked")
		HashMap<String, Object> params = (HashMap<String, Object>) mDataIn;
		// Without params the fragment builds no list and no buttons, leaving viewManager null,
		// which onDestroy checks.
		if (params == null)
			return;

		setTitle(R.string.chat_create_select_text);
		mListener = (OnKidsSelectHandler) params.get("listener");
		List<String> atKids = null;
		// The at_kids entry is used only when it is a List; otherwise nothing starts out selected.
		if (params.get("at_kids") instanceof List<?>){
			atKids = (List<String>) params.get("at_kids");
		}

		// parse at kids list
		if(atKids!=null){
			// Duplicate IDs in the preselection collapse to one entry.
			for(int i=0;i<atKids.size();i++){
				mAtKidsMap.put(atKids.get(i), atKids.get(i));
			}
		}

		this.enableDefaultBackStackButton();
		this.setBarButton(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The listener is called and the fragment popped only while a context is still
				// available.
				if (getContext() != null) {
					mListener.kidsSelectFinish(new ArrayList<String>(mAtKidsMap.keySet()));
					getContext().popTopFragment();
				}
			}
		}, 0, OTFragment.NavigationBarButtonType.NavigationBarButtonTypeRight,
				R.string.global_confirm);

		this.controller = new Controller();
		this.container = new PullToRefreshListViewContainer(
				getApplicationContext());
		// Listen ListView onItemClick listener
		this.container.setOnItemClickListener(this.controller);
		this.container
				.getListView()
				.setBackgroundResource(R.color.global_color_background_page);
		this.container
				.setBackgroundResource(R.color.global_color_background_window);
		this.container
				.setEmptyView(this
						.getEmptyView(R.string.contact_group_empty));

		// Binds the container to the KidList data of the ClassData category, with this.controller
		// supplying holders, wrappers and click handling; 24 kids are requested per page.
		this.viewManager = new AdaptableViewManager(container, "ClassData",
				DataIDType.KidList.getValue(), this.controller);
		// Set kids data size
		viewManager.getDataProvider().setNumPerPage(24);

		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		// Placing the list below common_title keeps the title bar visible above it.
		lp.addRule(RelativeLayout.BELOW, R.id.common_title);
		viewGroup.addView(container, lp);

		// Set pull to refresh
		this.container
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
					// Pulling down asks for fresh data; pulling up is ignored.
					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// update
						viewManager.requestLatestData();
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// ignore
					}
				});

		this.viewManager.requestCacheOrLatestData();
	}

	@Override
	protected boolean needSaveMDataIn() {
		return false;
	}

	@Override
	public void onDestroy() {
		// The observer is removed before super.onDestroy() so data callbacks stop reaching a
		// destroyed fragment; an empty fragment has none.
		if (this.viewManager != null)
			this.viewManager.clearObserver();
		super.onDestroy();
	}

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_at_kids;
	}

	/**
	 * The controller
	 */
	private class Controller implements
			ObjectListViewController<OTJson>, AdapterView.OnItemClickListener {

		/**
		 * No action is taken when data is requested or when a request succeeds.
		 */
		@Override
		public void onRequestData(ListDataProvider.RequestType mRequestType) {
		}

		@Override
		public ListViewItemViewHolderBase<?> createItemHolder() {
			return new InnerItemHolder();
		}

		@Override
		public void onRequestDataSucceed() {
		}

		@Override
		public ListViewItemDataWrapperBase<OTJson> createItemWrapper(
				int position, OTJson data) {
			return new InnerDataWrapper(position, data);
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The list has a header row at position 0, so the adapter index is the click position
			// minus one; e.g. a click at position 3 reads item 2. The header and footers do nothing.
			if (position < 1 || position > AtKidsFragment.this.viewManager.getCount())
				return;
			InnerDataWrapper wrapper = (InnerDataWrapper) AtKidsFragment.this.viewManager
					.getItem(position-1);
			// Selection is keyed by kid_id, the same key showHoldingItemWrapper reads to set the
			// tick.
			final String kidId = wrapper.getRawData().getStringForKey("kid_id");
			
			// toggle selection
			if(mAtKidsMap.containsKey(kidId)){
				mAtKidsMap.remove(kidId);
			} else {
				mAtKidsMap.put(kidId, kidId);
			}
			
			// Redrawing makes the visible rows run showHoldingItemWrapper again and pick up the
			// new tick state.
			AtKidsFragment.this.viewManager.notifyDataSetChanged();
		}

		/**
		 * Item holder
		 */
		private class InnerItemHolder extends
				ListViewItemViewHolderBase<InnerDataWrapper> {

			private TextView kidName;

			private ImageView kidAvatar;

			@SuppressLint("InflateParams")
			@Override
			public View createView(LayoutInflater inflater,
					InnerDataWrapper dataWrapper) {
				// The row is inflated with a null parent, and the holder keeps its name, avatar
				// and tick views for showHoldingItemWrapper.
				ViewGroup itemView = (ViewGroup) View.inflate(getApplicationContext(),
						R.layout.view_pic_at_kids_item, null);
				
				kidName = (TextView) itemView.findViewById(R.id.pic_upload_at_kids_name);
				kidAvatar = (ImageView) itemView.findViewById(R.id.pic_upload_at_kids_avatar);
				kidTick = (ImageView) itemView.findViewById(R.id.pic_upload_pic_tick);
				
				return itemView;
			}

			private ImageView kidTick;

			@Override
			public void showHoldingItemWrapper() {
				OTJson data = mHoldingItemWrapper.getRawData();
				kidName.setText(data.getStringForKey("name"));

				// The avatar is loaded by ImageLoader with the shared user display options.
				ImageLoader.getInstance().displayImage(
						data.getStringForKey("logo_url"), kidAvatar,
						Configure.displayOptionUser);
				String kidId = data.getStringForKey("kid_id");
				// Rows are reused, so the tick is set in both branches rather than only for
				// selected kids.
				if(mAtKidsMap.containsKey(kidId)){
					kidTick.setSelected(true);
				} else {
					kidTick.setSelected(false);
				}
			}
		}

		/**
		 * Data wrapper
		 */
		private class InnerDataWrapper extends
				ListViewItemDataWrapperBase<OTJson> {
			/**
			 * Wrappers add nothing to the base class, and preProcess does no work.
			 */
			public InnerDataWrapper(int position, OTJson data) {
				super(position, data);
			}

			@Override
			public void preProcess() {
			}
		}
	}
}
