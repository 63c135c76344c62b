/*
 * Drives the app's start with helpers inherited from AppTestCase and checks what each step leaves
 * behind: header text, saved preferences, the token in GlobalVars, push tags, started intents,
 * dialogs, toasts and what the server recorded. Some tests change conditions first through static
 * hooks (server.expireTokens, LocationClient.setLocation, the http.proxyPort system property),
 * then launch. Robolectric only records started activities, so a test that follows a screen change
 * takes the recorded intent and launches it itself.
 */
package cn.lannetor.master;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;

import cn.lannetor.master.activity.MainActivity;
import cn.lannetor.master.biz.UpgradeMan;
import cn.lannetor.master.common.GlobalVars;
import cn.lannetor.master.fragment.WebViewFragment;
import cn.tormero.android.portable.util.KPreference;

import com.baidu.android.pushservice.PushManager;
import com.baidu.location.LocationClient;

import java.io.File;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The start: sign-in, activation, the home with its class, logout and the version check. */
public class StartTest extends AppTestCase {

    @Test
    public void signInShowsTheHomeWithTheCurrentClass() {
        signedIn();
        assertEquals("Class 1A", text(R.id.headerMiddle));
        assertEquals("11", GlobalVars.getInstance().getToken().classID);
    }

    @Test
    public void wrongPasswordShowsTheLoginFailedMessage() {
        launch();
        signIn("teacher", "wrong");
        waitForToast(activity.getString(R.string.login_error_message));
        // The submit button still being found shows the login screen stayed up after the failure.
        assertNotNull(activity.findViewById(R.id.loginSubmit));
    }

    @Test
    public void nextStartSignsInWithTheSavedToken() throws Exception {
        signedIn();
        // The second launch reaches the home without signIn, so the token saved by the first
        // sign-in is what logs in.
        newProcess();
        launch();
        waitForHome();
    }

    @Test
    public void switchingClassSavesShowsAndActivatesIt() {
        signedIn();
        chooseClass(1);
        assertEquals("Class 1B", text(R.id.headerMiddle));
        // The switch is checked in three places: the saved "user_class_id", the token in
        // GlobalVars and the push tags, where c_12 replaces c_11.
        assertEquals("12", KPreference.getPreferences(activity).getString("user_class_id", ""));
        assertEquals("12", GlobalVars.getInstance().getToken().classID);
        assertTrue(PushManager.lastTags.contains("c_12"));
        assertFalse(PushManager.lastTags.contains("c_11"));
    }

    @Test
    public void logoutReturnsToLogin() {
        signedIn();
        MainActivity before = activity;
        before.logout();
        // The intent comes from the old activity's shadow and is started by hand below, since
        // Robolectric does not start it.
        Intent next = shadowOf(before).getNextStartedActivity();
        assertTrue(before.isFinishing());
        launch(next);
        assertNotNull(activity.findViewById(R.id.loginSubmit));
    }

    @Test
    public void expiredTokenAsksToLogOut() throws Exception {
        signedIn();
        server.expireTokens();
        newProcess();
        launch();
        // A one-element array lets the anonymous Callable hand the found dialog back to this
        // method.
        final AlertDialog[] alert = new AlertDialog[1];
        waitFor("the expiry alert", new Callable<Boolean>() {
            public Boolean call() {
                // Dialogs are matched by their message rather than taking the latest one, so a
                // dialog shown afterwards does not hide the expiry alert.
                for (android.app.Dialog dialog : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
                    if (dialog instanceof AlertDialog && activity.getString(R.string.access_token_expired_content)
                            .equals(shadowOf((AlertDialog) dialog).getMessage().toString())) {
                        alert[0] = (AlertDialog) dialog;
                    }
                }
                return alert[0] != null;
            }
        });
        alert[0].getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the click posted before the next started activity is read.
        idle();
        launch(shadowOf(activity).getNextStartedActivity());
        assertNotNull(activity.findViewById(R.id.loginSubmit));
    }

    @Test
    public void versionCheckOffersTheUpgradeAndDownloadsIt() {
        launchToUpgradeOffer();
        button(DialogInterface.BUTTON_POSITIVE);
        waitForToast(activity.getString(R.string.upgrade_succeed_install));
        // The install intent is read from the application's shadow; its data path names the
        // downloaded file, which must carry UpgradeMan's name for that URL and not be empty.
        Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        File apk = new File(install.getData().getPath());
        assertTrue(apk.getName().equals(UpgradeMan.getApkName("http://api.m.school-portal.example/files/master-1.1.apk")));
        assertTrue(apk.length() > 0);
    }

    @Test
    public void aBrokenUpgradeDownloadSaysSoAndInstallsNothing() {
        launchToUpgradeOffer();
        String port = System.getProperty("http.proxyPort");
        System.setProperty("http.proxyPort", "1"); // the network drops: nothing listens there
        try {
            button(DialogInterface.BUTTON_POSITIVE);
            waitForToast(activity.getString(R.string.upgrade_failed));
        } finally {
            // Restored in finally so the tests after this one reach the server again even when the
            // wait fails.
            System.setProperty("http.proxyPort", port);
        }
        // Null means no activity was started, so no install was attempted.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    private void launchToUpgradeOffer() {
        launch();
        waitFor("the upgrade offer", new Callable<Boolean>() {
            public Boolean call() {
                AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                // The offer is recognised by a title ending in the newer version, V1.1.
                return dialog != null && shadowOf(dialog).getTitle().toString().endsWith("V1.1");
            }
        });
    }

    @Test
    public void forgotPasswordOpensTheWebPage() {
        launch();
        click(R.id.passwordForget);
        WebViewFragment page = (WebViewFragment) topPage();
        WebView web = (WebView) page.getView().findViewById(R.id.webView);
        // The WebView's shadow records the last URL it was asked to load.
        assertEquals("http://m.school-portal.example/page/forgotpassword/", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void activationSendsTheLocation() {
        // Set before sign-in so the activation carries these coordinates; the server gets them
        // asynchronously, hence the polling for both numbers in the account's "device" entry.
        LocationClient.setLocation(31.25, 121.5);
        signedIn();
        waitFor("the location at the server", new Callable<Boolean>() {
            public Boolean call() {
                Object device = server.account("teacher").get("device");
                return device != null && device.toString().contains("31.25") && device.toString().contains("121.5");
            }
        });
    }
}
