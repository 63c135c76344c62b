/*
 * Shows one gallery photo: a header filled from the photo's detail data, a pull-to-refresh list of
 * its comments below, and an input box for posting a comment or a reply. initialize reads album,
 * photo, list id, share data and extra URL params from the passed OTJson, builds the list and
 * header, then schedules the first reload after a 200 ms delay. reload queues an
 * AlbumItemDetailData task for the header and asks the list manager for the latest comments; the
 * request-observer callbacks fill the header when a task for this photo ends. Tapping a comment
 * row sets replyId so the next commit replies to it, and a successful commit clears the box and
 * reloads both parts.
 */
package cn.lannetor.master.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import cn.lannetor.master.R;
import cn.lannetor.master.base.BaseFragment;
import cn.lannetor.master.biz.ShareMan;
import cn.lannetor.master.biz.ThumbnailUrl;
import cn.lannetor.master.common.BizErrorCode;
import cn.lannetor.master.common.KHelper;
import cn.lannetor.master.datamodel.AlbumItemDetailData;
import cn.lannetor.master.gallery.PhotoDetailHeaderView;
import cn.lannetor.master.gallery.PhotoDetailHeaderView_;
import cn.lannetor.master.notice.NoticeDetailItemView;
import cn.lannetor.master.notice.NoticeDetailItemView_;
import cn.tormero.android.portable.reply.InputBox;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.drarador.base.OTError;
import com.drarador.base.OTFragment;
import com.drarador.base.OTJson;
import com.drarador.data.HttpMethod;
import com.drarador.data.OTDataManager;
import com.drarador.data.OTDataRequest;
import com.drarador.data.OTDataTask;
import com.drarador.data.OTRequestManager;
import com.drarador.objectlist.AdaptableViewManager;
import com.drarador.objectlist.ListDataProvider;
import com.drarador.objectlist.ListViewItemDataWrapperBase;
import com.drarador.objectlist.ListViewItemViewHolderBase;
import com.drarador.objectlist.ObjectListViewController;
import com.drarador.objectlist.view.PullToRefreshListViewContainer;
import com.drarador.request.AfterRequestHandler;
import com.drarador.request.PrepareRequestHandler;
import com.drarador.request.SimpleRequestHelper;
import com.drarador.utils.OTLog;

import java.util.HashMap;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

