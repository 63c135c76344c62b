/*
 * Shows the new-version dialog, downloads the APK in a Groundy background task, tracks progress in
 * a progress dialog and starts the installer on success. showUpgrade reads version data from
 * ConfigData and calls startUpgrade from its positive button. startUpgrade queues DownloadTask
 * with the URL and stores the activity and the dialog. The annotated onSuccess, onFailure,
 * onCancel and onProgress callbacks all use that stored activity and dialog, and each startUpgrade
 * call overwrites them.
 */
package cn.lannetor.master.biz;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;

import cn.lannetor.master.R;
import cn.lannetor.master.base.MasterApplication;
import cn.lannetor.master.datamodel.ConfigData;

import com.drarador.base.OTFragmentActivity;
import com.drarador.utils.FileUtil;
import com.telly.groundy.Groundy;
import com.telly.groundy.GroundyManager;
import com.telly.groundy.GroundyTask;
import com.telly.groundy.TaskResult;
import com.telly.groundy.annotations.OnCancel;
import com.telly.groundy.annotations.OnFailure;
import com.telly.groundy.annotations.OnProgress;
import com.telly.groundy.annotations.OnSuccess;
import com.telly.groundy.annotations.Param;
import com.telly.groundy.util.DownloadUtils;

import java.io.File;
import java.io.IOException;

public class UpgradeMan implements DialogInterface.OnCancelListener, DialogInterface.OnDismissListener {
    /**
     * The group id given to every queued download, so that onCancel can cancel them together.
     */
    public static final int groundyGroupID = 100;
    private OTFragmentActivity context;

    private ProgressDialog progressDialog;

    /**
     * Set while the version dialog is up, so showUpgrade does not open a second one; it is reset
     * in the ignore button, onDismiss and clear.
     */
    private boolean isVersionAlertShown = false;

    @Override
    public void onCancel(DialogInterface dialog) {
        // Cancels all tasks in the group; the task's cancelled override then makes
        // shouldCancelDownload tell the downloader to stop.
        GroundyManager.cancelTasksByGroup(context, groundyGroupID, null);
    }

    private UpgradeMan() {

    }

    private static class SingletonHolder {
        public static final UpgradeMan INSTANCE = new UpgradeMan();
    }

    public static UpgradeMan getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public void startUpgrade(OTFragmentActivity context, String apkUrl) {
        this.context = context;
        // The URL goes in as the "url" argument; DownloadTask reads it and hands it back to
        // onSuccess so the saved file can be found.
        Groundy.create(DownloadTask.class).callback(this)
                .arg("url", apkUrl)
                .group(groundyGroupID)
                .queueUsing(this.context);

        progressDialog = new ProgressDialog(context);
        progressDialog.setTitle(R.string.upgrade_progress);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setCancelable(false);
        progressDialog.show();
        progressDialog.setOnCancelListener(this);
    }

    @OnSuccess(DownloadTask.class)
    public void onSuccess(@Param("url") String url) {
        context.showToast(R.string.upgrade_succeed_install);
        progressDialog.dismiss();

        // The task saved the file under getApkName(url) in the cache apk folder, so the same name
        // locates it for installAPK.
        AssetFileUtils.installAPK(getApkName(url));

        // 下载成功, isVersionAlerShown 应为false
        clear();
    }

    @OnFailure(DownloadTask.class)
    public void onFailure() {
        context.showToast(R.string.upgrade_failed);
        progressDialog.dismiss();
        clear();
    }

    @OnCancel(DownloadTask.class)
    public  void onCancel() {
        context.showToast(R.string.upgrade_cancel);
        progressDialog.dismiss();
        // 下次应可以重新发起下载
        clear();
    }

    public void clear() {
        context = null;
        isVersionAlertShown = false;
    }

    @OnProgress(DownloadTask.class)
    public void onProgress(@Param("com.telly.groundy.key.PROGRESS") int progress) {
        // Update the progress dialog's value
        progressDialog.setProgress(progress);
    }

    /**
     * Names the file by the URL's hash code, so the same URL always gives the same name; a
     * negative hash puts a minus sign in the name, as in update_-42.apk.
     */
    public static String getApkName(String url) {
        return "update_" + url.hashCode() + ".apk";
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        isVersionAlertShown = false;
    }


    public void showUpgrade(OTFragmentActivity context) {
        // Shows nothing while the flag says a dialog is up, or when ConfigData reports no newer
        // version.
        if (!isVersionAlertShown && ConfigData.isNewVersion(MasterApplication.INSTANCE)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(context.getResources().getString(R.string.home_version_title) + " V" + ConfigData.getVersionData().getStringForKey("last_ver"))
                    .setMessage(ConfigData.getVersionData().getStringForKey("msg"))
                    .setPositiveButton(R.string.home_version_right_now, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            String url = ConfigData.getVersionData().getStringForKey("url");
                            UpgradeMan.getInstance().startUpgrade(context, url);
                        }
                    });
            // Only a non-forced update offers the ignore button; with setCancelable(false), a
            // forced update leaves the user only the upgrade button.
            if (!ConfigData.getVersionData().getBoolForKey("force")) {
                builder.setNegativeButton(R.string.home_version_ignore_once, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        isVersionAlertShown = false;
                    }
                });
            }
            builder.setCancelable(false);

            isVersionAlertShown = true;
            builder.show();
        }
    }

    public static class DownloadTask extends GroundyTask implements DownloadUtils.DownloadProgressListener, DownloadUtils.DownloadCancelListener {
        boolean shouldCancel;
        @Override
        protected TaskResult doInBackground() {
            String url = getStringArg("url");
            String apkName = getApkName(url);
            FileUtil.makeDirExist(AssetFileUtils.getFileDir());
            final File file = new File(AssetFileUtils.getFileDir() + apkName);

            try {
                // deleteOnExit marks the file for removal when the JVM exits; createNewFile has no
                // effect if the file already exists.
                file.deleteOnExit();
                file.createNewFile();
                // Blocks until the download ends, reporting progress through this task's
                // onProgress and polling shouldCancelDownload.
                DownloadUtils.downloadFile(
                        getContext(),
                        url,
                        file,
                        this, this);

            } catch (IOException e) {
                e.printStackTrace();
                return failed();
            }

            // The url goes into the result so onSuccess can rebuild the file name from it.
            return succeeded().add("url", url);
        }

        @Override
        protected TaskResult cancelled() {
            shouldCancel = true;
            return super.cancelled();
        }

        @Override
        public void onProgress(String url, int progress) {
            updateProgress(progress);
        }

        @Override
        public boolean shouldCancelDownload() {
            return shouldCancel;
        }
    }
}
