/*
 * Shows one kid's photos in a pull-to-refresh grid, keyed by the kid_id in the OTJson passed as
 * input. afterViews builds the grid and an AdaptableViewManager for "KidPhotoData", registers this
 * fragment as a request observer for that category, and loads cached or latest data after a short
 * delay. Controller.prepareDataTask adds kid_id to each request. After a successful load, the
 * controller rebuilds infoListJson and urlList from the rows that are not upload rows. A tap on
 * the upload cell opens photo creation, and a tap on a photo opens the preview with those lists
 * and a matching index. An info-not-exist failure hides the grid and shows a dialog.
 */
package cn.lannetor.master.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.RelativeLayout;

import cn.lannetor.master.R;
import cn.lannetor.master.base.BaseFragment;
import cn.lannetor.master.common.BizErrorCode;
import cn.lannetor.master.common.KHelper;
import cn.lannetor.master.gallery.GalleryPhotoItemView;
import cn.lannetor.master.gallery.GalleryPhotoItemView_;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.drarador.base.OTError;
import com.drarador.base.OTFragmentActivity;
import com.drarador.base.OTJson;
import com.drarador.data.OTDataTask;
import com.drarador.data.OTRequestManager;
import com.drarador.objectlist.AdaptableViewManager;
import com.drarador.objectlist.ListDataProvider;
import com.drarador.objectlist.ListViewItemDataWrapperBase;
import com.drarador.objectlist.ListViewItemViewHolderBase;
import com.drarador.objectlist.ObjectListViewController;
import com.drarador.objectlist.view.PullToRefreshGridViewContainer;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;

@EFragment
public class KidPhotosFragment extends BaseFragment {
    private AdaptableViewManager viewManager;
    private Controller controller;
    private PullToRefreshGridViewContainer container;

    /**
     * The input json; it must carry "kid_id" and "name".
     */
    OTJson passedJson;

    /**
     * Read once in afterViews and added to every data task.
     */
    private int mKidID;

