/*
 * Shows the settings portal: the user's avatar, a fixed list of rows (feedback, help, version,
 * about), a password entry and logout. The avatar is also an upload entry: a tap offers camera or
 * gallery, the picked path goes through a confirm dialog, then to ImagePrepare, and finally to a
 * POST request built in onPrepareSucceed. The fragment registers as an observer of UserData tasks,
 * so the avatar is reloaded from the cached user detail whenever such a task finishes. After a
 * successful upload, avatarUploaded makes onLeave hand the previous screen a packet with code 600.
 */
package cn.lannetor.master.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.lannetor.master.R;
import cn.lannetor.master.activity.MainActivity;
import cn.lannetor.master.base.BaseActivity;
import cn.lannetor.master.base.BaseFragment;
import cn.lannetor.master.biz.ImagePrepare;
import cn.lannetor.master.biz.UpgradeMan;
import cn.lannetor.master.common.KHelper;
import cn.lannetor.master.datamodel.ConfigData;
import cn.lannetor.master.datamodel.UserData;
import cn.lannetor.master.fragment.portal.FeedbackFragment_;
import cn.lannetor.master.fragment.portal.PasswordFragment_;
import cn.lannetor.master.portal.PortalItemView;
import cn.lannetor.master.portal.PortalItemView_;
import cn.tormero.android.portable.biz.Configure;
import cn.tormero.android.portable.image.PickImageOnSuccessListener;
import cn.tormero.android.portable.image.SystemCameraHelper;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.drarador.base.OTFragmentActivity;
import com.drarador.base.OTJson;
import com.drarador.data.HttpMethod;
import com.drarador.data.OTDataRequest;
import com.drarador.data.OTDataTask;
import com.drarador.data.OTRequestManager;
import com.drarador.request.AfterRequestHandler;
import com.drarador.request.PrepareRequestHandler;
import com.drarador.request.SimpleRequestHelper;
import com.drarador.utils.OTLog;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

@EFragment
public class PortalFragment extends BaseFragment implements PickImageOnSuccessListener, ImagePrepare.IImageUpload{

    /**
     * Version row, kept in a field so its right-hand text can be switched between the new-version
     * marker and hidden.
     */
    PortalItemView versionView;
    /**
     * Set only in the success branch of the upload request; onLeave reads it when the fragment is
     * left.
     */
    boolean avatarUploaded;

    @ViewById
    LinearLayout bottomContainer;

    @ViewById
    ImageView setting_account_icon;


    @Override
    protected int getLayoutId() {
        return R.layout.fragment_portal;
    }

