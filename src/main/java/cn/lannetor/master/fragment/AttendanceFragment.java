/*
 * Shows the current class's kids in a pull-to-refresh grid and lets the teacher change each kid's
 * attendance, in either a check-in or a check-out mode. Switching modes and pulling to refresh
 * both go through setState, which asks KidStatusData to reload the matching list. The answer comes
 * back through the request observer for "KidStatusData", whose callbacks call refresh; refresh
 * rebuilds the header counts and feeds the list to the AdaptableViewManager. Tapping a cell opens
 * a dialog whose options depend on the mode and on the kid's status, and a choice is posted by
 * submitChanged, which updates the kid's JSON on success and refreshes again. afterViews must run
 * first, because it creates the container, controller and viewManager that every other path uses.
 */
package cn.lannetor.master.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.RelativeLayout;

import cn.lannetor.master.R;
import cn.lannetor.master.base.BaseFragment;
import cn.lannetor.master.common.AppConstants;
import cn.lannetor.master.common.BizErrorCode;
import cn.lannetor.master.common.GlobalVars;
import cn.lannetor.master.datamodel.KidStatusData;
import cn.lannetor.master.student.AttendanceHeaderView;
import cn.lannetor.master.student.AttendanceItemView;
import cn.lannetor.master.student.AttendanceItemView_;
import cn.tormero.android.portable.biz.DataIDType;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.drarador.base.OTError;
import com.drarador.base.OTFragment;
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
import com.drarador.objectlist.view.PullToRefreshGridViewContainer;
import com.drarador.request.AfterRequestHandler;
import com.drarador.request.PrepareRequestHandler;
import com.drarador.request.SimpleRequestHelper;

import java.util.ArrayList;
import java.util.HashMap;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

@EFragment
public class AttendanceFragment extends BaseFragment {

    /**
     * Which of the two lists is shown and what a tap offers; afterViews starts in CheckIn.
     */
    public enum ArrivalState {
        CheckIn, CheckOut
    }

    @ViewById AttendanceHeaderView headerView;
    @ViewById    RelativeLayout bottomContainer;
    /**
     * Built in code rather than injected, then added into bottomContainer under the title bar.
     */
    private PullToRefreshGridViewContainer container;

    private AdaptableViewManager viewManager;
    private Controller controller;

    /**
     * Null until the first setState, so that first call always takes the branch that sets title,
     * empty view and bar button.
     */
    private ArrivalState mState;

    /**
     * Handed unchanged to the AdaptableViewManager constructor.
     */
    int id;

    OTJson passedJson;
    /**
     * When non-null, its entries are merged into every submit request after attendance and kid_id,
     * so a key it shares with them replaces their value.
     */
    OTJson urlParam;
    @AfterViews
    void afterViews() {
        enableDefaultBackStackButton();


        controller = new Controller();


        container = new PullToRefreshGridViewContainer(getContext(), 4);
        container.getListView().setOnItemClickListener(controller);
        container.getListView().setBackgroundResource(R.color.white);
        container.getListView().setSelector(R.drawable.global_background_list_view);
        container.setBackgroundResource(R.color.global_color_background_window);
        container.setNoFootView();
        // Replaced right away by setState, which sets the empty text for whichever mode it enters.
        container.setEmptyView(getEmptyView(R.string.arrival_arrival_empty));

        // The controller serves as item factory, click listener and list request handler for this
        // manager.
        viewManager = new AdaptableViewManager(container, "DummyListData", id, controller);

        RelativeLayout.LayoutParams lyp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT
        );
        lyp.addRule(RelativeLayout.BELOW, R.id.common_title);
        bottomContainer.addView(container, lyp);

