/*
 * Lets the user choose which kids to tag in one photo and submits the choice. The input JSON
 * supplies the album and photo ids. Two requests start together: a kid list loaded by the view
 * manager into a four-column grid, and a detail request for the photo. The detail result seeds
 * `mAtKidsMap` with the kids already tagged. Taps toggle entries in that map, and item binding
 * reads it to mark cells as selected. The confirm button sends the map's ids and, on success,
 * closes the screen with code 600.
 */
package cn.lannetor.master.fragment;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.RelativeLayout;

import cn.lannetor.master.R;
import cn.lannetor.master.base.BaseFragment;
import cn.lannetor.master.common.KHelper;
import cn.lannetor.master.datamodel.AlbumItemDetailData;
import cn.lannetor.master.datamodel.ClassData;
import cn.lannetor.master.notice.NoticeReadDetailItemView;
import cn.lannetor.master.notice.NoticeReadDetailItemView_;
import cn.tormero.android.portable.biz.DataIDType;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.drarador.base.OTFragment;
import com.drarador.base.OTFragmentActivity;
import com.drarador.base.OTJson;
import com.drarador.data.OTDataManager;
import com.drarador.data.OTDataTask;
import com.drarador.data.OTRequestManager;
import com.drarador.objectlist.AdaptableViewManager;
import com.drarador.objectlist.ListDataProvider;
import com.drarador.objectlist.ListViewItemDataWrapperBase;
import com.drarador.objectlist.ListViewItemViewHolderBase;
import com.drarador.objectlist.ObjectListViewController;
import com.drarador.objectlist.view.PullToRefreshGridViewContainer;
import com.drarador.request.AfterRequestHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;

@EFragment
public class GalleryPhotoAtFragment extends BaseFragment {
    private PullToRefreshGridViewContainer container;
    private Controller controller;
    private AdaptableViewManager viewManager;
    /**
     * Cast from `mDataIn` in `afterViews`, so it must be an `OTJson` carrying "album_id" and
     * "photo_id". Any other type fails the cast.
     */
    OTJson photoJson;

    /**
     * Used as a set of selected kid ids, with each key equal to its value. The click handler, the
     * detail callback, item binding and submission all share it.
     */
    private HashMap<String, String> mAtKidsMap = new HashMap<String, String>();
    private int mAlbumId;
    private int mPhotoId;

