/*
 * Login form view that restores a remembered user name, checks and submits credentials as a
 * request task, and reports the outcome through the host LoginFragment. It registers with the
 * shared request manager in afterViews and stays registered until clear() is called. Submitting
 * queues an authentication task and shows progress, which the matching success or failure callback
 * dismisses. The forgot-password page opens in a WebViewFragment, with this view handling that
 * page's URLs.
 */
package cn.lannetor.master.login;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.lannetor.master.R;
import cn.lannetor.master.common.AppConstants;
import cn.lannetor.master.common.BizErrorCode;
import cn.lannetor.master.datamodel.ConfigData;
import cn.lannetor.master.fragment.LoginFragment;
import cn.lannetor.master.fragment.WebViewFragment;
import cn.tormero.android.portable.biz.DataIDType;
import cn.tormero.android.portable.util.KPreference;

import com.drarador.base.OTError;
import com.drarador.data.OTDataTask;
import com.drarador.data.OTRequestManager;
import com.drarador.data.OTRequestObserver;
import com.drarador.utils.OTLog;
import com.drarador.utils.Utils;

import java.util.HashMap;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

@EViewGroup(R.layout.view_login)
public class LoginView extends RelativeLayout implements OTRequestObserver, WebViewFragment.IWebView, CompoundButton.OnCheckedChangeListener{
	
	/**
	 * Host fragment. Every click handler and request callback uses it without a null check, so it
	 * has to be set before the view is used.
	 */
	public LoginFragment loginFragment;
	@ViewById
	EditText accountText;
	@ViewById
	EditText passwordText;
	@ViewById
	CheckBox userRemember;
	@ViewById
	TextView rememberText;

	public LoginView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@AfterViews
	void afterViews() {
		// Registers under the same category name that performLogin gives its task, but the
		// callbacks below still filter on both category and data id.
		OTRequestManager.getInstance().registerRequestObserver(this, CategoryName);
		SharedPreferences shared = KPreference.getPreferences(getContext());
		if (shared.getBoolean("user_name_remember", false)) {
			userRemember.setChecked(true);
			rememberText.setTextColor(getResources().getColor(R.color.global_color_black));
		} else {
			userRemember.setChecked(false);
		}
		// The user name is written on every submit, but it is only restored while the remember
		// flag is true.
		if (shared.getBoolean("user_name_remember", false)) {
			accountText.setText(shared.getString("user_name", ""));
		}
		// The listener is attached after the initial setChecked, so restoring the saved state does
		// not fire onCheckedChanged; the label color is set directly above instead.
		userRemember.setOnCheckedChangeListener(this);
	}
	
	@Click
	void passwordForget() {
		String url = ConfigData.getForgotUrl();
		// A null or empty configured URL falls back to the built-in page address.
		if (url == null || url.length() == 0) {
			url = "http://m.school-portal.example/page/forgotpassword/";
		}
		// Passing this view as the IWebView sends the page's navigations through
		// shouldOverrideUrl.
		WebViewFragment.show(loginFragment.getContext(), url, this, getResources().getString(R.string.login_password_forgot_title), 200);
	}
	
	@Click
	void rememberText() {
		if (userRemember.isChecked()) {
			userRemember.setChecked(false);
			rememberText.setTextColor(getResources().getColor(R.color.global_color_gray));
		} else {
			userRemember.setChecked(true);
			rememberText.setTextColor(getResources().getColor(R.color.global_color_black));
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (isChecked) {
			rememberText.setTextColor(getResources().getColor(R.color.global_color_black));
		} else {
			rememberText.setTextColor(getResources().getColor(R.color.global_color_gray));
		}
	}
	
	@Click
	void loginSubmit() {
		String username = accountText.getText().toString();
		String password = passwordText.getText().toString();
		if (username == null || username.length() == 0) {
			loginFragment.showToast(R.string.login_username_empty);
			return;
		}
		if (password == null || password.length() == 0) {
			loginFragment.showToast(R.string.login_password_empty);
			return;
		}
		// The remember flag and user name are committed synchronously before the login request is
		// queued. The password is not written to preferences here.
		SharedPreferences.Editor editor = KPreference.getEditor(getContext());
		if (userRemember.isChecked()) {
			editor.putBoolean("user_name_remember", true);
		} else {
			editor.putBoolean("user_name_remember", false);
		}
		editor.putString("user_name", username);
		editor.commit();
		performLogin(username, password);
	}
	
	public void clear() {
		OTRequestManager.getInstance().unregisterRequestObserver(this);
	}
	
	static final String CategoryName = "AuthenticData";
	private void performLogin(String username, String password) {
		// The success and failure callbacks match on the AuthenticAccessToken data id. The type
		// arg is the ordinal of the Teacher user type, sent as a decimal string.
		OTDataTask task = OTDataTask.createTask(CategoryName, 0, DataIDType.AuthenticAccessToken.getValue());
		task.args.put("username", username);
		task.args.put("password", password);
		task.args.put("type", String.valueOf(AppConstants.UserType.Teacher.ordinal()));
		OTRequestManager.getInstance().addTask(task);
		// Progress is shown after the task is queued and is dismissed only by the matching success
		// or failure callback.
		loginFragment.showProgress(R.string.login_progress_title);
	}

	@Override
	public void taskAddedToRequestManager(OTDataTask task) {
		
	}

	@Override
	public void requestDataModifyForTask(OTDataTask task) {
		
	}
	
	@Override
	public void requestSuccessForTask(OTDataTask task) {
		if (task.dataCategory.equals(CategoryName) && 
				task.dataId == DataIDType.AuthenticAccessToken.getValue()) {
			loginFragment.dismissProgress();
			loginFragment.loginSucceed();
		}
	}
	
	@Override
	public void requestFailedForTask(OTDataTask task, Throwable error) {
		OTError err = (OTError)error;
		if (task.dataCategory.equals(CategoryName) && 
				task.dataId == DataIDType.AuthenticAccessToken.getValue()) {
			loginFragment.dismissProgress();
			// A failed login is a wrong user name or password; any other failure says to try again.
			if (err.getCode() == BizErrorCode.ErrorCodeLoginFail) {
				loginFragment.showToast(getContext().getResources().getString(R.string.login_error_message));
			} else {
				loginFragment.showToast(getContext().getResources().getString(R.string.global_network_failed));
			}
		}
	}

	@Override
	public boolean shouldOverrideUrl(WebViewFragment webViewFragment, WebView view,
			String url) {
		OTLog.i("url", url);
		// Only URLs with this prefix are examined. A query of t=password together with succeed=1
		// counts as a completed change, and returning true keeps the WebView from loading that
		// URL. Any other URL returns false and loads normally.
		if (url.startsWith("cn.dajiahui.masterclient://")) {
			HashMap<String, String> map = Utils.parseQuery(url);
			if (map != null && "password".equals(map.get("t")) &&
					"1".equals(map.get("succeed"))) {
				webViewFragment.showToast(R.string.login_password_change_succeed);
				webViewFragment.popTopFragment();
				return true;
			}
		}
		return false;
	}

}
