/*
 * Collects the old password, a new one and its confirmation, checks them locally, and posts the
 * change to the server. afterViews adds a submit button that calls onSend. onSend stops with a
 * toast at the first failed check; otherwise it shows progress and sends the request. On failure
 * the response handler shows the server's message when one is present.
 */
package cn.lannetor.master.fragment.portal;

import android.view.View;

import cn.lannetor.master.R;
import cn.lannetor.master.base.BaseFragment;
import cn.lannetor.master.widget.EditTextItemView;

import com.drarador.base.OTFragmentActivity;
import com.drarador.base.OTJson;
import com.drarador.data.HttpMethod;
import com.drarador.data.OTDataRequest;
import com.drarador.request.AfterRequestHandler;
import com.drarador.request.PrepareRequestHandler;
import com.drarador.request.SimpleRequestHelper;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

@EFragment
public class PasswordFragment extends BaseFragment {
    @ViewById
    EditTextItemView oldPasswordItemView, newPasswordItemView, confirmPasswordItemView;

    @AfterViews
    void afterViews() {
        setTitle(R.string.password_change_title);
        enableDefaultBackStackButton();
        setBarButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSend();
            }
        }, 0, NavigationBarButtonType.NavigationBarButtonTypeRight, R.string.global_submit);
    }

    /**
     * Checks run in order: empty old password, new password shorter than 6 characters, then
     * confirmation mismatch. For example, old "x" and new "abc12" fail the length check before the
     * confirmation is compared.
     */
    private void onSend() {
        final String oldPassword = oldPasswordItemView.getEditText();
        if (oldPassword.length() == 0) {
            showToast(R.string.password_old_empty);
        }
        else {
            final String newPassword = newPasswordItemView.getEditText();
            String confirmPassword = confirmPasswordItemView.getEditText();
            if (newPassword.length() < 6) {
                showToast(R.string.password_length_less);
            }
            else if (newPassword.equals(confirmPassword) == false) {
                showToast(R.string.password_confirm_error);
            }
            else {
                showProgress(R.string.global_submit_progress);
                // Only the old and new passwords go into the request; the confirmation is used
                // solely for the local check.
                new SimpleRequestHelper(new PrepareRequestHandler() {
                    @Override
                    public void prepareRequest(OTDataRequest request) {
                        request.url = "/passport/password/change/";
                        request.httpMethod = HttpMethod.Post;
                        request.requestParams.put("old_password", oldPassword);
                        request.requestParams.put("new_password", newPassword);
                    }
                }, new AfterRequestHandler() {
                    @Override
                    public void afterRequest(Boolean succeed, OTJson retRawData) {
                        if (succeed == true) {
                            showToast(R.string.global_submit_succeed);
                            popTopFragment(OTFragmentActivity.CommunicationPacket.createProtocol(null, null, 0, null, 600, false));
                        }
                        else {
                            // On failure the server's data.msg text is preferred; with no response
                            // body or no msg, the generic failure string is shown.
                            if (retRawData != null) {
                                String msg = retRawData.getJsonForKey("data").getStringForKey("msg");
                                if (msg != null) {
                                    showToast(msg);
                                }
                                else {
                                    showToast(R.string.global_submit_failed);
                                }
                            }
                            else {
                                showToast(R.string.global_submit_failed);
                            }
                        }
                        // Reached after both branches, so the progress shown before the request is
                        // closed whatever the outcome.
                        dismissProgress();
                    }
                }).query();
            }
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_password;
    }

    /**
     * Hides the keyboard when the fragment is destroyed, after the base class has run its own
     * onDestroy.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        hideKeyboardForCurrentFocus();
    }
}
