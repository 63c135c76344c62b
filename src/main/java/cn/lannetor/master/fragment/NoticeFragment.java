/*
 * Lists notices in two tabs, class and school, over one pull-to-refresh list. setState records the
 * tab, restyles the tab texts, underlines, empty message and create button, then asks
 * AdaptableViewManager (category NoticeData, id 0) for the latest data. prepareDataTask adds the
 * current tab to each request as userInfo type, so each fetch follows the selected tab. Tapping a
 * row clears its unread marks, tags its json with NoticeState and pushes NoticeDetailFragment with
 * it. Returning with a packet whose code is 600 reloads the list.
 */
package cn.lannetor.master.fragment;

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
import cn.lannetor.master.notice.NoticeItemView;
import cn.lannetor.master.notice.NoticeItemView_;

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
import com.drarador.utils.OTLog;

import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

@EFragment
public class NoticeFragment extends BaseFragment {
	
    private PullToRefreshListViewContainer container;
    private AdaptableViewManager viewManager;
    private Controller controller;
    /**
     * Null until initialize calls setState, so that first call always takes the restyling branch.
     */
    NoticeState state;

    @ViewById
    TextView schoolNoticeButton;
    @ViewById
    TextView classNoticeButton;
    @ViewById
    ImageView classLine;
    @ViewById
    ImageView schoolLine;
    public enum NoticeState {
        classNotice,
        schoolNotice
    }

