/*
 * Drives sign-in and the home screen through the Initializer callbacks. onCreate starts
 * Initializer with this activity as its listener. A missing login swaps in the login layout, and a
 * successful login starts Initializer again. Activation builds the home once and refreshes the
 * class title on every call. Choosing a class from the header list stores it, activates it and
 * refreshes the title through the same path. Logout clears user data and replaces this activity
 * with a fresh one, which runs the whole start sequence again.
 */
package cn.lannetor.master.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.lannetor.master.R;
import cn.lannetor.master.base.BaseActivity;
import cn.lannetor.master.biz.ShareMan;
import cn.lannetor.master.common.GlobalVars;
import cn.lannetor.master.common.Initializer;
import cn.lannetor.master.datamodel.AuthenticData;
import cn.lannetor.master.datamodel.NotifyData;
import cn.lannetor.master.datamodel.UserData;
import cn.lannetor.master.fragment.BaokuFragment;
import cn.lannetor.master.fragment.AttendanceFragment_;
import cn.lannetor.master.fragment.KidHomeworkFragment_;
import cn.lannetor.master.fragment.ChatIndexFragment_;
import cn.lannetor.master.fragment.GalleryFragment_;
import cn.lannetor.master.fragment.ClassManagerFragment_;
import cn.lannetor.master.fragment.LoginFragment;
import cn.lannetor.master.fragment.PortalFragment_;
import cn.lannetor.master.fragment.PushNoticeFragment_;
import cn.lannetor.master.fragment.NoticeFragment_;
import cn.lannetor.master.fragment.UserGuideFragment_;
import cn.lannetor.master.fragment.portal.UserProfileFragment_;
import cn.lannetor.master.home.ClassItemView_;
import cn.lannetor.master.home.HomeMoreMenu;
import cn.lannetor.master.home.HomeMoreMenuItem;
import cn.lannetor.master.home.HomeMoreMenuItem_;
import cn.lannetor.master.widget.ActionListView;
import cn.lannetor.master.widget.UnreadNumView;
import cn.tormero.android.portable.util.KPreference;

import com.drarador.base.OTJson;

/**
 * The start and the home: signs in through Initializer, shows the login page when there is no valid
 * token, and the home with the current class once activation succeeds.
 */
