/*
 * Shows one notice with its replies and lets the user reply to it, forward it or delete it.
 * initialize reads the notice id, an optional url_param map and NoticeState from the passed
 * OTJson. It builds a pull-to-refresh list whose header shows the notice detail and whose rows are
 * replies loaded by AdaptableViewManager under ClassNoticeReplyData. reload requests the detail
 * and the latest replies together, and the two task callbacks fill the header from the
 * ClassNoticeDetailData cache. Tapping a reply, or an item view calling showReplyTo, sets replyId
 * and opens the InputBox; onCommit posts the text with that replyId and then reloads. When
 * url_param is present, its entries are merged into the reply, list and confirm requests.
 */
package cn.lannetor.master.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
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
import cn.lannetor.master.common.BizErrorCode;
import cn.lannetor.master.common.KHelper;
import cn.lannetor.master.datamodel.ClassNoticeDetailData;
import cn.lannetor.master.notice.NoticeDetailHeadView;
import cn.lannetor.master.notice.NoticeDetailHeadView_;
import cn.lannetor.master.notice.NoticeDetailItemView;
import cn.lannetor.master.notice.NoticeDetailItemView_;
import cn.lannetor.master.widget.ArrowPopWindows;
import cn.lannetor.master.widget.AttachmentListView;
import cn.tormero.android.portable.reply.InputBox;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.drarador.base.OTError;
import com.drarador.base.OTFragment;
import com.drarador.base.OTFragmentActivity;
import com.drarador.base.OTJson;
import com.drarador.data.HttpMethod;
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
import com.drarador.ui.SimpleButton;

import java.util.HashMap;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

/**
 * Acts as the input box handler, as the reply callback that item views call, and as the image
 * preview target for attachment lists.
 */
@EFragment
public class NoticeDetailFragment extends BaseFragment implements InputBox.InputBoxHandler, NoticeDetailItemView.INoticeReply,AttachmentListView.IImagePreview {

    /**
     * Added as a non-selectable list header, so list positions include it and onItemClick has to
     * subtract the header count.
     */
    NoticeDetailHeadView headerView;
    @ViewById
    InputBox inputBox;

    private PullToRefreshListViewContainer container;
    private AdaptableViewManager viewManager;
    /**
     * Null unless the passed json carries url_param; when set, its map is merged into the request
     * parameters after the fixed keys.
     */
    private OTJson urlParamJson;
    private Controller controller;
    /**
     * Also the data id of the reply list, and the id that ClassNoticeDetailData task results are
     * matched against.
     */
    private int noticeId;
    private OTJson passedJson;
    /**
     * Sent as reply_to. showReplyTo sets it to the chosen comment id, and onKeyBoardShow resets it
     * to 0.
     */
    private int replyId;
    /**
     * Set only by a successful confirm(); it makes the back button pop with a result packet
     * instead of a plain pop.
     */
    private boolean confirmed;
    private ArrowPopWindows mPopWindows;