    @AfterViews
    void afterViews() {
        setTitle(R.string.album_pic_at);
        photoJson = (OTJson) mDataIn;
        mAlbumId = photoJson.getIntForKey("album_id");
        mPhotoId = photoJson.getIntForKey("photo_id");

        enableDefaultBackStackButton();
        setBarButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                atKids();
            }

        }, 0, OTFragment.NavigationBarButtonType.NavigationBarButtonTypeRight, R.string.global_confirm);

        controller = new Controller();
        // Four columns stretched to fill the width.
        container = new PullToRefreshGridViewContainer(getContext(), 4);
        container.getListView().setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        container.getListView().setBackgroundResource(R.color.white);
        container.setBackgroundResource(R.color.global_color_background_window);
        container.setNoFootView();
        container.getListView().setOnItemClickListener(controller);
        viewManager = new AdaptableViewManager(container, "ClassData",
                DataIDType.KidList.getValue(), controller);

        RelativeLayout.LayoutParams lyp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        viewGroup.addView(container, lyp);

        // 下拉刷新
        container.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<GridView>() {

            public void onRefresh(PullToRefreshBase<GridView> refreshView) {
                reload();
            }
        });

        // Registers this fragment to receive "AlbumItemDetailData" results in
        // `requestSuccessForTask`. `reload` registers again before each detail request.
        OTRequestManager.getInstance().registerRequestObserver(this, "AlbumItemDetailData");
        // The first `reload` runs 200 ms after setup.
        KHelper.performDelay(200, new Runnable() {

            @Override
            public void run() {
                delayInit();
            }

        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        viewManager.clearObserver();
    }

    void delayInit() {
        reload();
    }

    /**
     * Issues the photo detail task, keyed by `mPhotoId` as its data id, with class arguments plus
     * album and photo ids as strings. It then refreshes the kid list. `mAtKidsMap` is not cleared,
     * so selections made before a refresh are kept and the photo's tagged ids are merged in.
     */
    void reload() {
        OTRequestManager.getInstance().registerRequestObserver(this, "AlbumItemDetailData");

        OTDataTask task = OTDataTask.createTask("AlbumItemDetailData", 0,
                mPhotoId);
        KHelper.appendClassArgs(task.args);
        task.args.put("album_id", "" + mAlbumId);
        task.args.put("photo_id", "" + mPhotoId);
        OTRequestManager.getInstance().addTask(task);

        viewManager.requestLatestData();
    }

    /**
     * The ids are read as strings from `photoJson` itself, not from the int fields.
     */
    private void atKids() {
        HashMap<String, String> args = new HashMap<String, String>();
        args.put("album_id", photoJson.getStringForKey("album_id"));
        args.put("at_kids", getAtKidIds());
        args.put("photo_id", photoJson.getStringForKey("photo_id"));

        ClassData.atKids(args, new AfterRequestHandler() {

            @Override
            public void afterRequest(Boolean succeed, OTJson retRawData) {
                handleAfterRequest(succeed, retRawData);
            }
        });
    }

    /**
     * On success a toast is shown and the screen pops. On failure the progress indicator is
     * dismissed, and the server's "msg" is shown only when `data.errno` is above 0.
     */
    private void handleAfterRequest(boolean succeed, OTJson retRawData) {
        if (succeed) {
            showToast(getResources().getString(R.string.album_kids_success));
            // Code 600 reports the change to the photo preview screen this one was opened from.
            popTopFragment(OTFragmentActivity.CommunicationPacket.createProtocol(null, null, 0, null, 600, false));
        } else {
            dismissProgress();
            OTJson data = retRawData.getJsonForKey("data");
            if (data.getIntForKey("errno") > 0) {
                showToast(data.getStringForKey("msg"));
            }
        }
    }

    /**
     * Joins the selected ids with commas. For example, values "12" and "7" give "12,7" or "7,12",
     * since the order follows `HashMap` iteration and not tap order. No selection yields an empty
     * string.
     */
    private String getAtKidIds() {
        List<String> ids = new ArrayList<String>(mAtKidsMap.values());
        StringBuilder result = new StringBuilder();
        boolean notFirst = false;
        for (String id : ids) {
            if (notFirst) {
                result.append(",");
            } else {
                notFirst = true;
            }
            result.append(id);
        }
        return result.toString();
    }

    @Override
    public void requestSuccessForTask(OTDataTask task) {
        // Only the detail task for this photo is handled, and other results reaching this observer
        // are ignored.
        if (task.dataCategory.equals("AlbumItemDetailData") && task.dataId == mPhotoId) {
            AlbumItemDetailData detailData = (AlbumItemDetailData) OTDataManager
                    .getInstance().getDataForCategory("AlbumItemDetailData");

            OTJson detail = detailData.getOTJsonObjectForDataId(mPhotoId)
                    .getJsonForKey("detail");
            // Each id in the photo's `at_kids` array is added as both key and value.
            OTJson atKids = detail.getJsonForKey("at_kids");
            for (int i = 0; i < atKids.count(); i++) {
                mAtKidsMap.put(atKids.getStringForIndex(i), atKids.getStringForIndex(i));
            }
            // The redraw rebinds every visible cell, so the holder marks the kids just loaded.
            viewManager.notifyDataSetChanged();
        }
    }

    @Override
    public void requestFailedForTask(OTDataTask task, Throwable aError) {
        if (task.dataCategory.equals("AlbumItemDetailData") && task.dataId == mPhotoId) {
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_notice_read_detail;
    }

    /**
     * Supplies kid cells to the view manager and toggles selection on tap. The list request is
     * sent unchanged.
     */
    class Controller implements ObjectListViewController<OTJson>,
            AdaptableViewManager.PrepareListRequestHandler, AdapterView.OnItemClickListener {

        @Override
        public ListViewItemViewHolderBase<?> createItemHolder() {
            return new InnerItemHolder();
        }

        @Override
        public ListViewItemDataWrapperBase<OTJson> createItemWrapper(int position,
                                                                     OTJson otJson) {
            return new InnerDataWrapper(position, otJson);
        }

        @Override
        public void onRequestData(ListDataProvider.RequestType mRequestType) {
        }

        @Override
        public void onRequestDataSucceed() {
        }

        @Override
        public void prepareDataTask(ListDataProvider.RequestType requestType, OTDataTask dataTask) {
        }

        /**
         * Toggles the tapped kid in `mAtKidsMap` and updates that cell directly. The view is the
         * `NoticeReadDetailItemView` built by `InnerItemHolder`. For example, tapping kid "7" when
         * it is unselected adds it and marks the cell, and tapping again removes it.
         */
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            final OTJson data = ((InnerDataWrapper) viewManager.getItem(position)).getRawData();

            NoticeReadDetailItemView item = (NoticeReadDetailItemView) view;
            String kidId = data.getStringForKey("kid_id");
            if (mAtKidsMap.containsKey(kidId)) {
                mAtKidsMap.remove(kidId);
                item.setConfirm(false);
            } else {
                mAtKidsMap.put(kidId, kidId);
                item.setConfirm(true);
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

        private class InnerItemHolder extends ListViewItemViewHolderBase<InnerDataWrapper> {
            NoticeReadDetailItemView listItemView;

            @Override
            public View createView(LayoutInflater inflater, InnerDataWrapper data) {
                listItemView = NoticeReadDetailItemView_.build(getContext());
                return listItemView;
            }

            /**
             * Writes `at_selected` into the raw JSON from the map on every bind, so recycled cells
             * always match the current selection.
             */
            @Override
            public void showHoldingItemWrapper() {
                OTJson data = mHoldingItemWrapper.getRawData();
                if (mAtKidsMap.containsKey(data.getStringForKey("kid_id"))) {
                    data.putForKey("at_selected", true);
                } else {
                    data.putForKey("at_selected", false);
                }

                listItemView.setUp(data);
            }
        }
    }
}