@EFragment
public class GalleryPhotoDetailFragment extends BaseFragment implements InputBox.InputBoxHandler,
        NoticeDetailItemView.INoticeReply, ShareMan.IShare {
    /**
     * Drives the comment list for the "AlbumReplyData" category keyed by id; its observer is
     * cleared in onDestroy.
     */
    private AdaptableViewManager viewManager;
    private Controller controller;
    private PullToRefreshListViewContainer container;
    PhotoDetailHeaderView headerView;
    @ViewById
    InputBox inputBox;
    /**
     * Sent as reply_to by onCommit; showReplyTo sets it to the tapped comment and onKeyBoardShow
     * resets it to 0.
     */
    private int replyId;

    OTJson passedJson;
    OTJson urlParamJson;
    /**
     * Data id of the comment list, separate from mPhotoId, which keys the header's detail task and
     * filters the callbacks.
     */
    private int id;
    private int mAlbumId;
    private int mPhotoId;

    /**
     * Hidden together with the list when the server reports the photo as not existing.
     */
    @ViewById(R.id.bar_right)
    View rightButton;

    @Override
    protected void initialize(ViewGroup rootview) {
        // mDataIn must be an OTJson; every value this screen sends to the server comes from the
        // keys read here.
        passedJson = (OTJson) mDataIn;
        url = passedJson.getStringForKey("url");
        shareJson = passedJson.getJsonForKey("share");
        mAlbumId =passedJson.getIntForKey("album_id");
        mPhotoId = passedJson.getIntForKey("photo_id");
        id = passedJson.getIntForKey("id");
        urlParamJson = passedJson.getJsonForKey("url_param");
        // Back button: with unsent text in the input box the user must confirm before the fragment
        // is popped; with none it pops at once.
        setBarButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (inputBox.getEditViewContent()!=null&&inputBox.getEditViewContent().length()>0){
                    new AlertDialog.Builder(getActivity()).setMessage(R.string.global_send_quit_alert).setPositiveButton(R.string.global_confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // The keyboard is hidden first so it does not stay open over the
                            // screen left behind.
                            hideKeyboardForCurrentFocus();
                            popTopFragment();
                        }
                    }).setNegativeButton(R.string.global_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    }).show();
                }else{
                    popTopFragment();
                }
            }
        }, R.drawable.nav_bar_button_back, OTFragment.NavigationBarButtonType.NavigationBarButtonTypeLeft, R.string.global_button_back);
        // Share button on the right, with no icon (drawable 0) and the share text as its label.
        setBarButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onShare();
            }
        }, 0, OTFragment.NavigationBarButtonType.NavigationBarButtonTypeRight, R.string.share_button);
        setTitle(R.string.gallery_photo_detail_title);
        controller = new Controller();
        container = new PullToRefreshListViewContainer(getApplicationContext());
        headerView = PhotoDetailHeaderView_.build(getContext());
        // The header is a list header view, so list positions are offset by the header count;
        // onItemClick subtracts it.
        container.getListView().addHeaderView(headerView);
        container.getListView().setBackgroundResource(R.color.global_color_background_page);
        container.setBackgroundResource(R.color.global_color_background_window);
        container.getListView().setOnItemClickListener(controller);
        container.setNoFootView();
        // Any touch on the list hides the input box; returning false lets the list still scroll
        // and deliver item clicks.
        container.getListView().setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                inputBox.hide();
                return false;
            }
        });
        viewManager = new AdaptableViewManager<OTJson>(container, "AlbumReplyData", id, controller);
        // The container fills the layout's listContainer.
        RelativeLayout.LayoutParams lyp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        RelativeLayout listContainer = (RelativeLayout) rootview.findViewById(R.id.listContainer);
        listContainer.addView(container, lyp);
        // Pulling to refresh runs reload, which refreshes both the header data and the comment
        // list.
        container.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                reload();
            }
        });
        // Registers for AlbumItemDetailData tasks so requestSuccessForTask and
        // requestFailedForTask are called.
        OTRequestManager.getInstance().registerRequestObserver(this, "AlbumItemDetailData");
        // The first load is deferred 200 ms through delayInit rather than started inside
        // initialize.
        KHelper.performDelay(200, new Runnable() {
            @Override
            public void run() {
                delayInit();
            }
        });
    }
    String url;
    /**
     * Edge size handed to ThumbnailUrl.thumbnailUrl for the shared image.
     */
    static final int ThumbSize = 300;
    void onShare() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.share_title);
        builder.setItems(getResources().getStringArray(R.array.share_to),new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                // Only list item 1 maps to scene 1; item 0 or any other index maps to scene 0.
                int scene = which==1?1:0;
                // No memory cache, power-of-two downsampling and RGB_565 (2 bytes per pixel
                // instead of 4 for ARGB_8888) keep the share bitmap small.
                DisplayImageOptions options = new DisplayImageOptions.Builder()
                        .cacheInMemory(false)
                        .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                        .bitmapConfig(Bitmap.Config.RGB_565)
                        .build();
                // Sharing happens only once the thumbnail has loaded; on failure the reason is
                // logged and nothing is posted.
                ImageLoader.getInstance().loadImage(ThumbnailUrl.thumbnailUrl(url,ThumbSize), options, new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        ShareMan.getInstance().postTo(scene,getShareTitle(),getShareDesc(),getShareUrl(),loadedImage);
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        OTLog.i(this,"failReason "+failReason);
                    }
                });

            }
        });
        // Tapping outside the list dialog cancels it without sharing.
        builder.show().setCanceledOnTouchOutside(true);
    }
    @AfterViews
    void afterViews(){
        // The fragment receives commits and keyboard events; the box's action button is disabled.
        inputBox.setInputBoxHandler(this);
        inputBox.disableActionButton();
    }

    void delayInit(){
        reload();
    }

    @Override
    public void onDestroy() {
        hideKeyboardForCurrentFocus();
        // Stops the list manager's observation, then sets the window returned by getContext() back
        // to ADJUST_PAN before the base teardown.
        viewManager.clearObserver();
        if(getContext() != null) {
            getContext().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        }
        super.onDestroy();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_gallery_photo_detail;
    }
    /**
     * Registers again on each reload, then queues the detail task with data id mPhotoId, which the
     * callbacks match on.
     */
    void reload(){
        OTRequestManager.getInstance().registerRequestObserver(this, "AlbumItemDetailData");
        OTDataTask task =  OTDataTask.createTask("AlbumItemDetailData", 0,mPhotoId);
        KHelper.appendClassArgs(task.args);
        task.args.put("album_id"
                ,""+mAlbumId);
        task.args.put("photo_id",""+mPhotoId);

        OTRequestManager.getInstance().addTask(task);
        // The comment list loads through its own request; Controller.prepareDataTask fills that
        // task's arguments.
        viewManager.requestLatestData();
    }

    @Override
    public void requestSuccessForTask(OTDataTask task) {
        // Tasks of another category, or for another photo id, are ignored.
        if(task.dataCategory.equals("AlbumItemDetailData")&&task.dataId == mPhotoId){
            // The result is read from the shared OTDataManager store by photo id, not from the
            // task itself.
            AlbumItemDetailData detailData = (AlbumItemDetailData) OTDataManager.getInstance().getDataForCategory("AlbumItemDetailData");
            OTJson json = detailData.getOTJsonObjectForDataId(mPhotoId);
            OTLog.i("AlbumItemDetailData",json.toString());
            headerView.setUp(json);
        }
    }

    @Override
    public void requestFailedForTask(OTDataTask task, Throwable e) {
        if(task.dataCategory.equals("AlbumItemDetailData")&&task.dataId == mPhotoId) {
            // The cast assumes every failure passed here is an OTError.
            OTError error = (OTError) e;
            // ErrorCodeInfoNotExist is treated as the photo no longer existing: the list, header,
            // input box and right bar button are all hidden and a notice is shown. Any other error
            // falls back to whatever detail data is already stored for this photo.
            if (error.getCode() == BizErrorCode.ErrorCodeInfoNotExist) {
                headerView.setVisibility(View.INVISIBLE);
                container.setVisibility(View.INVISIBLE);
                inputBox.setVisibility(View.INVISIBLE);
                rightButton.setVisibility(View.INVISIBLE);
                new AlertDialog.Builder(getActivity()).setMessage(R.string.global_info_not_exist)
                .setPositiveButton(R.string.global_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                }).show();
            }else{
                AlbumItemDetailData detailData = (AlbumItemDetailData) OTDataManager.getInstance().getDataForCategory("AlbumItemDetailData");
                OTJson json = detailData.getOTJsonObjectForDataId(mPhotoId);
                OTLog.i("AlbumItemDetailData", json.toString());
                headerView.setUp(json);
            }
        }
    }

    /**
     * Called both from row taps and from NoticeDetailItemView through INoticeReply; the hint is
     * built from the commenter's name.
     */
    @Override
    public void showReplyTo(int commentId, String name) {
        replyId = commentId;
        inputBox.setHint(getString(R.string.global_comment_hint_format, name));
        inputBox.showInput();
    }

    /**
     * The three share getters read title, content and url from the "share" object passed in at
     * start.
     */
    @Override
    public String getShareTitle() {
        return shareJson.getStringForKey("title");
    }
    OTJson shareJson;
    @Override
    public String getShareDesc() {
        return shareJson.getStringForKey("content");
    }

    @Override
    public String getShareUrl() {
        return shareJson.getStringForKey("url");
    }

    @Override
    public void onTextChange(String s) {

    }

    /**
     * An empty string is ignored; otherwise a progress dialog is shown and the comment is POSTed
     * with the current replyId.
     */
    @Override
    public void onCommit(final String s) {
        if(s.length()>0){
            showProgress(R.string.global_send_progress);
            new SimpleRequestHelper(
                    new PrepareRequestHandler() {
                        @Override
                        public void prepareRequest(OTDataRequest request) {
                            request.url="/classroom/album/photo/comment/add/";
                            request.httpMethod = HttpMethod.Post;
                            request.requestParams.put("reply_to",String.valueOf(replyId));
                            request.requestParams.put("word",s);
                            request.requestParams.put("album_id",String.valueOf(mAlbumId));
                            request.requestParams.put("photo_id",String.valueOf(mPhotoId));

                            // url_param entries are merged after the fixed parameters, so a key of
                            // the same name replaces the value set above.
                            if(urlParamJson!=null)
                                request.requestParams.putAll((HashMap<? extends String, ? extends String>) urlParamJson.json);
                        }
                    },
                    new AfterRequestHandler() {
                        @Override
                        public void afterRequest(Boolean success, OTJson ret) {
                            // On success the box is cleared and hidden and reload fetches the new
                            // comment; dismissProgress runs in both branches.
                            if(success){
                                showToast(R.string.global_send_succeed);
                                inputBox.clear();
                                inputBox.hide();
                                reload();
                            }else{
                                showToast(R.string.global_send_failed);
                            }
                            dismissProgress();
                        }
                    }
            ).query();
        }
    }

    @Override
    public void onAction(int actionId) {

    }

    /**
     * Opening the keyboard directly resets the target to 0 and clears any "reply to" hint left by
     * showReplyTo.
     */
    @Override
    public void onKeyBoardShow() {
        replyId = 0;
        inputBox.setHint("");
    }
    /**
     * Supplies list rows, handles row taps as replies, and adds photo, album and url_param
     * arguments to each list request.
     */
    private class Controller implements ObjectListViewController<OTJson>,AdapterView.OnItemClickListener,AdaptableViewManager.PrepareListRequestHandler {
        @Override
        public ListViewItemViewHolderBase<?> createItemHolder() {
            return new InnerItemHolder();
        }

        @Override
        public ListViewItemDataWrapperBase<OTJson> createItemWrapper(int index, OTJson rawData) {
            return new InnerDataWrapper(index,rawData);
        }
        /**
         * Wraps a raw comment OTJson unchanged; preProcess does no work.
         */
        private class InnerDataWrapper extends ListViewItemDataWrapperBase<OTJson> {

            private InnerDataWrapper(int listIndex, OTJson otJson) {
                super(listIndex, otJson);
            }

            @Override
            public void preProcess() {

            }
        }
        /**
         * Each row is a NoticeDetailItemView bound with this fragment as its reply callback.
         */
        private class InnerItemHolder extends ListViewItemViewHolderBase<InnerDataWrapper>{
            NoticeDetailItemView itemView;
            @Override
            public View createView(LayoutInflater inflater, InnerDataWrapper innerDataWrapper) {
                itemView = NoticeDetailItemView_.build(getContext());
                return itemView;
            }

            @Override
            public void showHoldingItemWrapper() {
                OTJson json = mHoldingItemWrapper.getRawData();
                // A row whose raw data is null is left unbound.
                if(json!=null)
                itemView.setUp(json, GalleryPhotoDetailFragment.this);
            }
        }

        @Override
        public void onRequestData(ListDataProvider.RequestType requestType) {

        }

        @Override
        public void onRequestDataSucceed() {

        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // With one header, position 3 gives index 2; position 0 (the header) gives -1 and
            // returns.
            int index = position - container.getListView().getHeaderViewsCount();
            if (index < 0) {
                return;
            }
            InnerDataWrapper wrapper = (InnerDataWrapper) viewManager.getItem(index);
            if (wrapper != null) {
                OTJson json = wrapper.getRawData();
                // Expects comment_id and a user object with a name in each comment's data.
                showReplyTo(json.getIntForKey("comment_id"),json.getJsonForKey("user").getStringForKey("name"));
            }
        }

        /**
         * Uses the same class, photo and album arguments as the detail task; url_param is applied
         * last, so its keys replace any of the same name.
         */
        @Override
        public void prepareDataTask(ListDataProvider.RequestType requestType, OTDataTask dataTask) {
            KHelper.appendClassArgs(dataTask.args);
            dataTask.args.put("photo_id",""+mPhotoId);
            dataTask.args.put("album_id",""+mAlbumId);
            if(urlParamJson!=null)
                dataTask.args.putAll((HashMap<? extends String, ? extends String>) urlParamJson.json);
        }
    }
}
