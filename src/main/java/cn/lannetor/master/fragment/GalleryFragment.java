/*
 * Shows the user's photo albums in a three-column pull-to-refresh grid and routes taps to the next
 * screen. `afterViews` builds the grid and binds it to an `AdaptableViewManager` for the
 * "AlbumData" category, with the inner `Controller` creating item views and handling taps.
 * Pull-to-refresh and a delayed first load both go through that view manager. Tapping an album
 * either asks whether to add a photo from the camera or the gallery, or opens the album's photos.
 * A code 600 returned from a pushed screen reloads the list.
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
import cn.lannetor.master.common.KHelper;
import cn.lannetor.master.gallery.AlbumItemView;
import cn.lannetor.master.gallery.AlbumItemView_;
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

/**
 * AndroidAnnotations generates a subclass with a trailing underscore, and screens are opened
 * through such generated classes, as with `GalleryAlbumCreateFragment_` here.
 */
@EFragment
public class GalleryFragment extends BaseFragment {

    /**
     * The grid container, controller and view manager are all created in `afterViews`, so they are
     * null before the views are set up.
     */
    private PullToRefreshGridViewContainer container;
    private Controller controller;
    private AdaptableViewManager viewManager;

    /**
     * Runs once the layout is injected. `controller` must exist before the container's click
     * listener and the view manager are wired to it, so it is created first.
     */
    @AfterViews
    void afterViews() {
        setTitle(R.string.gallery_title);
        enableDefaultBackStackButton();
        // The right bar button opens album creation, and that screen's result comes back through
        // `onBack`.
        setBarButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presentFragmentToPushStack(GalleryAlbumCreateFragment_.class, null);
            }

        }, 0, OTFragment.NavigationBarButtonType.NavigationBarButtonTypeRight, R.string.gallery_album_create_title);

        controller = new Controller();
        container = new PullToRefreshGridViewContainer(getContext(), 3);
        container.getListView().setBackgroundResource(R.color.global_color_background_page);
        container.getListView().setSelector(R.drawable.global_background_list_view);
        container.setBackgroundResource(R.color.global_color_background_window);
        container.setNoFootView();
        container.getListView().setOnItemClickListener(controller);
        container.setEmptyView(getEmptyView(R.string.gallery_empty));
        // Binds the grid to the "AlbumData" data category and its `DataIDType` id. `controller`
        // serves as the list controller and, as a `PrepareListRequestHandler`, can edit each
        // outgoing request.
        viewManager = new AdaptableViewManager(container, "AlbumData",
                DataIDType.AlbumData.getValue(), controller);
        viewManager.getDataProvider().setNumPerPage(24);

        RelativeLayout.LayoutParams lyp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        // Anchors the grid below the title bar view so the bar stays visible.
        lyp.addRule(RelativeLayout.BELOW, R.id.common_title);
        viewGroup.addView(container, lyp);

        // 下拉刷新
        container.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<GridView>() {

            public void onRefresh(PullToRefreshBase<GridView> refreshView) {
                viewManager.requestLatestData();
            }
        });

        // The first load runs 300 ms after setup and uses the cache-or-latest request, while
        // pull-to-refresh always asks for the latest data.
        KHelper.performDelay(300, new Runnable() {

            @Override
            public void run() {
                viewManager.requestCacheOrLatestData();
            }

        });

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Detaches the view manager's observer once the fragment is destroyed.
        viewManager.clearObserver();
    }

    /**
     * A `cover_url` equal to "upload" marks the entry that adds photos, not a real album. For that
     * entry a chooser dialog appears, and any other album is pushed to the photo screen.
     */
    public void galleryItemSelect(final OTJson json, OTJson listJson) {
        if (json.getStringForKey("cover_url").equals("upload")) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(R.string.gallery_title)
                    .setItems(getResources().getStringArray(R.array.gallery_new),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Index 0 of `R.array.gallery_new` selects the camera and
                                    // index 1 the gallery. The chosen state's ordinal is passed
                                    // along with the album JSON, and any other index does nothing.
                                    if (which == 0) {
                                        presentFragmentToPushStack(
                                                GalleryPhotoCreateFragment_.class, json,
                                                GalleryPhotoCreateFragment.GalleryPhotoCreateState.Camera.ordinal());
                                    } else if (which == 1) {
                                        presentFragmentToPushStack(
                                                GalleryPhotoCreateFragment_.class, json,
                                                GalleryPhotoCreateFragment.GalleryPhotoCreateState.Gallery
                                                        .ordinal());
                                    }
                                }
                            });
            builder.show();
        } else {
            pushFragmentToPushStack(GalleryPhotoFragment_.class, json, true);
        }

    }

    @Override
    public void onBack(OTFragmentActivity.CommunicationPacket packet) {
        // A null packet, such as a plain back press, leaves the list as it is.
        if (packet != null) {
            // Code 600 comes back after an album is created or photos are uploaded; only that code
            // triggers a reload.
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
     * Supplies item views and wrappers to the view manager, handles grid taps, and adjusts list
     * requests before they are sent.
     */
    class Controller implements ObjectListViewController<OTJson>,
            AdapterView.OnItemClickListener, AdaptableViewManager.PrepareListRequestHandler {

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
            if (viewManager.getCount() == 0) {

            }
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Positions at or beyond the loaded count are ignored. For example, with 5 albums
            // loaded, position 5 does nothing.
            if (position < viewManager.getCount()) {
                final OTJson json = ((InnerDataWrapper) viewManager.getItem(position))
                        .getRawData();
                galleryItemSelect(json, json.getJsonForKey("list"));
                // After opening an album, only the in-memory JSON has its `unread_num` set to 0.
                // The adapter then redraws so the cell reflects it.
                if (json.getIntForKey("unread_num") > 0) {
                    json.putForKey("unread_num", 0);
                    viewManager.notifyDataSetChanged();
                }
            }
        }

        @Override
        public void prepareDataTask(ListDataProvider.RequestType requestType, OTDataTask dataTask) {
            // Sends `Integer.MAX_VALUE`, "2147483647", as the request's "num" argument.
            dataTask.args.put("num", String.valueOf(Integer.MAX_VALUE));
        }

        private class InnerDataWrapper extends ListViewItemDataWrapperBase<OTJson> {

            public InnerDataWrapper(int position, OTJson data) {
                super(position, data);
            }

            @Override
            public void preProcess() {
            }

        }

        /**
         * The item view is built once in `createView`, and `showHoldingItemWrapper` rebinds it to
         * whichever wrapper the recycled holder now holds.
         */
        private class InnerItemHolder extends ListViewItemViewHolderBase<InnerDataWrapper> {

            AlbumItemView itemView;

            @Override
            public View createView(LayoutInflater inflater, InnerDataWrapper data) {
                itemView = AlbumItemView_.build(getContext());
                return itemView;
            }

            @Override
            public void showHoldingItemWrapper() {
                itemView.setUp(mHoldingItemWrapper.getRawData());
            }

        }
    }

}
