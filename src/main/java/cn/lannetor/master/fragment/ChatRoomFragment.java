/*
 * Shows a chat with one kid as a list, sends text or a single picked image to the chat send
 * endpoint, and polls for new messages. afterViews reads the title and kid id from the passed-in
 * JSON, builds the list container and a ChatAdaptableViewManager, and starts a Timer whose task
 * posts to a Handler every 5 seconds so that requestLatestData runs on the Handler's thread rather
 * than the timer thread. The inner Controller adds to_uid to each list request and remembers which
 * kind of load ran, so that on success it can place the list for older pages or follow new
 * messages. An image goes from onAction to the picker, then to a confirm dialog in
 * onPickerSucceed, then to ImagePrepare, whose onPrepareSucceed callback uploads it. onDestroy
 * stops the timer and puts the soft input mode back to pan.
 */
package cn.lannetor.master.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.RelativeLayout;

import cn.lannetor.master.R;
import cn.lannetor.master.base.BaseFragment;
import cn.lannetor.master.biz.ImagePrepare;
import cn.lannetor.master.chat.ChatAdaptableViewManager;
import cn.lannetor.master.chat.ChatItemView;
import cn.lannetor.master.chat.ChatItemView_;
import cn.lannetor.master.datamodel.ChatDetailData;
import cn.lannetor.master.widget.AttachmentListView;
import cn.lannetor.master.widget.ImagePicker_;
import cn.tormero.android.portable.image.PickImageOnSuccessListener;
import cn.tormero.android.portable.reply.InputBox;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.drarador.base.OTJson;
import com.drarador.data.HttpMethod;
import com.drarador.data.OTDataRequest;
import com.drarador.data.OTDataTask;
import com.drarador.objectlist.AdaptableViewManager;
import com.drarador.objectlist.ListDataProvider;
import com.drarador.objectlist.ListViewItemDataWrapperBase;
import com.drarador.objectlist.ListViewItemViewHolderBase;
import com.drarador.objectlist.ObjectListViewController;
import com.drarador.objectlist.view.PullToRefreshListViewContainer;
import com.drarador.request.AfterRequestHandler;
import com.drarador.request.PrepareRequestHandler;
import com.drarador.request.SimpleRequestHelper;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

@EFragment
public class ChatRoomFragment extends BaseFragment implements AttachmentListView.IImagePreview, InputBox.InputBoxHandler, PickImageOnSuccessListener, ImagePrepare.IImageUpload {
    OTJson passedJson;
    /**
     * A Handler built with no arguments is bound to the looper of the thread that creates the
     * fragment, and RefreshTask posts here from the timer thread; the message contents are
     * ignored.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            viewManager.requestLatestData();

        }
    };
    private PullToRefreshListViewContainer container;
    private ChatAdaptableViewManager viewManager;
    private Controller controller;
    /**
     * Stays 0 when the passed JSON is empty, and is then used as to_uid and reply_to in every send
     * and as the data id of the list.
     */
    private int kidId;
    @ViewById
    InputBox inputBox;
    private Timer timer;

    public enum EventType {
        Remind,
        Other,
        Sick;
    }