public class MainActivity extends BaseActivity implements Initializer.IInitializer, LoginFragment.ILogin,
        HomeMoreMenu.IHomeMore, ActionListView.IActionList, View.OnClickListener, NotifyData.NotifyDataChangeHandler {

    /**
     * Static handle to the live activity, set in onCreate. onDestroy clears it only if it still
     * points here. logout finishes this instance and starts a new one, and the new onCreate can
     * run before the old onDestroy, so an unconditional clear could null out the new instance.
     */
    public static MainActivity INSTANCE;

    private boolean homeShown = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        INSTANCE = this;
        ShareMan.getInstance().init(this);
        // The listener is set before start() so that every outcome reaches the IInitializer
        // methods of this activity.
        Initializer.getInstance().init(this).setInitListener(this).start();
    }

    @Override
    protected void onDestroy() {
        if (INSTANCE == this) {
            INSTANCE = null;
        }
        // Removes the registration made when the home was built, so the singleton stops calling
        // onNotifyDataChange. That method looks up views on this activity.
        NotifyData.getInstance().unregisterHandler(this);
        super.onDestroy();
    }

    @Override
    public void onAuthFailed() {
        // The LoginFragment lives inside the login layout, so it can only be found after
        // setContentView. It gets this activity as its callback so that onLoginSucceed is reached.
        setContentView(R.layout.activity_login);
        ((LoginFragment) getFragmentManager().findFragmentById(R.id.loginFragment)).setILogin(this);
    }

    @Override
    public void onLoginSucceed() {
        // Runs the same start sequence again, so the result comes back through onActivateSucceed
        // or onActivateFailed as on first launch.
        Initializer.getInstance().start();
    }

    @Override
    public void onActivateFailed(boolean reqSucceed) {
        // Without a request answer yet the cached data was empty; the answer comes back here again.
        if (reqSucceed) {
            showToast(R.string.no_class_to_admin);
        }
    }

    /**
     * Called from the cached data and again from the activation answer.
     */
    @Override
    public void onActivateSucceed() {
        // The home layout, listeners, menu items and notify registration are set up on the first
        // call only. Repeat calls, including the one from selectRow, would otherwise rebuild the
        // layout, add the menu items twice and register twice. The header title below is refreshed
        // on every call.
        if (!homeShown) {
            homeShown = true;
            setContentView(R.layout.activity_main);
            // Each of these ten views shares this activity as click listener, and onClick
            // dispatches on the view id.
            for (int id : new int[] { R.id.headerMiddle, R.id.home_sidebar, R.id.noticeView, R.id.albumView,
                    R.id.homeworkView, R.id.arrivalView, R.id.classManagerView, R.id.chatButton, R.id.trainView,
                    R.id.settingView }) {
                findViewById(id).setOnClickListener(this);
            }
            HomeMoreMenu moreMenu = (HomeMoreMenu) findViewById(R.id.homeMoreMenu);
            moreMenu.iHomeMore = this;
            // moreMenuOpen tells the items apart by their icon resource, so each item needs its
            // own icon.
            moreMenu.addItem(HomeMoreMenuItem_.build(this).setUp(R.drawable.home_icon_contact, R.string.profile_title));
            moreMenu.addItem(HomeMoreMenuItem_.build(this).setUp(R.drawable.home_push_new, R.string.push_notice));
            // Registration waits until the home layout exists, because onNotifyDataChange looks up
            // homeNoticeUnreadView in it.
            NotifyData.getInstance().registerHandler(this);
            // The guide is pushed whenever the "user_guide" preference is not true. Because the
            // default is false, it appears when the flag was never stored.
            if (!KPreference.getPreferences(this).getBoolean("user_guide", false)) {
                pushFragmentToPushStack(UserGuideFragment_.class, null, false);
            }
        }
        ((TextView) findViewById(R.id.headerMiddle)).setText(GlobalVars.getInstance().getCurrentClass()
                .getStringForKey("name"));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.headerMiddle:
                // Lists the user's classes. This activity is both the row factory
                // (instantiateCell) and the selection handler (selectRow).
                ActionListView.show(R.string.home_class_list_title, UserData.getClassList(), this, this);
                break;
            case R.id.home_sidebar:
                ((HomeMoreMenu) findViewById(R.id.homeMoreMenu)).toggle();
                break;
            case R.id.trainView:
                pushFragmentToPushStack(BaokuFragment.class, null, true);
                break;
            case R.id.arrivalView:
                pushFragmentToPushStack(AttendanceFragment_.class, null, true);
                break;
            case R.id.settingView:
                pushFragmentToPushStack(PortalFragment_.class, null, true);
                break;
            case R.id.homeworkView:
                pushFragmentToPushStack(KidHomeworkFragment_.class, null, true);
                break;
            case R.id.chatButton:
                pushFragmentToPushStack(ChatIndexFragment_.class, null, true);
                break;
            case R.id.albumView:
                pushFragmentToPushStack(GalleryFragment_.class, null, true);
                break;
            case R.id.classManagerView:
                pushFragmentToPushStack(ClassManagerFragment_.class, null, true);
                break;
            case R.id.noticeView:
                pushFragmentToPushStack(NoticeFragment_.class, null, true);
                break;
        }
    }

    /**
     * The home badges from the server's notify_detail.
     */
    @Override
    public void onNotifyDataChange(OTJson data) {
        ((UnreadNumView) findViewById(R.id.homeNoticeUnreadView)).setUp(data.getIntForKey("notice"), 0);
    }

    @Override
    public void moreMenuOpen(HomeMoreMenuItem item) {
        if (item.getIconResId() == R.drawable.home_icon_contact) {
            // The profile page receives the user detail as its data. The push-notice page gets
            // none.
            pushFragmentToPushStack(UserProfileFragment_.class, UserData.getUserDetail(), true);
        } else if (item.getIconResId() == R.drawable.home_push_new) {
            pushFragmentToPushStack(PushNoticeFragment_.class, null, true);
        }
    }

    @Override
    public ActionListView.IActionCell instantiateCell() {
        return ClassItemView_.build(this);
    }

    @Override
    public void selectRow(AlertDialog dialog, OTJson json, int index, ActionListView.IActionCell cell) {
        // Order matters here. The class_id is saved synchronously with commit, then made current
        // and activated, and the dialog is closed. Finally onActivateSucceed runs, and since the
        // home already exists it only rewrites the header with the new class name.
        KPreference.getEditor(this).putString("user_class_id", json.getStringForKey("class_id")).commit();
        GlobalVars.getInstance().setCurrentClass(json);
        UserData.activate();
        dialog.dismiss();
        onActivateSucceed();
    }

    public void logout() {
        // Clears server session, local auth data, user data and token before restarting. The new
        // instance then starts from an empty state rather than from the old user's cache.
        UserData.logout();
        AuthenticData.clear();
        UserData.clear();
        GlobalVars.getInstance().setToken(null);
        finish();
        startActivity(new Intent(this, MainActivity.class));
    }

    public void showLogout(int msgRes) {
        // The dialog cannot be cancelled and has only a confirm button, so the only way out of it
        // is logout().
        new AlertDialog.Builder(this).setTitle(R.string.access_token_expired_title).setMessage(msgRes)
                .setCancelable(false)
                .setPositiveButton(R.string.global_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        logout();
                    }
                }).show();
    }
}
