/*
 * Hosts a LoginView and relays its success to an optional ILogin listener. initialize gives the
 * view a reference back to this fragment so the view can call loginSucceed, which forwards only
 * while a listener is set. Touches on the screen hide the soft keyboard and are consumed.
 */
package cn.lannetor.master.fragment;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import cn.lannetor.master.R;
import cn.lannetor.master.base.BaseFragment;
import cn.lannetor.master.login.LoginView;

import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

@EFragment
public class LoginFragment extends BaseFragment {
    public static interface ILogin {
        void onLoginSucceed();
    }

    private ILogin iLogin;

    @ViewById LoginView loginView;

    public void setILogin(ILogin iLogin) {
        this.iLogin = iLogin;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_login;
    }

    @Override
    protected void initialize(ViewGroup viewGroup) {
        loginView.loginFragment = this;
    }

    @Override
    public void onDestroy() {
        // Clearing the listener on destroy makes any later loginSucceed call a no-op.
        iLogin = null;
        super.onDestroy();
    }

    public void loginSucceed() {
        if (iLogin != null) {
            iLogin.onLoginSucceed();
        }
    }

    @Override
    protected boolean hasCustomNavigation() {
        return true;
    }

    @Override
    protected View.OnTouchListener getCustomTouchListener() {
        return new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideKeyboardForCurrentFocus();
                return true;
            }
        };
    }
}