    @Override
    protected void initialize(ViewGroup mainView){


        setTitle(R.string.tab_bar_item_setting);
        enableDefaultBackStackButton();

        // The category string must match the one checked in requestSuccessForTask and
        // requestFailedForTask, or the avatar is never refreshed.
        OTRequestManager.getInstance().registerRequestObserver(this, "UserData");


        OTJson json = UserData.getUserDetail();
        // An empty user detail leaves the icon as the layout shows it; otherwise a fixed query
        // suffix is appended to logo_url before loading.
        if(json.count() > 0) {
            String logoUrl = json.getStringForKey("logo_url");
            logoUrl = logoUrl + "?imageView/1/w/80/h/80/q/85";
            ImageLoader.getInstance().displayImage(logoUrl, setting_account_icon, Configure.displayOptionUser);
        }

        //意见反馈 & 帮助  & 版本 & 关于我们
        bottomContainer.removeAllViews();

        // Rows are added in order feedback, help, version, about; each is built the same way and
        // forwards its click to a private handler.
        PortalItemView btnFeedback = PortalItemView_.build(getContext());
        btnFeedback.getBottomLine().setVisibility(View.VISIBLE);
        btnFeedback.setUp(getString(R.string.portal_feedback_title), "");
        btnFeedback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onFeedback();
            }
        });
        bottomContainer.addView(btnFeedback);

        PortalItemView helpView = PortalItemView_.build(getContext());
        helpView.getBottomLine().setVisibility(View.VISIBLE);
        helpView.setUp(getString(R.string.portal_help_title), "");
        helpView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onHelp();
            }
        });
        bottomContainer.addView(helpView);

        versionView = PortalItemView_.build(getContext());
        versionView.getBottomLine().setVisibility(View.VISIBLE);
        // The title string is formatted with the app version, and a fixed build suffix is
        // appended.
        String currentVersion = getString(R.string.portal_version_title,KHelper.getVersion(getContext())) + " b141219";
        versionView.setUp(currentVersion, "");
        versionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onVersion();
            }
        });
        bottomContainer.addView(versionView);

        // When ConfigData reports a new version, the right-hand text shows a red marker; otherwise
        // it is INVISIBLE, so it still keeps its space in the row.
        if(ConfigData.isNewVersion(getActivity())) {
            versionView.getRightText().setText(R.string.portal_version_new);
            versionView.getRightText().setTextColor(getResources().getColor(R.color.red));
            versionView.getRightText().setVisibility(View.VISIBLE);
        }else{
            versionView.getRightText().setVisibility(View.INVISIBLE);
        }

        PortalItemView btnAbout = PortalItemView_.build(getContext());
        btnAbout.getBottomLine().setVisibility(View.VISIBLE);
        btnAbout.setUp(getString(R.string.portal_about_title), "");
        btnAbout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAbout();
            }
        });
        bottomContainer.addView(btnAbout);



    }



    @Override
    public void onBack(OTFragmentActivity.CommunicationPacket packet){

        if (packet != null && packet.code == 600) {
        }
    }

    /**
     * Same avatar loading as in initialize, run again against the current cached user detail.
     */
    void reload(){
        OTJson json = UserData.getUserDetail();
        if(json.count() > 0) {
            String logoUrl = json.getStringForKey("logo_url");
            logoUrl = logoUrl + "?imageView/1/w/80/h/80/q/85";
            ImageLoader.getInstance().displayImage(logoUrl, setting_account_icon, Configure.displayOptionUser);
        }

    }


    @Override
    public void requestSuccessForTask(OTDataTask task){
        // Success and failure both reload, so the icon follows the cached user detail after any
        // finished UserData task.
        if (task.dataCategory.equals("UserData")) {
            reload();
        }
    }

    @Override
    public void requestFailedForTask(OTDataTask task, Throwable e){
        if (task.dataCategory.equals("UserData")) {
            reload();
        }
    }

    private void onFeedback() {
        this.presentFragmentToPushStack(FeedbackFragment_.class, null);
    }

    private void onHelp() {
        WebViewFragment.show(getContext(), ConfigData.getHelpUrl(), getString(R.string.portal_help_title));
    }

    /**
     * Leaves the upgrade check and its dialog to UpgradeMan.
     */
    private void onVersion() {
        UpgradeMan.getInstance().showUpgrade(getContext());
    }

    private void onAbout() {
        WebViewFragment.show(getContext(), ConfigData.getAboutUrl(), getString(R.string.portal_about_title));
    }





    /**
     * Events
     */

    @Click
    void setting_account_container() {

        // The host must be a BaseActivity; the camera helper and the picker push both use it.
        final BaseActivity context = (BaseActivity)getContext();

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.home_upload_head_image)
                .setItems(R.array.image_picker_option_list_empty, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Option 0 starts the camera with this fragment as the success listener.
                        // Option 1 pushes the image picker, limited to one picture, with the
                        // listener passed in the argument map. Any other index only closes the
                        // dialog.
                        if(0 == which) {
                            SystemCameraHelper.getInstance().setPickImageOnSuccessListener(PortalFragment.this);
                            SystemCameraHelper.getInstance().getImageFromCamera(context);
                        }
                        else if(1 == which) {
                            HashMap<String, Object> data = new HashMap<String, Object>();
                            data.put("listener", PortalFragment.this);
                            data.put("pic_num", new Integer(1));
                            context.presentFragmentToPushStack(ImagePickerFragment_.class, data);
                        }
                        dialog.dismiss();
                    }
                });
        builder.show();


    }


    @Click
    void setting_password_container() {
        // change account password view
        this.pushFragmentToPushStack(PasswordFragment_.class, null, false);
    }


    @Click
    void buttonLogout() {

        // Logout runs only after the user confirms, and it casts the host activity to
        // MainActivity.
        new AlertDialog.Builder(this.getActivity())
                .setMessage(R.string.setting_logout_alert)
                .setPositiveButton(R.string.global_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                        ((MainActivity)getActivity()).logout();
                    }
                })
                .setNegativeButton(R.string.global_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                })
                .show();
    }


    @Override
    public void onPickerSucceed(final List<String> imageUrls, int fromWhere) {

        // An empty result does nothing; otherwise the user must confirm before any upload starts.
        if (imageUrls.size() != 0) {

            new AlertDialog.Builder(PortalFragment.this.getActivity())
                    .setMessage(R.string.global_send_confirm)
                    .setPositiveButton(R.string.global_confirm, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int id) {

                            List<String> urls = new ArrayList<String>();
                            for (String url : imageUrls) {
                                if (url != null) {
                                    urls.add("file://" + url);
                                }
                            }

                            new ImagePrepare().prepare(PortalFragment.this, urls);

                        }
                    })
                    .setNegativeButton(R.string.global_cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    })
                    .show();
        }
    }


    @Override
    public OTFragmentActivity.CommunicationPacket onLeave(){

        // Gives a packet with code 600 after a successful upload; otherwise null, so nothing is
        // passed back.
        return avatarUploaded == true ? OTFragmentActivity.CommunicationPacket.createProtocol(null, null, 0, null, 600, false) : null;
    }


    @Override
    public void onPrepareSucceed(final List<InputStream> inputStreams) {
        this.showProgress(R.string.global_submit_progress);

        // The upload gets a 60000 timeout. afterRequest sets it back to 10000 in every branch, so
        // the two calls must stay paired.
        OTRequestManager.getInstance().setRequestTimeOut(60000);

        new SimpleRequestHelper(new PrepareRequestHandler() {
            @Override
            public void prepareRequest(OTDataRequest request) {

                request.url = "/user/update/";
                request.httpMethod = HttpMethod.Post;

                // Only the first prepared stream is sent, under the field name file.
                if (inputStreams != null){
                    request.imageParams.put("file",inputStreams.get(0));
                }

                OTLog.i(this, "" + request.requestParams);
            }
        }, new AfterRequestHandler() {
            @Override
            public void afterRequest(Boolean succeed, OTJson retRawData) {

                // Success marks the upload and calls UserData.activate. A failure with a response
                // shows data.msg when present, else a generic message. A failure with no response
                // shows the generic message.
                if(succeed) {
                    avatarUploaded = true;
                    PortalFragment.this.showToast(R.string.global_submit_succeed);
                    UserData.activate();
                } else if(retRawData != null) {
                    String msg = retRawData.getJsonForKey("data").getStringForKey("msg");
                    if (msg != null) {
                        PortalFragment.this.showToast(msg);
                    } else {
                        PortalFragment.this.showToast(R.string.global_submit_failed);
                    }
                } else {
                    PortalFragment.this.showToast(R.string.global_submit_failed);
                }

                OTRequestManager.getInstance().setRequestTimeOut(10000);
                PortalFragment.this.dismissProgress();
            }
        }).query();

    }

    @Override
    public void onPrepareFailed() {
        // No request is sent and no progress dialog is open, so a toast is the only feedback.
        this.showToast(R.string.global_submit_failed);
    }
}
