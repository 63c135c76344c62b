/*
 * Shows a pull-to-refresh list of homework items, with a navigation-bar button that opens the
 * homework creation screen and row taps that open a detail screen. An AdaptableViewManager joins
 * the list container, the "HomeworkData" data category with the HomeworkList id, and the inner
 * Controller. The Controller creates row holders and wrappers, dismisses the loading spinner once
 * data arrives, and handles taps. The first load asks for cached or latest data, while
 * pull-to-refresh and a returning packet with code 600 ask for the latest. The manager's observer
 * is cleared when the fragment is destroyed.
 */
package cn.lannetor.master.fragment;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.lannetor.master.R;
import cn.lannetor.master.base.BaseFragment;
import cn.lannetor.master.common.AppConstants;
import cn.lannetor.master.widget.UnreadNumView;
import cn.tormero.android.portable.biz.DataIDType;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.drarador.base.OTFragment;
import com.drarador.base.OTFragmentActivity;
import com.drarador.base.OTJson;
import com.drarador.objectlist.AdaptableViewManager;
import com.drarador.objectlist.ListDataProvider;
import com.drarador.objectlist.ListViewItemDataWrapperBase;
import com.drarador.objectlist.ListViewItemViewHolderBase;
import com.drarador.objectlist.ObjectListViewController;
import com.drarador.objectlist.view.PullToRefreshListViewContainer;

import org.androidannotations.annotations.EFragment;

@EFragment
public class KidHomeworkFragment extends BaseFragment {
    private Controller controller;
    private PullToRefreshListViewContainer container;

