/*
 * Lets the user type feedback and post it to the server. After the views are bound, afterViews
 * wires a back button that asks for confirmation once text has been typed, and a submit button
 * whose enabled state follows the text field through setSubmitStatus. Submitting shows a progress
 * indicator and posts the content through a SimpleRequestHelper. OnAfterRequest then reports the
 * outcome, leaves the screen on success and dismisses the progress.
 */
package cn.lannetor.master.fragment.portal;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.lannetor.master.R;
import cn.lannetor.master.base.BaseFragment;

import com.drarador.base.OTFragmentActivity;
import com.drarador.base.OTJson;
import com.drarador.data.HttpMethod;
import com.drarador.data.OTDataRequest;
import com.drarador.request.AfterRequestHandler;
import com.drarador.request.PrepareRequestHandler;
import com.drarador.request.SimpleRequestHelper;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.TextChange;
import org.androidannotations.annotations.ViewById;

@EFragment
public class FeedbackFragment extends BaseFragment {

    @ViewById
    EditText contentText;

    @AfterViews
    void afterViews() {
        enableDefaultBackStackButton();
        setTitle(R.string.portal_feedback_title);
        // Back handling: with any text typed, a confirm dialog guards against losing it; with an
        // empty field the screen closes at once. In both paths the keyboard is hidden before the
        // fragment is popped.
        setBarButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (contentText.getText() != null && contentText.getText().length() > 0) {
                    new AlertDialog.Builder(getActivity()).setMessage(R.string.global_send_quit_alert).setPositiveButton(R.string.global_confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            hideKeyboardForCurrentFocus();
                            popTopFragment();
                        }
                    }).setNegativeButton(R.string.global_cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    }).show();
                }
                else {
                    hideKeyboardForCurrentFocus();
                    popTopFragment();
                }
            }
        }, R.drawable.nav_bar_button_back, NavigationBarButtonType.NavigationBarButtonTypeLeft, R.string.global_button_back);

        // Submit button on the right; setSubmitStatus enables or disables it.
        setBarButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSend();
            }
        }, 0, NavigationBarButtonType.NavigationBarButtonTypeRight, R.string.global_submit);
        // Called once by hand with null arguments so the submit button starts disabled for an
        // empty field; after this the @TextChange binding keeps it in step.
        setSubmitStatus(null, null);
    }

    /**
     * Checks the field again before sending, then starts the request. The content is held in a
     * final local so the anonymous prepare handler can read it when the request is built.
     */
    private void onSend() {
        final String content = contentText.getText().toString();
        if (content == null || content.length() == 0) {
            showToast(R.string.global_empty_content).setGravity(Gravity.CENTER, 0, 0);
        }
        else {
            showProgress(R.string.global_submit_progress);
            // The prepare handler fills in the url, the method and the single content parameter;
            // OnAfterRequest dismisses the progress shown just above.
            new SimpleRequestHelper(new PrepareRequestHandler() {
                @Override
                public void prepareRequest(OTDataRequest request) {
                    request.url = "/feedback/add/";
                    request.httpMethod = HttpMethod.Post;
                    request.requestParams.put("content", content);
                }
            }, new OnAfterRequest()).query();

        }

    }

    /**
     * Runs on every edit of contentText. The passed view and text are ignored and the field is
     * read directly, so typing "a" enables submit and deleting back to empty disables it.
     */
    @TextChange(R.id.contentText)
    void setSubmitStatus(TextView tv, CharSequence text) {
        if (contentText.getText() != null && contentText.getText().length() > 0) {
            setBarButtonEnable(NavigationBarButtonType.NavigationBarButtonTypeRight, true);
        }
        else {
            setBarButtonEnable(NavigationBarButtonType.NavigationBarButtonTypeRight, false);
        }
    }

    @Override
    public void onDestroy() {
        hideKeyboardForCurrentFocus();
        super.onDestroy();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_feedback;
    }

    /**
     * Handles the response for onSend. On success it shows a toast and pops with a communication
     * packet; on failure it only shows a toast and keeps the typed text. The progress is dismissed
     * in both cases.
     */
    class OnAfterRequest implements AfterRequestHandler {

        @Override
        public void afterRequest(Boolean succeed, OTJson retRawData) {
            if (succeed == true) {
                showToast(R.string.global_submit_succeed);
                popTopFragment(OTFragmentActivity.CommunicationPacket.createProtocol(null, null, 0, null, 600, false));
            }
            else {
                showToast(R.string.global_submit_failed);
            }
            dismissProgress();
        }

    }

}
