/*
 * Lists chat conversations with pull-to-refresh and opens either a conversation or the compose
 * screen. An AdaptableViewManager drives the list while the inner Controller builds each row as a
 * ChatIndexItemView. A tap clears that row's unread count locally and pushes ChatRoomFragment_
 * with the row's data. The right bar button pushes ChatCreateFragment_; when that screen comes
 * back with packet code 600 after a successful send, onBack reloads the list.
 */
package cn.lannetor.master.fragment;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import cn.lannetor.master.R;
import cn.lannetor.master.base.BaseFragment;
import cn.lannetor.master.chat.ChatIndexItemView;
import cn.lannetor.master.chat.ChatIndexItemView_;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.drarador.base.OTFragment;
import com.drarador.base.OTFragmentActivity;
import com.drarador.base.OTJson;
import com.drarador.data.OTDataTask;
import com.drarador.objectlist.AdaptableViewManager;
import com.drarador.objectlist.ListDataProvider;
import com.drarador.objectlist.ListViewItemDataWrapperBase;
import com.drarador.objectlist.ListViewItemViewHolderBase;
import com.drarador.objectlist.ObjectListViewController;
import com.drarador.objectlist.view.PullToRefreshListViewContainer;

import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

@EFragment
public class ChatIndexFragment extends BaseFragment {
	
	@ViewById(R.id.bar_right)
	View rightButton;
	
	private AdaptableViewManager viewManager;
	private Controller controller;
	private PullToRefreshListViewContainer container;
	
	@Override
	protected void initialize(ViewGroup viewGroup) {
		setTitle(R.string.tab_bar_item_chat);
		enableDefaultBackStackButton();
		
		setBarButton(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				pushFragmentToPushStack(ChatCreateFragment_.class, null, true);
			}
		}, 0, OTFragment.NavigationBarButtonType.NavigationBarButtonTypeRight, R.string.chat_create);
		
		controller = new Controller();
		container = new PullToRefreshListViewContainer(getContext());
		container.getListView().setOnItemClickListener(controller);
		container.getListView().setBackgroundResource(R.color.global_color_background_page);
		container.setBackgroundResource(R.color.global_color_background_window);
		// No footer row is used, and a view with the chat-empty text shows when the list has no
		// rows.
		container.setNoFootView();
		container.setEmptyView(getEmptyView(R.string.chat_empty));
		// Cache key "ChatIndexData" with data id 0; the first load below goes through
		// requestCacheOrLatestData.
		viewManager = new AdaptableViewManager(container, "ChatIndexData", 0, controller);
		RelativeLayout.LayoutParams lyp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		lyp.addRule(RelativeLayout.BELOW, R.id.common_title);
		viewGroup.addView(container, lyp);
		
		container.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				viewManager.requestLatestData();
			}
		});
		viewManager.requestCacheOrLatestData();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		viewManager.clearObserver();
	}
	

	@Override
	public void onBack(OTFragmentActivity.CommunicationPacket packet) {
		if (packet != null) {
			// 600 is the code ChatCreateFragment returns after a successful send; any other return
			// leaves the list as it is.
			if (packet.code == 600) {
				viewManager.requestLatestData();
			}
		}
	}

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_templte_with_nav;
	}
	
	
	/**
	 * Same list-controller and click roles as in the other list screens, plus the
	 * request-preparation hook, which is left empty.
	 */
	class Controller implements ObjectListViewController<OTJson>, AdapterView.OnItemClickListener, AdaptableViewManager.PrepareListRequestHandler {

		@Override
		public ListViewItemViewHolderBase<?> createItemHolder() {
			return new InnerItemHolder();
		}

		@Override
		public ListViewItemDataWrapperBase<OTJson> createItemWrapper(int position, OTJson data) {
			return new InnerDataWrapper(position, data);
		}

		@Override
		public void onRequestData(ListDataProvider.RequestType mRequestType) {
			
		}

		@Override
		public void onRequestDataSucceed() {
			
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			
			// Header rows are subtracted, e.g. one header and a tap at position 3 give index 2;
			// indexes at or past the data count, such as a footer, are ignored.
			int index = position - container.getListView().getHeaderViewsCount();
			if (index < viewManager.getCount()) {
				OTJson json = ((InnerDataWrapper) viewManager.getItem(index)).getRawData();
				if (json.getIntForKey("unread_num") > 0) {
					// The count is set to "0" in the row's own data and the list is redrawn, so
					// the row shows no unread count without a reload.
					json.putForKey("unread_num", "0");
					viewManager.notifyDataSetChanged();
				}
				pushFragmentToPushStack(ChatRoomFragment_.class, json, true);
			}
		}

		@Override
		public void prepareDataTask(ListDataProvider.RequestType requestType, OTDataTask dataTask) {
			
		}

		private class InnerItemHolder extends ListViewItemViewHolderBase<InnerDataWrapper> {
			
			ChatIndexItemView listItemView;
			
			@Override
			public View createView(LayoutInflater inflater, InnerDataWrapper wrapper) {
				
				// One view per holder, built by the "_" class's factory and refilled through setUp
				// on each bind.
				listItemView = ChatIndexItemView_.build(getContext());
				
				return listItemView;
			}

			@Override
			public void showHoldingItemWrapper() {
				
				OTJson json = mHoldingItemWrapper.getRawData();
				listItemView.setUp(json);
			}
		}
		
		private class InnerDataWrapper extends ListViewItemDataWrapperBase<OTJson> {

			public InnerDataWrapper(int position, OTJson data) {
				super(position, data);
			}

			@Override
			public void preProcess() {
			}
		}
	}

}