    @Override
    protected void initialize(final ViewGroup rootView) {
        setTitle(R.string.notice_detail_title);
        setBarButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unsent text in the input box needs a dialog confirmation before leaving;
                // confirming hides the keyboard and pops without a result packet.
                if ((inputBox.getEditViewContent() != null) && (inputBox.getEditViewContent().length() > 0)) {
                    new AlertDialog.Builder(getActivity()).setMessage(R.string.global_send_quit_alert).setPositiveButton(R.string.global_confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            hideKeyboardForCurrentFocus();
                            popTopFragment();
                        }
                    }).setNegativeButton(R.string.global_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).show();
                }
                else {
                    if (confirmed) {
                        popTopFragment(OTFragmentActivity.CommunicationPacket.createProtocol(null, null, 0, null, 600,false));
                    }
                    else {
                        popTopFragment();
                    }
                }
            }
        }, R.drawable.nav_bar_button_back, OTFragment.NavigationBarButtonType.NavigationBarButtonTypeLeft, R.string.global_button_back);

        // The cast throws if the caller passed anything other than an OTJson, and a missing
        // "notice_id" leaves noticeId at whatever getIntForKey yields for an absent key.
        passedJson  = (OTJson) mDataIn;
        noticeId = passedJson.getIntForKey("notice_id");
        // The wrapper's inner json is tested rather than the wrapper itself, so urlParamJson stays
        // null unless url_param is actually present.
        urlParamJson = passedJson.getJsonForKey("url_param").json != null ? passedJson.getJsonForKey("url_param") : null;
        controller = new Controller();
        container = new PullToRefreshListViewContainer(getApplicationContext());
        headerView = NoticeDetailHeadView_.build(getContext());
        // Passing false for isSelectable keeps taps on the header from acting as item clicks.
        container.getListView().addHeaderView(headerView, null, false);
        container.getListView().setBackgroundResource(R.color.global_color_background_page);
        container.setBackgroundResource(R.color.global_color_background_window);
        container.getListView().setOnItemClickListener(controller);
        container.setNoFootView();
        // Any touch on the replies hides the input box; returning false still lets the list scroll
        // and deliver item clicks.
        container.getListView().setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                inputBox.hide();
                return false;
            }
        });
        // Replies load under ClassNoticeReplyData with noticeId as the data id; controller builds
        // the rows and adds arguments to each request in prepareDataTask.
        viewManager = new AdaptableViewManager(container, "ClassNoticeReplyData", noticeId, controller);
        RelativeLayout.LayoutParams lyp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        RelativeLayout relativeLayout  = (RelativeLayout)rootView.findViewById(R.id.listContainer);
        relativeLayout.addView(container, lyp);
        container.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                reload();
            }
        });
        // Routes ClassNoticeDetailData results to requestSuccessForTask and requestFailedForTask,
        // which drop tasks for other notices.
        OTRequestManager.getInstance().registerRequestObserver(NoticeDetailFragment.this, "ClassNoticeDetailData");
        // Loading waits 200 ms, presumably so the annotated views (inputBox, rightButton) are
        // bound before reload and refreshRightButton touch them; a page left by then does nothing.
        KHelper.performDelay(200,new Runnable() {
            @Override
            public void run() {
                if (rightButton == null) {
                    return;
                }
                delayInit();
            }
        });
    }

    @AfterViews
    void afterViews(){
        // Sends commit, text and keyboard events from the input box to this fragment.
        inputBox.setInputBoxHandler(this);
        inputBox.disableActionButton();
    }

    /**
     * Called once from the delayed task in initialize, and only when rightButton has been bound.
     */
    void delayInit(){
        reload();
        refreshRightButton();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_notice_detail;
    }

    /**
     * Used for the first load, for pull-to-refresh and after a reply is sent. The detail result
     * comes back through the task observer, and the replies come back through viewManager.
     */
    void reload(){
        ClassNoticeDetailData.reloadNoticeDetail(noticeId);
        viewManager.requestLatestData();
        refreshRightButton();
    }

    @ViewById(R.id.bar_right)
    View rightButton;
    /**
     * NoticeFragment.onItemClick writes NoticeState as schoolNotice or classNotice. School notices
     * get a transmit button that opens NoticeCreateFragment with this page's json; every other
     * state gets a delete button.
     */
    public void refreshRightButton() {
        if (passedJson.getStringForKey("NoticeState").equals("schoolNotice")) {
            rightButton.setVisibility(View.VISIBLE);
            setBarButton(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pushFragmentToPushStack(NoticeCreateFragment_.class, passedJson, true);
                }
            }, 0, OTFragment.NavigationBarButtonType.NavigationBarButtonTypeRight, R.string.notice_transmit_title);
        }
        else {
            setBarButton(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onDelete();
                }
            }, 0, OTFragment.NavigationBarButtonType.NavigationBarButtonTypeRight, R.string.global_delete);

        }

    }

    /**
     * Shows a popup anchored at v; its delete button dismisses the popup and then goes through the
     * same confirmation dialog as the bar button.
     */
    private void showOperate(View v) {

        mPopWindows = new ArrowPopWindows(getContext());
        mPopWindows.setOnViewCreateListener(new ArrowPopWindows.OnViewCreateListener() {
            @Override
            public void onViewCreate(ViewGroup contentView) {

                SimpleButton simpleButton = (SimpleButton) contentView.findViewById(R.id.class_notice_detail_operate_delete);
                simpleButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mPopWindows.dismiss();
                        onDelete();
                    }
                });
            }
        });
        mPopWindows.setBodyView(R.layout.view_class_notice_detail_operate);
        mPopWindows.show(v);
    }

    private void onDelete() {

        // Nothing happens when the fragment has no context. Only the dialog's confirm button goes
        // on to doDelete.
        if (getContext() != null) {
            new AlertDialog.Builder(getContext()).setTitle(R.string.class_notice_detail_delete_title).setMessage(getApplicationContext().getResources().getString(R.string.class_notice_detail_delete)).setPositiveButton(R.string.global_confirm, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    doDelete();
                }
            }).setNegativeButton(R.string.global_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }).show();
        }
    }

    /**
     * Posts the notice_id string from the passed json. afterRequest pops with a result packet
     * whatever aIsSucceed is.
     */
    private void doDelete() {

        new SimpleRequestHelper(new PrepareRequestHandler() {
            @Override
            public void prepareRequest(OTDataRequest dataRequest) {
                dataRequest.url = "/classroom/notice/remove/";
                dataRequest.httpMethod = HttpMethod.Post;
                dataRequest.requestParams.put("notice_id", passedJson.getStringForKey("notice_id"));
            }
        }, new AfterRequestHandler() {
            @Override
            public void afterRequest(Boolean aIsSucceed, OTJson aRetRawDataJson) {
                popTopFragment(OTFragmentActivity.CommunicationPacket.createProtocol(null, null, 0, null, 600,true));
            }
        }).query();
    }

    @Override
    public void onDestroy() {
        // Hides the keyboard and clears the list observer before the soft input mode is set to
        // adjust-pan.
        hideKeyboardForCurrentFocus();
        viewManager.clearObserver();
        if (getContext() != null) {
            getContext().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        }
        super.onDestroy();
    }

    @Override
    public void onCommit(final String contentStr) {
        // Empty text sends nothing. Otherwise a progress dialog stays open until afterRequest
        // dismisses it on either outcome.
        if (contentStr.length() > 0) {
            showProgress(R.string.global_send_progress);
            new SimpleRequestHelper(new PrepareRequestHandler() {
                @Override
                public void prepareRequest(OTDataRequest dataRequest) {
                    dataRequest.url = "/classroom/notice/reply/add/";
                    dataRequest.httpMethod = HttpMethod.Post;
                    dataRequest.requestParams.put("notice_id", String.valueOf(noticeId));
                    // Stays 0 unless showReplyTo picked a comment, in which case the reply answers
                    // that comment rather than the notice.
                    dataRequest.requestParams.put("reply_to", String.valueOf(replyId));
                    dataRequest.requestParams.put("word", contentStr);
                    dataRequest.task.dataRequestType = 3;
                    if (urlParamJson != null) {
                        // The url_param entries go in last, so any key they repeat replaces the
                        // value put above.
                        dataRequest.requestParams.putAll((HashMap)urlParamJson.json);
                    }
                }
            }, new AfterRequestHandler() {
                @Override
                public void afterRequest(Boolean aIsSucceed, OTJson aRetRawDataJson) {
                    // On success the box is cleared and hidden, and both the detail and the
                    // replies reload so the new reply appears.
                    if (aIsSucceed) {
                        showToast(R.string.global_send_succeed);
                        inputBox.clear();
                        inputBox.hide();
                        reload();
                    }
                    else {
                        showToast(R.string.global_send_failed);
                    }
                    dismissProgress();
                }
            }).query();
        }
    }

    @Override
    public void onTextChange(String text) {

    }

    @Override
    public void onAction(int id) {
    }

    @Override
    public void onKeyBoardShow() {
        // Opening the keyboard starts a reply to the notice itself: reply_to goes back to 0 and
        // the hint is cleared.
        replyId = 0;
        inputBox.setHint("");
    }

    /**
     * Posts a read confirmation whose only parameters are the url_param entries. On success it
     * sets confirmed and hides the right bar button.
     */
    private void confirm() {
        showProgress(R.string.global_submit_progress);
        new SimpleRequestHelper(new PrepareRequestHandler() {
            @Override
            public void prepareRequest(OTDataRequest dataRequest) {
                dataRequest.url = "/notice/read/confirm/";
                if (urlParamJson != null) {
                    dataRequest.requestParams.putAll((HashMap)urlParamJson.json);
                }
                dataRequest.httpMethod = HttpMethod.Post;
            }
        }, new AfterRequestHandler() {
            @Override
            public void afterRequest(Boolean aIsSucceed, OTJson aRetRawDataJson) {
                if (aIsSucceed) {
                    showToast(R.string.global_submit_succeed);
                    confirmed = true;
                    rightButton.setVisibility(View.INVISIBLE);
                }
                else {
                    showToast(R.string.global_submit_failed);
                }
                dismissProgress();
            }
        }).query();
    }

    @Override
    public void requestSuccessForTask(OTDataTask aTask) {
        // This observer also receives other categories and other notices' detail tasks, and
        // ignores them. An empty cached detail leaves the header as it was.
        if (aTask.dataCategory.equals("ClassNoticeDetailData") && (aTask.dataId == noticeId)) {
            OTJson data = ClassNoticeDetailData.getNoticeDetail(noticeId);
            if (data.count() != 0) {
                headerView.refreshUI(data, this);
                headerView.refreshRead(data, this);
            }
        }
    }

    @Override
    public void requestFailedForTask(OTDataTask aTask, final Throwable aError) {
        if (aTask.dataCategory.equals("ClassNoticeDetailData") && (aTask.dataId == noticeId)) {
            OTJson data = ClassNoticeDetailData.getNoticeDetail(noticeId);
            // Failures here are expected to be OTError; the cast throws for any other Throwable.
            OTError error = (OTError)aError;
            // the notice no longer exists on the server
            if (error.getCode() == BizErrorCode.ErrorCodeInfoNotExist) {
                // Hides the list, header and input so the missing notice can't be answered. The
                // dialog only dismisses itself and doesn't leave the page.
                container.setVisibility(View.INVISIBLE);
                headerView.setVisibility(View.INVISIBLE);
                inputBox.setVisibility(View.INVISIBLE);
                new AlertDialog.Builder(getActivity()).setMessage(R.string.global_info_not_exist).setPositiveButton(R.string.global_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                }).show();
            }
            else {
                if (data.count() != 0) {
                    // On other failures the cached detail, if any, is still shown.
                    headerView.refreshUI(data, this);
                }
            }
        }
    }

    /**
     * Called by item views and by list clicks; the name fills the hint so the user sees whom they
     * answer.
     */
    @Override
    public void showReplyTo(int commentId, String name) {
        // commentId becomes the reply_to of the next commit, unless onKeyBoardShow resets it
        // first.
        replyId = commentId;
        inputBox.setHint(getString(R.string.global_comment_hint_format, name));
        inputBox.showInput();
    }

    @Override
    public void onImageClicked(AttachmentListView.ImageHolder imageHolder) {

        // Opens the preview on the full attachment list, starting at the tapped image's index.
        ImagePreviewFragment.previewPics(getContext(), imageHolder.getList(), imageHolder.getIndex());
    }

    /**
     * Supplies row holders and wrappers to the list manager, turns row taps into replies, and adds
     * notice_id and url_param to each list request.
     */
    private class Controller implements ObjectListViewController<OTJson>, AdapterView.OnItemClickListener, AdaptableViewManager.PrepareListRequestHandler {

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

        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Subtracting the header count turns a list position into a data index; a tap on the
            // header gives a negative index and is ignored.
            int idx = position - container.getListView().getHeaderViewsCount();
            if (idx >= 0) {
                InnerDataWrapper wrapper = (InnerDataWrapper) viewManager.getItem(idx);
                if (wrapper != null) {
                    OTJson json = wrapper.getRawData();
                    // Each reply row is expected to have comment_id and a user object with a name,
                    // which fills the input hint.
                    showReplyTo(json.getIntForKey("comment_id"), json.getJsonForKey("user").getStringForKey("name"));
                }
            }
        }

        @Override
        public void prepareDataTask(ListDataProvider.RequestType requestType, OTDataTask dataTask) {
            // notice_id is sent as a string; a url_param entry with the same key would replace it
            // because it is merged afterwards.
            dataTask.args.put("notice_id", String.valueOf(noticeId));
            if (urlParamJson != null) {
                dataTask.args.putAll((HashMap)urlParamJson.json);
            }
        }

        private class InnerDataWrapper extends ListViewItemDataWrapperBase<OTJson> {
            private InnerDataWrapper(int dataItemIndex, OTJson dataObject) {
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
            NoticeDetailItemView itemView;

            @Override
            public View createView(LayoutInflater layoutInflater, InnerDataWrapper aItemDataWrapper) {
                itemView = NoticeDetailItemView_.build(getContext());
                return itemView;
            }

            @Override
            public void showHoldingItemWrapper() {
                // Null raw data skips setUp, so the view keeps whatever it showed before.
                OTJson noticeDetailReplyJson = mHoldingItemWrapper.getRawData();
                if (noticeDetailReplyJson != null) {
                    itemView.setUp(noticeDetailReplyJson, NoticeDetailFragment.this);
                }
            }
        }

    }
}
