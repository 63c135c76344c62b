/*
 * Lists push notices in a pull-to-refresh list and opens the matching detail screen when one is
 * tapped. An AdaptableViewManager bound to the MsgBoxData category loads the data. The inner
 * Controller serves it as the click listener, the factory for row wrappers and row holders, and
 * the hook that adds class arguments to each data request. On destroy, the click listener and the
 * data observer are removed.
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
import cn.lannetor.master.common.KHelper;
import cn.tormero.android.portable.biz.Configure;
import cn.tormero.android.portable.biz.DataIDType;
import cn.tormero.android.portable.util.TimeTextUtil;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.drarador.base.OTJson;
import com.drarador.data.OTDataTask;
import com.drarador.objectlist.AdaptableViewManager;
import com.drarador.objectlist.ListDataProvider;
import com.drarador.objectlist.ListViewItemDataWrapperBase;
import com.drarador.objectlist.ListViewItemViewHolderBase;
import com.drarador.objectlist.ObjectListViewController;
import com.drarador.objectlist.view.PullToRefreshListViewContainer;
import com.drarador.richtext.RichTextViewHolder;

import org.androidannotations.annotations.EFragment;

@EFragment
public class PushNoticeFragment extends BaseFragment {

    private AdaptableViewManager mViewManager;
    private PullToRefreshListViewContainer mContainer;
    private Controller mController;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_templte_with_nav;
    }

    @Override
    protected void initialize(ViewGroup mainView) {
        setTitle(R.string.push_notice);
        enableDefaultBackStackButton();

        mController = new Controller();

        mContainer = new PullToRefreshListViewContainer(getContext());
        mContainer.getListView().setOnItemClickListener(mController);
        mContainer.getListView().setBackgroundResource(R.color.global_color_background_page);
        mContainer.setBackgroundResource(R.color.global_color_background_window);

        // Binds the list container to the MsgBoxData category with the push-notice ID type, using
        // the controller for rows and request setup.
        mViewManager = new AdaptableViewManager(mContainer, "MsgBoxData", DataIDType.PushNotice.getValue(), mController);

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Places the list below the title bar of the template layout.
        lp.addRule(RelativeLayout.BELOW, R.id.common_title);
        mainView.addView(mContainer, lp);

        mContainer.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // A pull always asks for the latest data and skips the cache.
                PushNoticeFragment.this.mViewManager.requestLatestData();
            }
        });

        // The first load uses cached data if available, otherwise it fetches.
        this.mViewManager.requestCacheOrLatestData();
    }

    @Override
    public void onDestroy() {
        // Unhooks the click listener and the manager's observer before the fragment goes away.
        mContainer.setOnItemClickListener(null);
        mViewManager.clearObserver();
        super.onDestroy();
    }

    /**
     * One object plays every callback role the manager and list view need; onRequestData and
     * onRequestDataSucceed take no action.
     */
    class Controller implements ObjectListViewController<OTJson>, AdapterView.OnItemClickListener, AdaptableViewManager.PrepareListRequestHandler {
        @Override
        public void onRequestData(ListDataProvider.RequestType requestType) {

        }

        @Override
        public void onRequestDataSucceed() {

        }

        @Override
        public ListViewItemDataWrapperBase<OTJson> createItemWrapper(int position, OTJson json) {
            return new InnerDataWrapper(position, json);
        }

        @Override
        public ListViewItemViewHolderBase<?> createItemHolder() {
            return new InnerItemHolder();
        }

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int index, long id) {
            // The click index counts one leading row before the data, hence index - 1. Taps on
            // that leading row or on rows past the data count are ignored.
            if (index < 1 || index > mViewManager.getCount()) return;
            InnerDataWrapper wrapper = (InnerDataWrapper) mViewManager.getItem(index - 1);
            OTJson json = wrapper.getRawData();
            if (json == null) return;

            // type selects the target screen; param is passed on unchanged as that screen's
            // arguments.
            int pushType = json.getIntForKey("type");
            OTJson arg = json.getJsonForKey("param");

            // Push types with no case below, such as 14 or 21, do nothing when tapped.
            if (index <= mViewManager.getCount()) {
                switch (pushType) {
                    // Types 2, 3, 15, 16, 4 and 20 all open the notice detail; types 1 and 13 open
                    // photo detail; 5 to 7 open the chat room; 8, 9, 18 and 19 open homework
                    // detail.
                    case 2:  //公告
                    case 3: //公告回复
                    case 15: //幼儿园公告
                    case 16: //孩子公告
                        PushNoticeFragment.this.pushFragmentToPushStack(NoticeDetailFragment_.class, arg, true);
                        break;

                    case 1://班级相册
                    case 13://孩子相册
                        PushNoticeFragment.this.pushFragmentToPushStack(GalleryPhotoDetailFragment_.class, arg, true);
                        break;

                    case 4: // 系统公告
                    case 20://园微生活
                        PushNoticeFragment.this.pushFragmentToPushStack(NoticeDetailFragment_.class, arg, true);
                        break;

                    case 5://老师评论家长
                    case 6://家长评论老师
                    case 7://老师发表对孩子评论
                        PushNoticeFragment.this.pushFragmentToPushStack(ChatRoomFragment_.class, arg, true);
                        break;

                    case 8://发布作业
                    case 9://老师评论作业
                    case 18://家长提交作业
                    case 19://家长评论作业
                        PushNoticeFragment.this.pushFragmentToPushStack(HomeworkDetailFragment_.class, arg, true);
                        break;
                }
            }
        }

        @Override
        public void prepareDataTask(ListDataProvider.RequestType requestType, OTDataTask dataTask) {
            // Every list request carries the current class arguments added by KHelper.
            KHelper.appendClassArgs(dataTask.args);
        }

        private class InnerItemHolder extends ListViewItemViewHolderBase<InnerDataWrapper> {
            TextView mDate;
            TextView mPushTitle;
            ImageView mAvatar;

            public InnerItemHolder() {

            }

            @Override
            public View createView(LayoutInflater inflater, InnerDataWrapper itemWrapper) {
                // Holds the three child views so showHoldingItemWrapper can fill them without
                // looking them up again.
                View view = inflater.inflate(R.layout.view_push_notice_item, null);

                mAvatar = (ImageView) view.findViewById(R.id.push_avatar);
                mDate = (TextView) view.findViewById(R.id.push_date);
                mPushTitle = (TextView) view.findViewById(R.id.push_title);
                return view;
            }

            @Override
            public void showHoldingItemWrapper() {
                OTJson json = mHoldingItemWrapper.getRawData();
                int type = json.getIntForKey("type");

                //设置图像
                /** 4: 系统公告, 14:每日小结, 15:幼儿园公告, 20:园微生活 */
                if (type == 4 || type == 14 || type == 15 || type == 20) {
                    this.mAvatar.setImageResource(R.drawable.push_sys_notice);
                } else if (type == 18 || type == 19 || type == 22) { /**18 家长提交作业, 19:家长评论作业, 22:检测教师批改项目*/
                    this.mAvatar.setImageResource(R.drawable.push_home_work);
                } else if (type == 21 || type == 23) {  /**21-23: 到达提醒 */
                    this.mAvatar.setImageResource(R.drawable.push_arrival);
                } else {
                    ImageLoader.getInstance().displayImage(json.getJsonForKey("user").getStringForKey("logo_url"), mAvatar, Configure.displayOptionUser);
                }

                //设置内容
                RichTextViewHolder.createFromJSONString(json.getStringForKey("content")).renderTextView(mPushTitle);
                // A missing or zero ctime clears the date text, since views may be reused.
                if (json.getLongForKey("ctime") > 0) {
                    mDate.setText(TimeTextUtil.formatTimestamp(json.getLongForKey("ctime")));
                } else {
                    mDate.setText("");
                }

                //TODO:设置图片信息
                OTJson pics = json.getJsonForKey("pic");
                if (pics.count() > 0) {

                }
            }
        }

        private class InnerDataWrapper extends ListViewItemDataWrapperBase<OTJson> {
            public InnerDataWrapper(int position, OTJson data) {
                super(position, data);
            }

            /**
             * No preprocessing; the raw JSON is used as is.
             */
            @Override
            public void preProcess() {
            }
        }
    }
}