        // A pull calls setState with the unchanged state, which skips the title and button work
        // and only shows progress and reloads the current list.
        container.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<GridView>() {
            @Override
            public void onRefresh(PullToRefreshBase<GridView> refreshView) {
                setState(mState);
            }
        });

        // Registered before the first load so that its completion reaches requestSuccessForTask or
        // requestFailedForTask.
        OTRequestManager.getInstance().registerRequestObserver(this, "KidStatusData");
        setState(ArrivalState.CheckIn);
    }

    /**
     * Applies mode changes only when the state differs, but reloads data on every call; the
     * pull-to-refresh listener relies on that.
     */
    private void setState(ArrivalState state) {
        if (mState != state) {
            mState = state;
            boolean isCheckIn = mState.equals(ArrivalState.CheckIn);
            if (isCheckIn) {
                setTitle(R.string.arrival_title_checkin);
                container.setEmptyView(getEmptyView(R.string.check_in_empty));
                // The right bar button always offers the other mode, so each tap flips between
                // CheckIn and CheckOut and reloads.
                setBarButton(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setState(ArrivalState.CheckOut);
                    }
                }, 0, OTFragment.NavigationBarButtonType.NavigationBarButtonTypeRight, R.string.arrival_title_checkout);
            } else {
                setTitle(R.string.arrival_title_checkout);
                container.setEmptyView(getEmptyView(R.string.arrival_arrival_empty));
                setBarButton(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setState(ArrivalState.CheckIn);
                    }
                }, 0, OTFragment.NavigationBarButtonType.NavigationBarButtonTypeRight, R.string.arrival_title_checkin);
            }

        }

        // The progress shown here is dismissed in refresh, or directly in the not-exist error
        // path.
        showProgress(R.string.global_loading_progress);
        if (mState.equals(ArrivalState.CheckIn)) {
            // Each mode reloads its own list id; refresh reads back from the same id for the
            // current mode.
            KidStatusData.reloadData(0, DataIDType.KidStatusCheckInList.getValue());
        } else {
            KidStatusData.reloadData(1, DataIDType.KidStatusCheckOutList.getValue());
        }

    }

    /**
     * Reads the cached list for the current mode; called after each load completes and after each
     * submit.
     */
    void refresh() {
        dismissProgress();
        reloadTopInfo();
        OTJson arrivalListJson;
        if (mState.equals(ArrivalState.CheckIn)) {
            arrivalListJson = KidStatusData.getData(DataIDType.KidStatusCheckInList.getValue());
        } else {
            arrivalListJson = KidStatusData.getData(DataIDType.KidStatusCheckOutList.getValue());
        }

        if (arrivalListJson.count() > 0) {
            // A non-empty list is passed as its raw ArrayList of kid entries.
            viewManager.showData((ArrayList) arrivalListJson.json, false);
        } else {
            // Clearing and notifying keeps items from the earlier list from staying on screen
            // after a reload returns nothing.
            viewManager.clearData();
            viewManager.notifyDataSetChanged();
        }
    }

    /**
     * Counts always come from the check-in list, even in check-out mode.
     */
    public void reloadTopInfo() {
        headerView.setVisibility(View.VISIBLE);

        OTJson kidListJson = KidStatusData.getData(DataIDType.KidStatusCheckInList.getValue());
        int total = kidListJson.count();
        int absent = 0;
        int notArrived = 0;

        for (int i = 0; i < kidListJson.count(); i++) {
            OTJson kidJson = kidListJson.getJsonForIndex(i);
            int type = kidJson.getIntForKey(AttendanceItemView.KEY_ATTENDANCE);
            // Default counts as not arrived, Absent and Sick as absent, and any other status, such
            // as Present or Leave, as arrived.
            if (type == AppConstants.AttendanceStatus.Default.ordinal()) {
                notArrived++;
            } else if (type == AppConstants.AttendanceStatus.Absent.ordinal() || type == AppConstants.AttendanceStatus.Sick.ordinal()) {
                absent++;
            }
        }

        // Example: 20 kids with 3 Default, 2 Absent and 1 Sick give notArrived 3, absent 3 and
        // arrival 20 - 3 - 3 = 14.
        int arrival = total - absent - notArrived;

        String title = GlobalVars.getInstance().getCurrentClass().getStringForKey("name");

        headerView.getTitleText().setText(title);
        headerView.getScheduleText().setText(getResources().getString(R.string.arrival_class_amount, total));
        headerView.setUpCheckIn(arrival, notArrived, absent);
    }

    /**
     * Builds the grid's items and turns taps into status dialogs and server updates.
     */
    class Controller implements ObjectListViewController<OTJson>,
                                AdapterView.OnItemClickListener,
                                AdaptableViewManager.PrepareListRequestHandler{
        /**
         * The three request hooks are left empty; the list contents are pushed in by refresh, not
         * fetched here.
         */
        @Override
        public void prepareDataTask(ListDataProvider.RequestType mRequestType, OTDataTask dataTask) {

        }

        @Override
        public void onRequestData(ListDataProvider.RequestType requestType) {

        }

        @Override
        public void onRequestDataSucceed() {

        }

        @Override
        public ListViewItemViewHolderBase<?> createItemHolder() {
            return new InnerItemHolder();
        }

        @Override
        public ListViewItemDataWrapperBase<OTJson> createItemWrapper(
                int position, OTJson data) {
            return new InnerDataWrapper(position, data);
        }

        /**
         * Only Present and Leave kids get a dialog; any other status returns before the dialog is
         * shown.
         */
        void onCheckOut(final OTJson json) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            int attendance = json.getIntForKey("attendance");
            if (attendance == AppConstants.AttendanceStatus.Present.ordinal()) {
                builder.setTitle(R.string.arrival_title_checkout)
                        .setItems(R.array.check_in_action_leave_default, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Option 0 posts to the leave endpoint and marks the kid Leave;
                                // any other option just closes the dialog.
                                if (which == 0) {
                                    String url = "/classroom/kids/status/leave/";
                                    submitChanged(url, AppConstants.AttendanceStatus.Leave.ordinal(), json);
                                }
                                dialog.dismiss();
                            }
                        });
            } else if (attendance == AppConstants.AttendanceStatus.Leave.ordinal()) {
                builder.setTitle(R.string.arrival_title_checkout)
                        .setItems(R.array.check_in_action_leave, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Option 0 checks a kid who has left back in as Present.
                                if (which == 0) {
                                    String url = "/classroom/kids/status/checkin/";
                                    submitChanged(url, AppConstants.AttendanceStatus.Present.ordinal(), json);
                                }
                                dialog.dismiss();
                            }
                        });
            } else {
                return ;
            }

            builder.show();
        }

        /**
         * Offers actions by current status: Absent or Sick, Present, and Default each get their
         * own item list, and any other status, such as Leave, gets no dialog.
         */
        void onCheckIn(final OTJson json) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(R.string.arrival_title_checkin);

            // Final so the dialog listener can pick the cancel endpoint from it.
            final int attendance = json.getIntForKey("attendance");
            if (attendance == AppConstants.AttendanceStatus.Absent.ordinal() ||
                attendance == AppConstants.AttendanceStatus.Sick.ordinal()) {
                builder.setItems(R.array.check_in_action_vacate, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            String url = "/classroom/kids/status/checkin/";
                            submitChanged(url, AppConstants.AttendanceStatus.Present.ordinal(), json);
                        } else if (which == 1) {
                            String url = "/classroom/kids/status/absent/cancel/";
                            if (attendance == AppConstants.AttendanceStatus.Sick.ordinal()) {
                                url = "/classroom/kids/status/sick/cancel/";
                            }
                            submitChanged(url, AppConstants.AttendanceStatus.Default.ordinal(), json);
                        }
                        dialog.dismiss();
                    }
                });
            } else if (attendance == AppConstants.AttendanceStatus.Present.ordinal()) {
                builder.setItems(R.array.check_in_action_attend, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // For a present kid, option 0 resets to Default, 1 marks Absent and 2
                        // marks Sick.
                        if (which == 0) {
                            String url = "/classroom/kids/status/reset/";
                            submitChanged(url, AppConstants.AttendanceStatus.Default.ordinal(), json);
                        } else if (which == 1) {
                            String url = "/classroom/kids/status/absent/do/";
                            submitChanged(url, AppConstants.AttendanceStatus.Absent.ordinal(), json);
                        } else if (which == 2) {
                            String url = "/classroom/kids/status/sick/do/";
                            submitChanged(url, AppConstants.AttendanceStatus.Sick.ordinal(), json);
                        }
                        dialog.dismiss();
                    }
                });
            } else if (attendance == AppConstants.AttendanceStatus.Default.ordinal()) {
                builder.setItems(R.array.check_in_action_default, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // For a kid not yet marked, option 0 checks in, 1 marks Absent and 2 marks
                        // Sick.
                        if (which == 0) {
                            String url = "/classroom/kids/status/checkin/";
                            submitChanged(url, AppConstants.AttendanceStatus.Present.ordinal(), json);
                        } else if (which == 1) {
                            String url = "/classroom/kids/status/absent/do/";
                            submitChanged(url, AppConstants.AttendanceStatus.Absent.ordinal(), json);
                        } else if (which == 2) {
                            String url = "/classroom/kids/status/sick/do/";
                            submitChanged(url, AppConstants.AttendanceStatus.Sick.ordinal(), json);
                        }
                        dialog.dismiss();
                    }
                });
            } else {
                return ;
            }
            builder.show();
        }

        /**
         * Posts the new status for one kid, then reports the result with a toast and redraws the
         * header and grid in either case.
         */
        void submitChanged(final String url, final int value, final OTJson json) {
            showProgress(R.string.global_submit_progress);

            SimpleRequestHelper helper = new SimpleRequestHelper(new PrepareRequestHandler() {
                @Override
                public void prepareRequest(OTDataRequest request) {
                    request.url = url;
                    request.httpMethod = HttpMethod.Post;
                    // The status is sent as the number of the enum's ordinal, the same value
                    // written back locally on success.
                    request.requestParams.put("attendance", String.valueOf(value));
                    request.requestParams.put("kid_id", json.getStringForKey("kid_id"));
                    if (urlParam != null) {
                        request.requestParams.putAll((HashMap) urlParam.json);
                    }
                }
            }, new AfterRequestHandler() {
                @Override
                public void afterRequest(Boolean succeed, OTJson retRawData) {
                    if (succeed) {
                        showToast(R.string.global_submit_succeed);
                    } else {
                        showToast(R.string.global_submit_failed);
                    }

                    // the local status is updated only when the server stored it
                    if (succeed) {
                        // Writes the new status into the tapped kid's entry so the redraw can show
                        // it without a reload.
                        json.putForKey("attendance", String.valueOf(value));
                    }
                    // Runs on failure too, which redraws from the current data and dismisses the
                    // submit progress.
                    refresh();
                    dismissProgress();
                }
            });
            helper.query();
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Taps on positions beyond the manager's item count are ignored.
            if (position < viewManager.getCount()) {
                OTJson json = ((InnerDataWrapper) viewManager.getItem(position)).getRawData();
                // The current mode decides which dialog the tap opens.
                if (mState == ArrivalState.CheckIn) {
                    onCheckIn(json);
                } else if (mState == ArrivalState.CheckOut) {
                    onCheckOut(json);
                }
            }
        }

        /**
         * Wraps each kid's JSON as is; preProcess has no work to do.
         */
        private class InnerDataWrapper extends ListViewItemDataWrapperBase<OTJson> {
            public InnerDataWrapper(int position, OTJson data) {
                super(position, data);
            }
            @Override
            public void preProcess() {
            }
        }//end of InnerDataWrapper
        private class InnerItemHolder extends ListViewItemViewHolderBase<InnerDataWrapper> {
            @Override
            public View createView(LayoutInflater layoutInflater,
                                   InnerDataWrapper wrapper) {
                // Each cell gets a reference back to this fragment.
                listItemView = AttendanceItemView_.build(getContext());
                listItemView.attendanceFragment = AttendanceFragment.this;
                return listItemView;
            }

            /**
             * Set by createView and read by showHoldingItemWrapper, so a holder's view must be
             * created before it is bound.
             */
            AttendanceItemView listItemView;
            @Override
            public void showHoldingItemWrapper() {
                OTJson json = mHoldingItemWrapper.getRawData();
                listItemView.setUp(json);
            }
        }//end of InnerItemHolder
    }

    /**
     * Adds the arrival_absent menu only for views tagged "absent_menu", and adds nothing when
     * there is no context.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);


        if (getContext() == null) {
            return ;
        }
        MenuInflater inflater = getContext().getMenuInflater();

        if (v.getTag().equals("absent_menu")) {
            inflater.inflate(R.menu.arrival_absent, menu);
        }
    }

    /**
     * Handles only KidStatusData loads: it redraws the list and ends the pull-to-refresh state.
     */
    @Override
    public void requestSuccessForTask(OTDataTask task) {
        if (task.dataCategory.equals("KidStatusData")) {
            refresh();
            container.onLoadingDataComplete(false);
        }
    }

    @Override
    public void requestFailedForTask(OTDataTask task, Throwable aError) {
        if (task.dataCategory.equals("KidStatusData")) {
            OTError error = (OTError) aError;
            // the requested class information no longer exists
            if (error.getCode() == BizErrorCode.ErrorCodeInfoNotExist) {
                dismissProgress();
                container.onLoadingDataComplete(false);
                bottomContainer.setVisibility(View.INVISIBLE);
                headerView.setVisibility(View.INVISIBLE);
                AlertDialog.Builder notExistAlert = new AlertDialog.Builder(getActivity()).setMessage(R.string.global_info_not_exist);
                notExistAlert.setPositiveButton(R.string.global_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                }).show();
            } else {
                // Any other failure still redraws from whatever data KidStatusData holds and ends
                // the pull state.
                refresh();
                container.onLoadingDataComplete(false);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the list manager's observer when the fragment is destroyed.
        viewManager.clearObserver();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_attendance;
    }
}
