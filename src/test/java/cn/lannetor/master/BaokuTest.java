/*
 * Robolectric tests of the app wall opened from the home's trainView tile. openWall marks the user
 * guide as seen, signs in and waits for the wall's seven app rows, keeping the page and its inner
 * ListView in fields. tapApp taps a row by an index counted after the list headers. Each tap type
 * is checked by what happens next: a pushed page, a started intent, a toast or a confirm prompt.
 * waitForStat checks that the server counted exactly one tap under the app's id. Tests that need
 * an intent nothing handles call checkActivities(true), which makes Robolectric refuse to start an
 * activity that resolves to nothing.
 */
package cn.lannetor.master;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import cn.lannetor.master.fragment.BaokuFragment;
import cn.lannetor.master.fragment.UserGuideFragment_;
import cn.lannetor.master.fragment.WebViewFragment;
import cn.tormero.android.portable.util.KPreference;

import com.drarador.objectlist.view.PullToRefreshListViewContainer;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The app wall from the home: its list, what a tap opens for each access type, and the tap statistic. */
public class BaokuTest extends AppTestCase {
    /**
     * Base of the downloadable files; a download intent must point at it plus the file name.
     */
    private static final String FILES = "http://api.m.school-portal.example/files/";

    private BaokuFragment wall;
    private ListView list;

    @Test
    public void theListLoadsFromTheHome() {
        openWall();
        // Position getHeaderViewsCount() is the first app. Building its view through the adapter
        // reads it without relying on what is on screen.
        View row = list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
        assertEquals("Class Timetable", text(row, R.id.app_title));
        assertEquals("Coming soon", text(row, R.id.app_desc));
        assertEquals(activity.getString(R.string.baoku_title), text(R.id.bar_text_middle));
    }

    @Test
    public void aTapCountsAtTheServer() {
        openWall();
        // Index -1 lands before the first app and 7 lies past the seven apps; neither may push a
        // page or start anything. The wait then needs one counted tap for the first app, id 701,
        // and that tap also leaves the wall on top.
        tapApp(-1);
        tapApp(7);
        tapApp(0);
        waitForStat("701");
        assertSame(wall, topPage());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aUrlItemOpensTheWebPage() throws Exception {
        openWall();
        tapApp(2);
        WebViewFragment page = (WebViewFragment) topPage();
        WebView web = (WebView) page.getView().findViewById(R.id.webView);
        assertEquals("http://m.school-portal.example/page/games/", shadowOf(web).getLastLoadedUrl());
        assertEquals("Games", text(page.getView(), R.id.bar_text_middle));
        waitForStat("703");
        // After the activity is recreated, Back must still return from the web page to the wall.
        recreate();
        activity.onBackPressed();
        assertTrue(topPage() instanceof BaokuFragment);
    }

    @Test
    public void aNativeAppThatIsNotInstalledOffersItsDownload() {
        openWall();
        tapApp(1);
        // Confirming the install prompt starts a view intent for the app's package file.
        confirm("Install the Reader app?");
        Intent download = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals(FILES + "reader.apk", download.getDataString());
        waitForStat("702");
    }

    @Test
    public void anInnerModulePushesTheNamedScreen() {
        openWall();
        tapApp(4);
        UserGuideFragment_ page = (UserGuideFragment_) topPage();
        // The inner module here is the user guide with four pages.
        assertEquals(4, ((ViewPager) page.getView().findViewById(R.id.viewPager)).getAdapter().getCount());
        waitForStat("705");
    }

    @Test
    public void aNativeAppWithoutDownloadLinkOpensTheMarketOrSaysThereIsNone() {
        openWall();
        tapApp(6);
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=com.example.maths", market.getDataString());

        // From here on no activity resolves, so the second tap on the same item must fall back to
        // the not-found toast and start nothing.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        tapApp(6);
        assertEquals(activity.getString(R.string.app_market_no_found), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void anInstalledNativeAppIsLaunched() {
        // A launcher entry registered for the reader package makes it count as installed. The same
        // item that offered a download in the earlier test then launches its main class.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.example.reader";
        info.activityInfo.name = "com.example.reader.Main";
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.example.reader");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(main, info);
        openWall();
        tapApp(1);
        Intent launch = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.example.reader.Main", launch.getComponent().getClassName());
    }

    @Test
    public void aBrowserItemGoesToTheOutsideBrowser() {
        openWall();
        tapApp(5);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://m.school-portal.example/page/news/", view.getDataString());
        assertSame(wall, topPage());

        // With no browser resolving, the second tap must leave the wall on top without throwing.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        tapApp(5);
        assertSame(wall, topPage());
    }

    /** Signs in (guide already seen), opens the app wall from the home and waits for its seven rows. */
    private void openWall() {
        KPreference.getEditor(RuntimeEnvironment.getApplication()).putBoolean("user_guide", true).commit();
        signedIn();
        click(R.id.trainView);
        wall = (BaokuFragment) topPage();
        // The list sits inside the wall's pull-to-refresh container, which hands out its ListView.
        list = find(wall.getView(), PullToRefreshListViewContainer.class).getListView();
        waitFor("the apps", new Callable<Boolean>() {
            public Boolean call() {
                // Counting the wrapped adapter leaves the headers out, so seven means seven apps.
                return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount() == 7;
            }
        });
    }

    /** Taps the app at index (0 is the first app) as the list reports it, after its header. */
    private void tapApp(int index) {
        // The shadow's item click takes the absolute position, so the header count is added to the
        // index.
        shadowOf(list).performItemClick(list.getHeaderViewsCount() + index);
        idle();
    }

    private void waitForStat(final String appId) {
        waitFor("the tap of " + appId + " at the server", new Callable<Boolean>() {
            public Boolean call() {
                // The count must be exactly one, so a tap counted twice also keeps the wait from
                // passing.
                return server.statCount(appId) == 1;
            }
        });
    }
}