    @AfterViews
    void afterViews() {
        passedJson = (OTJson) mDataIn;
        // An empty packet leaves the title unset and kidId at 0.
        if (passedJson.count() > 0) {
            setTitle(passedJson.getStringForKey("name"));
            kidId = passedJson.getIntForKey("kid_id");
        }
        enableDefaultBackStackButton();
        controller = new Controller();
        container = new PullToRefreshListViewContainer(this.getContext(), false);
        container.getListView().setBackgroundResource(R.color.white);
        container.setBackgroundResource(R.color.global_color_background_window);
        container.setNoFootView();
        // Pulling the list loads older messages through requestMoreData; newer ones arrive through
        // polling and after each send.
        container.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                viewManager.requestMoreData();
            }
        });
        container.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
            @Override
            public void onLastItemVisible() {
            }
        });
        container.getRefreshableView().setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false leaves the touch unconsumed, so the list still scrolls while the
                // input box is hidden.
                inputBox.hide();
                return false;
            }
        });
        // Needs controller and kidId set first, since both are handed over here.
        viewManager = new ChatAdaptableViewManager(container, "ChatDetailData", kidId, controller);
        RelativeLayout refreshLayout = (RelativeLayout) viewGroup.findViewById(R.id.listContainer);

        refreshLayout.addView(container, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        inputBox.setInputBoxHandler(this);

        // ADJUST_RESIZE shrinks the window above the keyboard so the input box stays visible;
        // onDestroy switches back to ADJUST_PAN.
        if (getContext() != null) getContext().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        viewManager.requestLatestData();
        // 每 5 秒拉取一次最新聊天记录
        timer = new Timer();
        // The first run comes after 1 ms and then every 5000 ms, so a second latest request
        // follows the direct call just above almost at once.
        timer.schedule(new RefreshTask(), 1, 5000);


    }


    @Override
    public void onDestroy() {
        // Detaches the view manager's observer before teardown; the timer is then cancelled and
        // purge drops its cancelled task from the queue.
        viewManager.clearObserver();
        super.onDestroy();
        timer.cancel();
        timer.purge();
        if (getContext() != null) getContext().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }

    @Override
    public void onImageClicked(AttachmentListView.ImageHolder holder) {

        // Passes the holder's whole image list with the tapped index, so the preview opens on the
        // tapped picture.
        ImagePreviewFragment.previewPics(getContext(), holder.getList(), holder.getIndex());
    }

    @Override
    public void onTextChange(String str) {

    }

    @Override
    public void onCommit(final String str) {
        // An empty string sends nothing and shows no progress; whitespace is not trimmed, so a
        // blank message is still sent.
        if (str.length() > 0) {
            showProgress(R.string.global_send_progress);
            // On success the box is cleared and hidden and the latest messages are fetched; on
            // failure only a toast is shown and the text stays for a retry, and the progress is
            // dismissed in both cases.
            AfterRequestHandler afterRequestHandler = new AfterRequestHandler() {
                @Override
                public void afterRequest(Boolean bSuccess, OTJson retRawData) {
                    if (bSuccess) {
                        inputBox.clear();
                        inputBox.hide();
                        viewManager.requestLatestData();
                    } else
                        showToast(R.string.global_send_failed);
                    dismissProgress();
                }
            };
            SimpleRequestHelper requestHelper = new SimpleRequestHelper(new PrepareRequestHandler() {
                @Override
                public void prepareRequest(OTDataRequest request) {
                    //* 发送新聊天记录
                    request.url = "/classroom/chat/send/";
                    request.httpMethod = HttpMethod.Post;
                    request.requestParams.put("word", str);
                    // The kid id is sent both as recipient and as reply_to.
                    request.requestParams.put("to_uid", String.valueOf(kidId));
                    request.requestParams.put("reply_to", String.valueOf(kidId));
                }
            }, afterRequestHandler);
            requestHelper.query();  //网络请求并处理结果

        }
    }

    @Override
    public void onAction(int actionId) {
        // At most one image is picked. actionId (the box's album 0 or camera 1) is passed on as the
        // picker type and comes back as fromWhere, which onPickerSucceed does not use.
        ImagePicker_.getImageFromSystemByType(this.getContext(), 1, this, actionId);
    }


    @Override
    public void onKeyBoardShow() {

    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_chat_room;
    }

    @Override
    public void onPickerSucceed(final List<String> imageUrls, int fromWhere) {
        if (imageUrls.size() > 0) {
            new AlertDialog.Builder(getActivity()).setMessage(R.string.global_send_confirm).setPositiveButton(R.string.global_confirm, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    String url = imageUrls.get(0);
                    List<String> urls = new ArrayList<String>();
                    urls.add("file://" + url);
                    new ImagePrepare().prepare(ChatRoomFragment.this, urls);
                }
            }).setNegativeButton(R.string.global_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            }).show();

        }
    }

    @Override
    public void onPrepareSucceed(final List<InputStream> inputStreams) {
        // Same send request as text, but with an empty word and only the first prepared stream
        // attached under the file image parameter.
        showProgress(R.string.global_send_progress);
        AfterRequestHandler afterRequestHandler = new AfterRequestHandler() {
            @Override
            public void afterRequest(Boolean bSuccess, OTJson retRawData) {
                if (bSuccess) {
                    inputBox.clear();
                    inputBox.hide();
                    viewManager.requestLatestData();
                } else {
                    showToast(R.string.global_send_failed);
                }
                dismissProgress();
            }
        };
        SimpleRequestHelper requestHelper = new SimpleRequestHelper(new PrepareRequestHandler() {
            @Override
            public void prepareRequest(OTDataRequest request) {
                //发送图片消息，图片以数据流放入 file 参数
                request.url = "/classroom/chat/send/";
                request.httpMethod = HttpMethod.Post;
                request.requestParams.put("word", "");
                request.requestParams.put("to_uid", String.valueOf(kidId));
                request.requestParams.put("reply_to", String.valueOf(kidId));
                request.imageParams.put("file", inputStreams.get(0));
            }
        }, afterRequestHandler);
        requestHelper.query();
    }

    @Override
    public void onPrepareFailed() {
        // No progress has been shown yet on this path, so there is nothing to dismiss.
        showToast(R.string.global_send_failed);
    }

    /**
     * Serves both as row factory for the list and as the hook that decorates each list request.
     */
    class Controller implements ObjectListViewController<OTJson>, AdaptableViewManager.PrepareListRequestHandler {
        /**
         * Set in onRequestData before each load and read in onRequestDataSucceed to tell an
         * older-page load from a latest load.
         */
        private ListDataProvider.RequestType mRequestType;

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
            mRequestType = type;
        }

        @Override
        public void onRequestDataSucceed() {
            if (mRequestType == ListDataProvider.RequestType.request_get_more) {
                // Places row ChatDetailData.mLastNum + 1 at 30 pixels from the top of the list;
                // for example mLastNum 19 puts row 20 there.
                container.getRefreshableView().setSelectionFromTop(ChatDetailData.mLastNum + 1, 30);
            } else if (mRequestType == ListDataProvider.RequestType.request_latest) {
                // Jumps to the end only if the last row was visible before the load, so polling
                // does not pull a user away while they read older messages.
                if (container.getLastItemVisible()) {
                    container.getRefreshableView().setSelection(viewManager.getCount());
                }
            }
        }

        @Override
        public void prepareDataTask(ListDataProvider.RequestType requestType, OTDataTask dataTask) {
            // Every list request, whatever its type, is limited to this kid through to_uid.
            dataTask.args.put("to_uid", String.valueOf(kidId));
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
            ChatItemView itemView;

            @Override
            public View createView(LayoutInflater inflater, InnerDataWrapper holdingItemWrapper) {
                itemView = ChatItemView_.build(getContext());
                return itemView;
            }

            @Override
            public void showHoldingItemWrapper() {
                OTJson chatData = mHoldingItemWrapper.getRawData();
                // Passes the fragment as the item's AttachmentListView.IImagePreview, so image
                // taps inside a message reach onImageClicked.
                itemView.setUp(chatData, ChatRoomFragment.this);
            }
        }


    }

    class RefreshTask extends TimerTask {
        @Override
        public void run() {
            // Runs on the Timer's background thread and does no list work itself, only posting an
            // empty message to the Handler.
            handler.sendEmptyMessage(0);
        }

    }

}
