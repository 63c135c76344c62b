/*
 * Shows the photos of one school or class album in a four-column pull-to-refresh grid and opens
 * the full-screen preview or the upload choices when a cell is tapped. afterViews reads the album
 * from the incoming OTJson, wires the grid, the list manager and the inner Controller together,
 * and starts the first load after a short delay. After each successful load the Controller
 * rebuilds the photo list and URL list that the preview fragment reads through IGalleryPreview. A
 * not-found error hides the grid, and a return packet with code 600 from the preview triggers a
 * fresh load.
 */
package cn.lannetor.master.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.RelativeLayout;

import cn.lannetor.master.R;
import cn.lannetor.master.base.BaseFragment;
import cn.lannetor.master.common.BizErrorCode;
import cn.lannetor.master.common.KHelper;
import cn.lannetor.master.datamodel.AlbumData;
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
import com.drarador.utils.LocalDisplay;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;

/**
 * 相册图片详情，包括班级相册和校园相册
 */
@EFragment
public class GalleryPhotoFragment extends BaseFragment {

    /**
     * The ordinals are used as index offsets in onItemClick (schoolAlbum 0, classAlbum 1), so
     * reordering these constants shifts every preview index.
     */
    public static enum AlbumType {
        schoolAlbum,
        classAlbum,
    }

    /**
     * Arguments this fragment was opened with; also read later for the album name when starting an
     * upload.
     */
    OTJson passedJson;
    AlbumType albumType;
    //相册ID
    private long mAlbumId;

    private PullToRefreshGridViewContainer container;
    private AdaptableViewManager viewManager;

    private Controller controller;

    /**
     * Rebuilt by onRequestDataSucceed after every load; the preview anonymous class returns these
     * fields when it is called, not copies taken at click time.
     */
    OTJson infoListJson;
    List<String> urlList;

    @AfterViews
    void afterViews() {
        // mDataIn must be an OTJson holding album_id, is_school and name, or this cast and the
        // reads below fail.
        passedJson = (OTJson) mDataIn;

        mAlbumId = passedJson.getLongForKey("album_id");
        // Any is_school value other than AlbumData.CLASS_TYPE is treated as a school album.
        if (passedJson.getIntForKey("is_school") == AlbumData.CLASS_TYPE) {
            albumType = AlbumType.classAlbum;
        } else {
            albumType = AlbumType.schoolAlbum;
        }

        //设置标题
        setTitle(passedJson.getStringForKey("name"));
        enableDefaultBackStackButton();

        controller = new Controller();
        //设置列表
        container = new PullToRefreshGridViewContainer(getContext(), 4);
        // The same Controller serves as item-click listener, list controller and request preparer,
        // so they all share the album id and type.
        container.getListView().setOnItemClickListener(controller);
        container.getListView().setBackgroundResource(R.color.global_color_background_page);
        container.getListView().setSelector(R.drawable.global_background_list_view);
        container.setBackgroundResource(R.color.global_color_background_window);
        container.setNoFootView();
        // The grid has 4 columns, which the page-size calculation below depends on.
        container.setEmptyView(getEmptyView(R.string.gallery_photo_empty));

        // The "AlbumPicData" category must match the observer registration below and the check in
        // requestFailedForTask, or failures are not routed here.
        viewManager = new AdaptableViewManager(container, "AlbumPicData", mAlbumId, controller);
        OTRequestManager.getInstance().registerRequestObserver(this, "AlbumPicData");

        RelativeLayout.LayoutParams lyp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        // Placing the grid below the title bar is why 44 dp is subtracted from the screen height
        // below.
        lyp.addRule(RelativeLayout.BELOW, R.id.common_title);

        viewGroup.addView(container, lyp);

        //根据屏幕高度计算每页加载的图片数量
        float numPerPage = (LocalDisplay.SCREEN_HEIGHT_DP - 44) * LocalDisplay.SCREEN_DENSITY / getResources().getDimensionPixelSize(R.dimen.gallery_photo_size);
        // Visible rows = usable height in px / cell size in px, truncated before multiplying by
        // the 4 columns: for a 640 dp screen at density 2 with 200 px cells, 596 * 2 / 200 = 5.96,
        // so 5 rows and 20 photos per page.
        viewManager.getDataProvider().setNumPerPage((int) numPerPage * 4);
        container.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<GridView>() {
            @Override
            public void onRefresh(PullToRefreshBase<GridView> refreshView) {
                // A pull always goes to the server, skipping any cached page.
                viewManager.requestLatestData();
            }
        });

