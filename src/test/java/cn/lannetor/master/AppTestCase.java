package cn.lannetor.master;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import cn.lannetor.master.activity.MainActivity;
import cn.lannetor.master.common.GlobalVars;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import schoolserver.SchoolServer;

/**
 * Runs the app as its host would: the school-server stand-in behind the proxy setting, MainActivity
 * built and its looper turned. Each test starts from a fresh process state.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    protected SchoolServer server;
    protected MainActivity activity;

    @Before
    public void startServer() throws Exception {
        newProcess();
        server = SchoolServer.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Forgets what the app keeps in memory, as a new process would; what it saved stays. */
    protected static void newProcess() throws Exception {
        setStatic("com.drarador.data.OTRequestManager", "mInstance", null);
        setStatic("com.drarador.data.OTDataManager", "mInstance", null);
        setStatic("cn.lannetor.master.datamodel.NotifyData", "mInstance", null);
        setStatic("cn.lannetor.master.biz.LocationMan", "locationMan", null);
        setStatic("cn.lannetor.master.common.GlobalVars$SingletonHolder", "INSTANCE", new GlobalVars());
        Object upgrade = Class.forName("cn.lannetor.master.biz.UpgradeMan").getMethod("getInstance").invoke(null);
        Field shown = upgrade.getClass().getDeclaredField("isVersionAlertShown");
        shown.setAccessible(true);
        shown.setBoolean(upgrade, false);
    }

    private static void setStatic(String className, String name, Object value) throws Exception {
        Field field = Class.forName(className).getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    protected MainActivity launch() {
        return launch(new Intent());
    }

    protected MainActivity launch(Intent intent) {
        intent.setClass(org.robolectric.RuntimeEnvironment.getApplication(), MainActivity.class);
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    /** Starts the app and signs in; returns once the home shows. */
    protected MainActivity signedIn() {
        launch();
        signIn("teacher", "123456");
        waitFor("the home", new Callable<Boolean>() {
            public Boolean call() {
                return activity.findViewById(R.id.headerMiddle) != null;
            }
        });
        return activity;
    }

    protected void signIn(String user, String password) {
        ((TextView) activity.findViewById(R.id.accountText)).setText(user);
        ((TextView) activity.findViewById(R.id.passwordText)).setText(password);
        click(R.id.loginSubmit);
    }

    protected void click(int id) {
        View view = activity.findViewById(id);
        if (view == null) {
            fail("no view " + activity.getResources().getResourceEntryName(id));
        }
        view.performClick();
        idle();
    }

    protected String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The page on top of the push stack. */
    protected Fragment topPage() {
        idle();
        return activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Turns the main looper until the condition holds (requests run on their own thread). */
    protected static void waitFor(String what, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 10000;
        try {
            while (System.currentTimeMillis() < end) {
                idle();
                if (condition.call()) {
                    return;
                }
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(what, e);
        }
        fail("timed out waiting for " + what);
    }

}