    /**
     * infoListJson and urlList are parallel: entry i of each comes from the same non-upload row.
     * They are rebuilt only when the grid has rows, so a reload that returns nothing keeps the
     * previous lists.
     */
    OTJson infoListJson;
    List<String> urlList;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_templte_with_nav;
    }

    @AfterViews
    void afterViews() {
        passedJson = (OTJson) mDataIn;
        // mDataIn must be non-null OTJson here; there is no check.
        mKidID = passedJson.getIntForKey("kid_id");

        setTitle(getString(R.string.kids_photos_detail_title, passedJson.getStringForKey("name")));
        enableDefaultBackStackButton();

        controller = new Controller();
        container = new PullToRefreshGridViewContainer(getContext(), 4);

        container.getListView().setOnItemClickListener(controller);
        container.getListView().setBackgroundResource(R.color.global_color_background_page);
        container.getListView().setSelector(R.drawable.global_background_list_view);

        container.setBackgroundResource(R.color.global_color_background_window);
        container.setNoFootView();
        container.setEmptyView(getEmptyView(R.string.gallery_photo_empty));

        viewManager = new AdaptableViewManager(container, "KidPhotoData", 0L, controller);
        // Registers this fragment for request callbacks on the same category; requestFailedForTask
        // filters on it.
        OTRequestManager.getInstance().registerRequestObserver(this, "KidPhotoData");

        RelativeLayout.LayoutParams lyp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        // Places the grid below the title bar in the base layout.
        lyp.addRule(RelativeLayout.BELOW, R.id.common_title);
        viewGroup.addView(container, lyp);

        container.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<GridView>() {
            @Override
            public void onRefresh(PullToRefreshBase<GridView> refreshView) {
                viewManager.requestLatestData();
            }
        });

        // 延迟请求照片数据
        KHelper.performDelay(300, new Runnable() {
            @Override
            public void run() {
                // Runs after the 300 ms delay given to KHelper.performDelay; the first load may be
                // served from cache.
                viewManager.requestCacheOrLatestData();
            }
        });
    }

    @Override
    public void requestFailedForTask(OTDataTask task, Throwable throwable) {
        // Failures for any other data category are ignored.
        if (task.dataCategory.equals("KidPhotoData")) {
            // The cast requires an OTError; any other Throwable type would throw
            // ClassCastException here.
            OTError error = (OTError) throwable;
            // Only error 200026 on the kid's photo data is handled: the grid is hidden and a
            // not-found dialog is shown. Other failures are ignored here.
            if (error.getCode() == BizErrorCode.ErrorCodeInfoNotExist) {
                // INVISIBLE hides the grid but keeps its place in the layout.
                container.setVisibility(View.INVISIBLE);
                new AlertDialog.Builder(getActivity())
                        .setMessage(R.string.global_info_not_exist)
                        .setPositiveButton(R.string.global_confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Dismissing the dialog leaves the fragment open with the grid
                                // still hidden.
                                dialog.dismiss();
                            }
                        }).show();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        viewManager.clearObserver();
    }

    @Override
    public void onBack(OTFragmentActivity.CommunicationPacket packet) {
        // Only a packet with code 600 triggers a reload of the latest data.
        if (packet != null && packet.code == 600) {
            viewManager.requestLatestData();
        }
    }

    class Controller implements ObjectListViewController<OTJson>, AdapterView.OnItemClickListener,
            AdaptableViewManager.PrepareListRequestHandler {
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
            // Walks every row and skips null rows and rows flagged "upload"; each kept row must
            // have a non-empty "pics" array. For example, rows [upload, A, B] give urlList [A's
            // first pic key, B's first pic key].
            if (viewManager.getCount() != 0) {
                List list = new ArrayList();
                urlList = new ArrayList<>();
                for (int i = 0; i < viewManager.getCount(); i++) {
                    InnerDataWrapper dataWrapper = (InnerDataWrapper) viewManager.getItem(i);
                    OTJson itemJson = dataWrapper.getRawData();
                    if (itemJson == null) continue;
                    boolean upload = itemJson.getBoolForKey("upload");
                    if (!upload) {
                        // The raw json is kept so that infoListJson lines up index for index with
                        // urlList.
                        list.add(itemJson.json);
                        OTJson picsJson = itemJson.getJsonForKey("pics");
                        urlList.add(picsJson.getJsonForIndex(0).getStringForKey("key"));
                    }
                }
                infoListJson = OTJson.createJson(list);
            }
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The preview index counts the cells before the tapped one that the preview lists
            // keep, so an upload row before it is skipped.
            if (position < viewManager.getCount()) {
                InnerDataWrapper wrapper = (InnerDataWrapper) viewManager.getItem(position);
                OTJson photoJson = wrapper.getRawData();
                String coverUrl = photoJson.getStringForKey("cover_url");
                // A cover_url of "upload" marks the add-photo cell, which opens photo creation
                // with the kid's input json; a row without cover_url would throw here.
                if (coverUrl.equals("upload")) {
                    presentFragmentToPushStack(GalleryPhotoCreateFragment_.class, passedJson);
                } else {
                    int index = 0;
                    // Counts the kept rows before the tapped one: with rows [upload, A, B],
                    // tapping B at position 2 gives index 1, which is B's entry in urlList.
                    for (int i = 0; i < position; i++) {
                        OTJson itemJson = ((InnerDataWrapper) viewManager.getItem(i)).getRawData();
                        if (itemJson != null && !itemJson.getBoolForKey("upload")) index++;
                    }
                    final int finalPos = index;
                    // The getters read the fields when they are called, so the preview sees
                    // whichever lists the latest successful load built.
                    pushFragmentToPushStack(KidsPhotoPreviewFragment_.class, new KidsPhotoPreviewFragment.IGalleryPreview() {
                        @Override
                        public OTJson photosJson() {
                            return infoListJson;
                        }

                        @Override
                        public List<String> urlList() {
                            return urlList;
                        }

                        @Override
                        public int index() {
                            return finalPos;
                        }
                    }, false);
                }
            }
        }

        @Override
        public void prepareDataTask(ListDataProvider.RequestType requestType, OTDataTask dataTask) {
            // Task arguments are strings, so the id is converted before it is put in.
            dataTask.args.put("kid_id", String.valueOf(mKidID));
        }

        private class InnerItemHolder extends ListViewItemViewHolderBase<InnerDataWrapper> {
            GalleryPhotoItemView itemView;

            @Override
            public View createView(LayoutInflater inflater, InnerDataWrapper dataWrapper) {
                // Each holder builds its own item view through the generated GalleryPhotoItemView_
                // class.
                itemView = GalleryPhotoItemView_.build(getContext());
                return itemView;
            }

            @Override
            public void showHoldingItemWrapper() {
                // Rebinds the cached item view to the row json each time the holder shows a
                // different wrapper.
                itemView.setUp(mHoldingItemWrapper.getRawData());
            }
        }

        private class InnerDataWrapper extends ListViewItemDataWrapperBase<OTJson> {
            /**
             * Wraps the raw photo json with its position; no preprocessing is needed.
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