    @Override
    protected void initialize(ViewGroup rootView) {
        setTitle(R.string.home_notice_title);
        classNoticeButton.setSelected(true);
        enableDefaultBackStackButton();
        // The create button starts visible for the class tab; setState hides it on the school tab.
        rightButton.setVisibility(View.VISIBLE);
        setBarButton(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                presentFragmentToPushStack(NoticeCreateFragment_.class, null);
            }
        }, 0, OTFragment.NavigationBarButtonType.NavigationBarButtonTypeRight, R.string.notice_create_title);
        controller = new Controller();
        container = new PullToRefreshListViewContainer(getContext());
        container.getListView().setOnItemClickListener(controller);
        container.getListView().setBackgroundResource(R.color.global_color_background_page);
        container.setBackgroundResource(R.color.global_color_background_window);
        container.setNoFootView();
        container.setEmptyView(getEmptyView(R.string.notice_class_empty));
        // The data id is 0; the tab passed in prepareDataTask decides which notices are loaded.
        viewManager = new AdaptableViewManager(container, "NoticeData", 0, controller);
        RelativeLayout.LayoutParams lyp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        lyp.addRule(RelativeLayout.BELOW, R.id.noticebar);
        rootView.addView(container, lyp);
        container.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // Pull-to-refresh reloads the current tab without opening the progress dialog that
                // setState shows.
                viewManager.requestLatestData();
            }
        });
        setState(NoticeState.classNotice);
    }

    @Click
    void classContainer() {
        setState(NoticeState.classNotice);
    }

    @Click
    void schoolContainer() {
        setState(NoticeState.schoolNotice);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_notice;
    }

    /**
     * Choosing the tab that is already active skips the restyling but still reloads and shows
     * progress; onRequestDataSucceed dismisses it.
     */
    private void setState(NoticeState state) {
        if (this.state != state) {
            this.state = state;
            boolean isClassNotice = this.state.equals(NoticeState.classNotice);
            classNoticeButton.setSelected(isClassNotice);
            schoolNoticeButton.setSelected(!isClassNotice);
            if (isClassNotice) {
                container.setEmptyView(getEmptyView(R.string.notice_class_empty));
                rightButton.setVisibility(View.VISIBLE);
                classNoticeButton.setTextColor(getResources().getColor(R.color.global_color_red));
                schoolNoticeButton.setTextColor(getResources().getColor(R.color.global_color_black));
                classLine.setVisibility(View.VISIBLE);
                schoolLine.setVisibility(View.INVISIBLE);
            } else {
                container.setEmptyView(getEmptyView(R.string.notice_school_empty));
                rightButton.setVisibility(View.INVISIBLE);
                classNoticeButton.setTextColor(getResources().getColor(R.color.global_color_black));
                schoolNoticeButton.setTextColor(getResources().getColor(R.color.red));
                schoolLine.setVisibility(View.VISIBLE);
                classLine.setVisibility(View.INVISIBLE);
            }
        }
        // Runs on every call, including the first one from initialize.
        viewManager.requestLatestData();
        showProgress(R.string.global_loading_progress);
    }

    @ViewById(R.id.bar_right)
    View rightButton;

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops list updates from reaching this fragment once it is destroyed.
        viewManager.clearObserver();
    }

    @Override
    public void onBack(OTFragmentActivity.CommunicationPacket packet) {
        // A null packet, or any code other than 600, leaves the list unchanged.
        if (packet != null && packet.code == 600) {
            viewManager.requestLatestData();
        }
    }

    class Controller implements ObjectListViewController<OTJson>, AdapterView.OnItemClickListener, AdaptableViewManager.PrepareListRequestHandler {

        @Override
        public ListViewItemViewHolderBase<?> createItemHolder() {
            return new InnerItemHolder();
        }

        @Override
        public ListViewItemDataWrapperBase<OTJson> createItemWrapper(int dataItemIndex, OTJson dataObject) {
            return new InnerDataWrapper(dataItemIndex, dataObject);
        }

        @Override
        public void onRequestData(ListDataProvider.RequestType aRequestType) {

        }

        @Override
        public void onRequestDataSucceed() {
            // Closes the progress dialog opened by setState.
            dismissProgress();
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Subtracting the header count turns the list position into a data index; a header tap
            // gives a negative index.
            int idx = position - container.getListView().getHeaderViewsCount();
            // A tap on the list's header or footers gives an index outside the data and does nothing.
            if (idx >= 0 && idx < viewManager.getCount()) {
                OTJson noticeJson = ((InnerDataWrapper) viewManager.getItem(idx)).getRawData();
                // The unread markers are zeroed in the cached row json and the list is redrawn, so
                // the row shows as read before the detail page opens.
                noticeJson.putForKey("is_new", 0);
                noticeJson.putForKey("unread_num", 0);
                OTLog.i(this, noticeJson.toString());
                viewManager.notifyDataSetChanged();
                // NoticeDetailFragment reads this key to choose between a transmit button and a
                // delete button.
                if (state == NoticeState.schoolNotice) {
                    noticeJson.putForKey("NoticeState", "schoolNotice");
                }
                else {
                    noticeJson.putForKey("NoticeState", "classNotice");
                }
                pushFragmentToPushStack(NoticeDetailFragment_.class, noticeJson, true);
            }
        }

        @Override
        public void prepareDataTask(ListDataProvider.RequestType requestType, OTDataTask dataTask) {
            // The NoticeState enum value itself, not a string, is stored as the type.
            dataTask.userInfo.put("type", state);
        }

        private class InnerDataWrapper extends ListViewItemDataWrapperBase<OTJson> {
            public InnerDataWrapper(int dataItemIndex, OTJson dataObject) {
                super(dataItemIndex, dataObject);
            }

            @Override
            public void preProcess() {
            }
        }

        /**
         * 返回ListViewItem的View
         */
        private class InnerItemHolder extends ListViewItemViewHolderBase<InnerDataWrapper> {
            NoticeItemView itemView;

            @Override
            public View createView(LayoutInflater layoutInflater, InnerDataWrapper aItemDataWrapper) {
                itemView = NoticeItemView_.build(getContext());
                return itemView;
            }

            @Override
            public void showHoldingItemWrapper() {
                // Rows are drawn with the tab current when they are bound, so a tab switch only
                // affects rows that are bound afterwards.
                itemView.setUp(mHoldingItemWrapper.getRawData(), state);
            }
        }

    }
}
