/*
 * Lists the kids of the current class in a four-column grid, opens a kid's details on tap, and
 * offers a right bar button that opens CompleteProfileFragment. An AdaptableViewManager loads
 * "ClassData" with the KidList data id, first from cache or else from the network, and the page
 * size is set to Integer.MAX_VALUE so the whole class comes in one page. Pull-to-refresh and a
 * return packet with code 600 both reload the latest data. The inner Controller builds the grid
 * cells and doubles as the grid's item click listener.
 */
package cn.lannetor.master.fragment;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.RelativeLayout;

import cn.lannetor.master.R;
import cn.lannetor.master.base.BaseFragment;
import cn.lannetor.master.common.GlobalVars;
import cn.lannetor.master.student.ClassManItemView;
import cn.lannetor.master.student.ClassManItemView_;
import cn.tormero.android.portable.biz.DataIDType;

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
import com.drarador.objectlist.view.PullToRefreshGridViewContainer;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;

@EFragment
public class ClassManagerFragment extends BaseFragment {

    private AdaptableViewManager viewManager;
    private PullToRefreshGridViewContainer container;
    private Controller controller;


    @AfterViews
    void afterViews() {
        // Reads the title from the class held in GlobalVars, so a current class must be set before
        // this fragment opens.
        String title = GlobalVars.getInstance().getCurrentClass().getStringForKey("name");
        setTitle(title);
        enableDefaultBackStackButton();
        setBarButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the profile form with no data; a return from it carrying code 600 triggers
                // a reload in onBack.
                pushFragmentToPushStack(CompleteProfileFragment_.class, null, true);
            }
        }, 0, OTFragment.NavigationBarButtonType.NavigationBarButtonTypeRight, R.string.kids_create_title);
        controller = new Controller();

        container = new PullToRefreshGridViewContainer(this.getContext(), 4);
        container.getListView().setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        container.getListView().setBackgroundResource(R.color.white);
        container.setBackgroundResource(R.color.global_color_background_window);
        // The controller receives grid taps, so it needs to be created before this line.
        container.getListView().setOnItemClickListener(controller);

        container.getListView().setHorizontalSpacing(0);
        container.getListView().setVerticalSpacing(0);
        container.setNoFootView();
        container.getListView().setEmptyView(getEmptyView(R.string.check_in_empty));
        viewManager = new AdaptableViewManager(container, "ClassData", DataIDType.KidList.getValue(), controller);
        // With the page size at Integer.MAX_VALUE, one request returns every kid and no further
        // page is asked for.
        viewManager.getDataProvider().setNumPerPage(Integer.MAX_VALUE);
        RelativeLayout.LayoutParams lyp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        viewGroup.addView(container, lyp);
        container.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<GridView>() {
            @Override
            public void onRefresh(PullToRefreshBase<GridView> refreshView) {
                viewManager.requestLatestData();
            }
        });
        // Shows cached data when available, or otherwise fetches the latest list.
        viewManager.requestCacheOrLatestData();

    }

    @Override
    public void onBack(OTFragmentActivity.CommunicationPacket packet) {
        // A null packet or any code other than 600 leaves the grid as it is.
        if (packet != null && packet.code == 600)
            viewManager.requestLatestData();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_notice_read_detail;
    }

    class Controller implements ObjectListViewController<OTJson>, AdaptableViewManager.PrepareListRequestHandler, AdapterView.OnItemClickListener {

        @Override
        public ListViewItemViewHolderBase<?> createItemHolder() {
            return new InnerItemHolder();
        }

        @Override
        public ListViewItemDataWrapperBase<OTJson> createItemWrapper(int pos, OTJson rawData) {
            return new InnerDataWrapper(pos, rawData);
        }

        @Override
        public void onRequestData(ListDataProvider.RequestType type) {

        }

        @Override
        public void onRequestDataSucceed() {

        }


        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            // Taps at or past the item count are ignored; for example, with 8 kids position 8 does
            // nothing.
            if (position < viewManager.getCount()) {

                // The cast holds because createItemWrapper wraps every row in an InnerDataWrapper.
                OTJson rawData = ((InnerDataWrapper) viewManager.getItem(position)).getRawData();
                pushFragmentToPushStack(KidsDetailsFragment_.class, rawData, true);
            }
        }


        @Override
        public void prepareDataTask(ListDataProvider.RequestType requestType, OTDataTask dataTask) {

        }


        private class InnerDataWrapper extends ListViewItemDataWrapperBase<OTJson> {

            public InnerDataWrapper(int pos, OTJson obj) {
                super(pos, obj);

            }

            @Override
            public void preProcess() {

            }
        }


        private class InnerItemHolder extends ListViewItemViewHolderBase<InnerDataWrapper> {
            ClassManItemView listItemView;


            @Override
            public View createView(LayoutInflater inflater, InnerDataWrapper holdingItemWrapper) {

                // Builds a fresh cell view with the fragment's context each time the grid asks for
                // one.
                listItemView = ClassManItemView_.build(ClassManagerFragment.this.getContext());

                return listItemView;
            }

            @Override
            public void showHoldingItemWrapper() {
                final OTJson rawData = mHoldingItemWrapper.getRawData();
                // Fills the cell from the row's raw JSON each time the holder shows a wrapper.
                listItemView.setUp(rawData);


            }
        }
    }
}
