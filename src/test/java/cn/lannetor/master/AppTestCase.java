package cn.lannetor.master;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import cn.lannetor.master.activity.MainActivity;
import cn.lannetor.master.common.GlobalVars;

import com.drarador.data.OTRequestManager;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.function.Supplier;

import javax.imageio.ImageIO;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import schoolserver.SchoolServer;

/**
 * Runs the app as its host would: the school-server stand-in behind the proxy setting, MainActivity
 * built and its looper turned. Each test starts from a fresh process state.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    protected SchoolServer server;
    protected MainActivity activity;
    private ActivityController<MainActivity> controller;
    private MediaProvider mediaStore;

    @Before
    public void startServer() throws Exception {
        // Resets statics before the server starts, so nothing from the previous test carries over.
        newProcess();
        server = SchoolServer.start();
    }

    @After
    public void stopServer() {
        // JUnit does not order the two @After methods; they do not depend on each other.
        server.stop();
    }

    @After
    public void closeMediaStore() {
        if (mediaStore != null) {
            // Each test gets a new provider; its in-memory database is released here.
            mediaStore.db.close();
        }
    }

    /** Forgets what the app keeps in memory, as a new process would; what it saved stays. */
    protected static void newProcess() throws Exception {
        // Names must match the app's fields, or Class.forName or getDeclaredField throws.
        setStatic("com.drarador.data.OTRequestManager", "mInstance", null);
        setStatic("com.drarador.data.OTDataManager", "mInstance", null);
        setStatic("cn.lannetor.master.datamodel.NotifyData", "mInstance", null);
        setStatic("cn.lannetor.master.biz.LocationMan", "locationMan", null);
        // "$" names the nested holder class; this one gets a fresh object, not null.
        setStatic("cn.lannetor.master.common.GlobalVars$SingletonHolder", "INSTANCE", new GlobalVars());
        // UpgradeMan keeps its instance; only the flag is reset, so the version alert can show
        // again.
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
        intent.setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        // setup() runs create, start, post-create, resume and visible.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        // Runs posted work so the first screen is in place before the test looks.
        idle();
        return activity;
    }

    /** Starts the app and signs in; returns once the home shows. */
    protected MainActivity signedIn() {
        launch();
        signIn("teacher", "123456");
        waitForHome();
        return activity;
    }

    /** Waits until the home shows. */
    protected void waitForHome() {
        waitFor("the home", new Callable<Boolean>() {
            public Boolean call() {
                // headerMiddle exists only once the home is shown.
                return activity.findViewById(R.id.headerMiddle) != null;
            }
        });
    }

    protected void signIn(String user, String password) {
        ((TextView) activity.findViewById(R.id.accountText)).setText(user);
        ((TextView) activity.findViewById(R.id.passwordText)).setText(password);
        // click only idles; the sign-in request runs on its own thread, so callers wait
        // afterwards.
        click(R.id.loginSubmit);
    }

    protected void click(int id) {
        View view = activity.findViewById(id);
        // The failure names the missing id by resource name, e.g. "no view loginSubmit".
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
        // Idle first so pending fragment transactions have been applied.
        idle();
        // Pages replace each other in android.R.id.content, so the one there is on top.
        return activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    /** A view of the page on top. */
    protected View view(int id) {
        return topPage().getView().findViewById(id);
    }

    /** The text of a view of the page on top. */
    protected String pageText(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /** Taps a view of the page on top. */
    protected void tap(int id) {
        view(id).performClick();
        idle();
    }

    /** The text of a view in parent. */
    protected static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The first view of the type in the tree, depth first. */
    protected static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        // The condition also covers plain views, which have no children to scan.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The list's data rows (headers and footers not counted); -1 before it has an adapter. */
    protected static int rows(AbsListView list) {
        // Only ListView has header and footer views: with the footer and 5 rows, 6 - 1 = 5.
        int frame = list instanceof ListView
                ? ((ListView) list).getHeaderViewsCount() + ((ListView) list).getFooterViewsCount() : 0;
        // -1 lets waitForRows(list, 0) tell an empty list from one without an adapter.
        return list.getAdapter() == null ? -1 : list.getAdapter().getCount() - frame;
    }

    /** Waits until the list shows count data rows. */
    protected static void waitForRows(final AbsListView list, final int count) {
        waitFor(count + " rows", new Callable<Boolean>() {
            public Boolean call() {
                return rows(list) == count;
            }
        });
    }

    /** Presses a button of the latest alert. */
    protected static void button(int which) {
        // which is a DialogInterface.BUTTON_ constant.
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        idle();
    }

    /** Presses OK in the latest alert, which must show message. */
    protected static void confirm(String message) {
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(message, shadowOf(ask).getMessage().toString());
        button(DialogInterface.BUTTON_POSITIVE);
    }

    /** Picks the class at position from the home's class title. */
    protected void chooseClass(int position) {
        click(R.id.headerMiddle);
        ListView classes = (ListView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.listView);
        // Positions count from 0 in the dialog's list.
        shadowOf(classes).performItemClick(position);
        idle();
    }

    /** Picks an entry of the latest alert's list (e.g. camera or album). */
    protected static void chooseItem(int index) {
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
        idle();
    }

    /** Answers the camera the app started with a w x h JPEG at its output path; returns its intent. */
    protected Intent answerCamera(int w, int h) throws Exception {
        // Takes the next started-for-result intent, which must be the camera's.
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The app's EXTRA_OUTPUT gives the file; the picture is written before the result arrives.
        File file = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        // RGB without alpha, which the JPEG writer accepts.
        ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "jpg", file);
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        idle();
        return camera;
    }

    /** Waits for the latest alert to show message. */
    protected static void waitForAlert(final String message) {
        waitFor("the alert " + message, new Callable<Boolean>() {
            public Boolean call() {
                AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
                // String.valueOf makes a null message compare as "null" instead of throwing.
                return d != null && d.isShowing() && message.equals(String.valueOf(shadowOf(d).getMessage()));
            }
        });
    }

    /** Waits until the latest toast says text. */
    protected static void waitForToast(final String text) {
        waitFor("the toast " + text, new Callable<Boolean>() {
            public Boolean call() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    /** Calls the school server as another device of the signed-in teacher would; returns "data". */
    protected static Object api(String path, String... params) throws Exception {
        // Uses the app's access token, so the server treats the call as the same teacher.
        StringBuilder body = new StringBuilder("access_token=" + OTRequestManager.getInstance().accessToken);
        // params are name, value pairs; only values are encoded, so names must be URL-safe, and an
        // odd count throws.
        for (int i = 0; i < params.length; i += 2) {
            body.append('&').append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
        }
        URL url = new URL("http://api.m.school-portal.example/api" + path);
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        // setDoOutput makes this a POST.
        c.setDoOutput(true);
        c.getOutputStream().write(body.toString().getBytes("UTF-8"));
        // A reply that is not a JSON object throws ClassCastException.
        return ((JSONObject) JSONValue.parse(new InputStreamReader(c.getInputStream(), "UTF-8"))).get("data");
    }

    /** Puts MediaProvider behind the media store (once a test). */
    protected void mediaStore() {
        if (mediaStore == null) {
            // Registered once per test; closeMediaStore closes its database afterwards.
            mediaStore = Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        }
    }

    /** Saves a w x h picture (PNG for a .png name, else JPEG) in a DCIM folder; the store's newest. */
    protected void picture(String folder, String name, int w, int h) throws Exception {
        mediaStore();
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), folder);
        dir.mkdirs();
        File file = new File(dir, name);
        // The name's extension decides both the encoding and mime_type.
        boolean png = name.endsWith(".png");
        ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), png ? "png" : "jpg", file);
        ContentValues v = new ContentValues();
        v.put("_data", file.getPath());
        v.put("_display_name", name);
        v.put("title", name);
        v.put("bucket_display_name", folder);
        v.put("mime_type", png ? "image/png" : "image/jpeg");
        // nanoTime grows with each call, so a later picture has a larger date_added.
        v.put("date_added", System.nanoTime());
        // 0 so queries that leave out pending rows still see it.
        v.put("is_pending", 0);
        RuntimeEnvironment.getApplication().getContentResolver()
                .insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
    }

    /** Lets the main looper's clock run on, for the pages' delayed loads. */
    protected static void later(long ms) {
        // Advances the looper's clock, running delayed posts due within ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    protected static void idle() {
        // Runs only what is due now; delayed posts need later().
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Turns the main looper until the condition holds (requests run on their own thread). */
    protected static void waitFor(String what, Callable<Boolean> condition) {
        // A 10 s limit on the wall clock, since requests run on real threads.
        long end = System.currentTimeMillis() + 10000;
        try {
            while (System.currentTimeMillis() < end) {
                // Turn the looper first, so results posted by the request thread are handled
                // before the check.
                idle();
                if (condition.call()) {
                    return;
                }
                // Gives the request thread time instead of spinning.
                Thread.sleep(20);
            }
        } catch (Exception e) {
            // A throwing condition ends the wait at once, with what in the message.
            throw new AssertionError(what, e);
        }
        fail("timed out waiting for " + what);
    }

    /** The device's media store: image rows in SQLite; an insert without a file gets one in Pictures. */
    public static class MediaProvider extends ContentProvider {
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            // create(null) gives an in-memory database that is gone once closed.
            db = SQLiteDatabase.create(null);
            db.execSQL("create table images (_id integer primary key, _data text, _display_name text, title text,"
                    + " bucket_display_name text, mime_type text, date_added integer, date_modified integer,"
                    + " is_pending integer)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
            qb.setTables("images");
            // Every URI reads the one table; selection, args and order pass through, with no
            // grouping.
            return qb.query(db, projection, selection, args, null, null, order);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // An insert without _data gets a nanoTime-named .jpg under Pictures.
            if (!values.containsKey("_data")) {
                File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                dir.mkdirs();
                values.put("_data", new File(dir, System.nanoTime() + ".jpg").getPath());
            }
            final File file = new File(values.getAsString("_data"));
            Uri row = ContentUris.withAppendedId(uri, db.insert("images", null, values));
            // openOutputStream on the returned row URI then writes to that file.
            shadowOf(getContext().getContentResolver()).registerOutputStreamSupplier(row, new Supplier<OutputStream>() {
                public OutputStream get() {
                    try {
                        return new FileOutputStream(file);
                    } catch (java.io.IOException e) {
                        throw new RuntimeException(e);
                    }
                }
            });
            return row;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            // Only the row id at the end of the URI counts; selection and args are ignored.
            return db.update("images", values, "_id=?", new String[] { uri.getLastPathSegment() });
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return db.delete("images", "_id=?", new String[] { uri.getLastPathSegment() });
        }

        @Override
        public String getType(Uri uri) {
            // Every row reports JPEG, PNG pictures too.
            return "image/jpeg";
        }
    }

    /** Recreates the activity as the system does (e.g. on rotation): its pages come back from saved state. */
    protected void recreate() {
        // activity now points at the new instance; views of the old one are gone.
        activity = controller.recreate().get();
        idle();
    }
}