        //延迟请求数据
        KHelper.performDelay(300, new Runnable() {
            @Override
            public void run() {
                // Runs 300 ms later and may serve cached data first, then fall back to a server
                // request.
                viewManager.requestCacheOrLatestData();
            }
        });

    }

    //处理未找到对应相册的提示
    @Override
    public void requestFailedForTask(OTDataTask task, Throwable throwable) {
        // Only the album photo category is handled; other tasks seen by this observer are ignored.
        if (task.dataCategory.equals("AlbumPicData")) {
            OTError error = (OTError) throwable;
            // Only the info-not-exist code hides the grid and alerts; other errors leave the grid
            // visible with no message from here.
            if (error.getCode() == BizErrorCode.ErrorCodeInfoNotExist)  {
                container.setVisibility(View.INVISIBLE);
                new AlertDialog.Builder(getActivity()).setMessage(R.string.global_info_not_exist)
                        .setPositiveButton(R.string.global_confirm, new DialogInterface.OnClickListener(){
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        }).show();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Detaches the manager from request callbacks so a late response does not touch this
        // destroyed fragment.
        viewManager.clearObserver();
    }

    @Override
    public void onBack(OTFragmentActivity.CommunicationPacket packet) {
        // 600 is the code the preview sends after deleting a photo, so the grid reloads from the
        // server.
        if (packet != null && packet.code == 600) {
            viewManager.requestLatestData();
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_templte_with_nav;
    }

    /**
     * Supplies item views and wrappers to the list manager, adds the album parameters to each
     * request, and handles cell taps.
     */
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
            // On an empty result the previous infoListJson and urlList stay as they were.
            if (viewManager.getCount() != 0) {
                List<Object> list = new ArrayList<Object>();
                urlList = new ArrayList<String>();
                int begin = 0;
                // Class albums start at 1 because their first grid item is skipped; item 0 is the
                // upload cell, per the cover_url check in onItemClick.
                if (albumType == AlbumType.classAlbum) {
                    begin = 1;
                }
                for (int i = begin; i < viewManager.getCount(); i++) {
                    InnerDataWrapper wrapper = (InnerDataWrapper) viewManager.getItem(i);
                    OTJson itemJson = wrapper.getRawData();
                    // Items flagged "upload" are kept out of the preview, so the preview list and
                    // its URL list stay in the same order.
                    if (itemJson != null && !itemJson.getBoolForKey("upload")) {
                        list.add(itemJson.json);
                        // The preview URL is the key of the first entry in pics, so every item
                        // listed needs a non-empty pics array.
                        urlList.add(itemJson.getJsonForKey("pics").getJsonForIndex(0).getStringForKey("key"));
                    }
                }
                // The kept raw maps become the photo array the preview pages through alongside
                // urlList.
                infoListJson = OTJson.createJson(list);
            }
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
            // Guards against taps outside the loaded items.
            if (position < viewManager.getCount()) {
                final OTJson json = ((InnerDataWrapper) viewManager.getItem(position)).getRawData();
                // The upload cell is recognised by the literal "upload" in cover_url.
                if (json.getStringForKey("cover_url").equals("upload")) {
                    // album_id and name are written into the item json itself so the create screen
                    // receives them with the tapped item.
                    json.putForKey("album_id", String.valueOf(mAlbumId));
                    json.putForKey("name", passedJson.getStringForKey("name"));
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setTitle(R.string.gallery_title)
                            .setItems(getResources().getStringArray(R.array.gallery_new), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Index 0 of the gallery_new array opens the create screen in
                                    // Camera state and index 1 in Gallery state with take_photo
                                    // set to false.
                                    if (which == 0) {
                                        presentFragmentToPushStack(GalleryPhotoCreateFragment_.class, json,
                                                GalleryPhotoCreateFragment.GalleryPhotoCreateState.Camera.ordinal());
                                    } else if (which == 1) {
                                        json.putForKey("take_photo", false);
                                        presentFragmentToPushStack(GalleryPhotoCreateFragment_.class, json,
                                                GalleryPhotoCreateFragment.GalleryPhotoCreateState.Gallery.ordinal());
                                    }
                                }
                            });
                    builder.show();
                } else {
                    // Subtracts the skipped upload cell in class albums: tapping grid position 3
                    // in a class album opens preview index 2, while in a school album position 3
                    // stays 3.
                    final int finalPos = position - albumType.ordinal();
                    pushFragmentToPushStack(GalleryPhotoPreviewFragment_.class, new KidsPhotoPreviewFragment.IGalleryPreview() {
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
            // Every album page request carries the album id as a string argument and the album
            // type in userInfo.
            dataTask.args.put("album_id", String.valueOf(mAlbumId));
            dataTask.userInfo.put("albumType", albumType);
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
            GalleryPhotoItemView itemView;

            @Override
            public View createView(LayoutInflater inflater, GalleryPhotoFragment.Controller.InnerDataWrapper wrapper) {
                // A new item view is built per holder and kept so showHoldingItemWrapper can
                // rebind it when the cell is reused.
                itemView = GalleryPhotoItemView_.build(getContext());
                return itemView;
            }

            @Override
            public void showHoldingItemWrapper() {
                // Binds the raw photo json of the wrapper this holder currently holds.
                itemView.setUp(mHoldingItemWrapper.getRawData());
            }
        }
    }

}