    private AdaptableViewManager viewManager;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_kid_homework;
    }

    @Override
    protected void initialize(ViewGroup viewGroup) {
        enableDefaultBackStackButton();

        setBarButton(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pushFragmentToPushStack(HomeworkCreateFragment_.class, null, true);
            }
        }, 0, OTFragment.NavigationBarButtonType.NavigationBarButtonTypeRight, R.string.homework_send);

        setTitle(R.string.home_homework_title);

        // The spinner stays up until Controller.onRequestDataSucceed dismisses it; no other path
        // in this class hides it.
        showProgress(R.string.global_loading_progress);

        controller = new Controller();
        container = new PullToRefreshListViewContainer(getApplicationContext());

        // The same Controller instance serves as both the list controller and the row click
        // listener.
        container.getListView().setOnItemClickListener(controller);
        container.getListView().setBackgroundResource(R.color.global_color_background_page);
        container.setBackgroundResource(R.color.global_color_background_window);
        // Shown in place of the list when there are no rows.
        container.setEmptyView(getEmptyView(R.string.homework_empty_parent));

        // Binds the container to the "HomeworkData" category and the homework-list id; the
        // controller supplies row views and receives request callbacks.
        viewManager = new AdaptableViewManager(container, "HomeworkData", DataIDType.HomeworkList.getValue(), controller);

        RelativeLayout.LayoutParams lyp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);

        RelativeLayout relativeLayout = (RelativeLayout) viewGroup.findViewById(R.id.home_work_container);
        // The container is built in code and added at full size into the layout's
        // home_work_container.
        relativeLayout.addView(container, lyp);

        container.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                viewManager.requestLatestData();
            }
        });

        // The first load may be served from cache; pull-to-refresh and the onBack path always
        // request the latest data.
        viewManager.requestCacheOrLatestData();
    }

    @Override
    public void onDestroy() {
        // Clears the manager's observer registration before the base class tears the fragment
        // down.
        viewManager.clearObserver();
        super.onDestroy();
    }

    @Override
    public void onBack(OTFragmentActivity.CommunicationPacket packet) {
        super.onBack(packet);
        // Only a packet with code 600 from the screen being left triggers a reload; a null packet
        // or any other code leaves the list as it is.
        if (packet != null && packet.code == 600) {
            viewManager.requestLatestData();
        }
    }

    /**
     * Supplies row holders and wrappers to the manager, reacts to request results and handles row
     * taps.
     */
    private class Controller implements ObjectListViewController<OTJson>,
            AdapterView.OnItemClickListener {
        @Override
        public ListViewItemViewHolderBase<?> createItemHolder() {
            return new InnerItemHolder();
        }

        @Override
        public ListViewItemDataWrapperBase<OTJson> createItemWrapper(int position, OTJson data) {
            return new InnerDataWrapper(position, data);
        }

        @Override
        public void onRequestData(ListDataProvider.RequestType requestType) {
        }

        @Override
        public void onRequestDataSucceed() {
            dismissProgress();
        }

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            // ListView positions count header views, so they are subtracted; with one header, a
            // tap at position 3 maps to item 2.
            int realPosition = position - container.getListView().getHeaderViewsCount();
            if (realPosition <= viewManager.getCount()) {

                InnerDataWrapper wrapper = (InnerDataWrapper) viewManager.getItem(realPosition);
                // A null wrapper means no row at that index, and the tap is ignored.
                if (wrapper != null) {
                    // Clearing is_new and unread_num in the row json, then notifying, redraws that
                    // row's unread badge as read before the detail opens; only the in-memory json
                    // changes.
                    wrapper.getRawData().putForKey("is_new", 0);
                    wrapper.getRawData().putForKey("unread_num", 0);

                    viewManager.notifyDataSetChanged();

                    showDetail(wrapper.getRawData());
                }
            }
        }

        /**
         * Inflates one row layout and caches its views; showHoldingItemWrapper rebinds them each
         * time the holder is given a different wrapper.
         */
        private class InnerItemHolder extends ListViewItemViewHolderBase<InnerDataWrapper> {
            private TextView mHolderTypeIndependenceText;
            private TextView mHolderTypeWithParentText;
            private TextView mHolderTitleText;
            private UnreadNumView unreadView;
            private TextView mHolderReadNumText;
            private TextView mHolderReplyNumText;

            @Override
            public View createView(LayoutInflater inflater, InnerDataWrapper innerDataWrapper) {
                ViewGroup viewGroup = (ViewGroup) inflater.inflate(R.layout.view_kid_homework_list_item, null);
                mHolderTypeIndependenceText = (TextView) viewGroup.findViewById(R.id.home_work_type_independence);
                mHolderTypeWithParentText = (TextView) viewGroup.findViewById(R.id.home_work_type_with_parent);
                mHolderTitleText = (TextView) viewGroup.findViewById(R.id.homework_title);
                unreadView = (UnreadNumView) viewGroup.findViewById(R.id.unreadView);
                mHolderReadNumText = (TextView) viewGroup.findViewById(R.id.home_work_readnum);
                mHolderReplyNumText = (TextView) viewGroup.findViewById(R.id.home_work_replynum);
                return viewGroup;
            }

            @Override
            public void showHoldingItemWrapper() {
                OTJson json = mHoldingItemWrapper.getRawData();

                if (json != null) {

                    // "solo" is compared with the ordinal of HomeWorkType.Independence; any other
                    // value shows the with-parent tag. INVISIBLE keeps both tags' space in the
                    // layout.
                    int type = json.getIntForKey("solo");
                    if (type == AppConstants.HomeWorkType.Independence.ordinal()) {
                        mHolderTypeIndependenceText.setVisibility(View.VISIBLE);
                        mHolderTypeWithParentText.setVisibility(View.INVISIBLE);
                    } else {
                        mHolderTypeIndependenceText.setVisibility(View.INVISIBLE);
                        mHolderTypeWithParentText.setVisibility(View.VISIBLE);
                    }
                    mHolderTitleText.setText(json.getStringForKey("title"));

                    // Missing keys are read through getIntForKey, and the unread count and new
                    // flag together drive the badge.
                    int unreadNum = json.getIntForKey("unread_num");
                    int isNew = json.getIntForKey("is_new");
                    unreadView.setUp(unreadNum, isNew);

                    // The finish and reply counts fill integer placeholders in the string
                    // resources.
                    mHolderReadNumText.setText(getString(R.string.home_work_finish, json.getIntForKey("finish_num")));
                    mHolderReplyNumText.setText(getString(R.string.home_work_replynum, json.getIntForKey("reply_num")));
                }
            }
        }

        /**
         * Wraps the raw row json with its position; no preprocessing is needed.
         */
        private class InnerDataWrapper extends ListViewItemDataWrapperBase<OTJson> {
            private InnerDataWrapper(int position, OTJson data) {
                super(position, data);
            }

            @Override
            public void preProcess() {
            }
        }
    }

    /**
     * The detail screen receives the tapped row's json as its input data.
     */
    private void showDetail(OTJson json) {
        pushFragmentToPushStack(HomeworkDetailFragment_.class, json, true);
    }
}
