/*
 * Robolectric tests that drive the attendance page from the home screen against the shared test
 * server. Most tests start with open(), which signs in only when no activity exists yet and waits
 * for the three seed kids of the check-in grid. checkOut() then flips the same page to its
 * check-out list. mark() taps a kid, picks a status-menu entry by its label and waits for the
 * toast. The test then checks the code stored at the server through server.attendance, and the
 * three page counters through assertCounts(arrived, notYet, away).
 */
package cn.lannetor.master;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Attendance from the home: the check-in list of the current class with its counts, marking kids
 * through the status menu, the check-out list, and a class without an attendance schedule.
 * Seed class 1A: Tom present, Lily sick, Max not marked.
 */
public class AttendanceTest extends AppTestCase {

    @Test
    public void arrivalListShowsTheClassKidsWithCounts() {
        GridView grid = open();
        assertEquals(activity.getString(R.string.arrival_title_checkin), pageText(R.id.bar_text_middle));
        assertEquals("Class 1A", pageText(R.id.titleText));
        assertEquals("Tom Lily Max", names(grid));
        assertEquals("3 kids in class", pageText(R.id.scheduleText));
        // Seed trace: Tom present gives one arrived, Max unmarked gives one not yet, and Lily sick
        // gives one away.
        assertCounts(1, 1, 1);
        assertEquals(R.drawable.arrival_icon_present, flag(grid, 0));
        // A sick kid shows the same absent flag as an absent one.
        assertEquals(R.drawable.arrival_icon_absent, flag(grid, 1));
    }

    @Test
    public void markingAKidAbsentStoresItAndChangesTheCounts() {
        // Position 2 is Max, the unmarked kid, so not-yet drops from 1 to 0 and away rises from 1
        // to 2.
        mark(open(), 2, "Mark absent");
        assertEquals(3, server.attendance("103"));
        assertCounts(1, 0, 2);
        // Leaving and reopening checks that the counts and Max's flag come back the same from a
        // fresh load, not only from the page's own update.
        activity.onBackPressed();
        GridView grid = open();
        assertCounts(1, 0, 2);
        assertEquals(R.drawable.arrival_icon_absent, flag(grid, 2));
    }

    @Test
    public void aMarkTheServerRefusesChangesNothing() {
        GridView grid = open();
        // The next absent request answers with this failure code, so the menu choice must leave
        // Max's stored code at 0 and all three counters as seeded.
        server.failNext("/classroom/kids/status/absent/do/", 100001);
        mark(grid, 2, "Mark absent", R.string.global_submit_failed);
        assertEquals(0, server.attendance("103"));
        assertCounts(1, 1, 1);
    }

    @Test
    public void sickAndItsCancelAreStored() {
        GridView grid = open();
        // Trace: Tom sick moves him from arrived to away (0, 1, 2). Cancelling Lily's absence
        // moves her from away to not yet (0, 2, 1) and stores 0, the code unmarked Max has.
        mark(grid, 0, "Mark sick");
        assertEquals(4, server.attendance("101"));
        assertCounts(0, 1, 2);
        mark(grid, 1, "Cancel absence");
        assertEquals(0, server.attendance("102"));
        assertCounts(0, 2, 1);
    }

    @Test
    public void checkOutListShowsTheArrivedKids() {
        open();
        GridView grid = checkOut();
        assertEquals(activity.getString(R.string.arrival_title_checkout), pageText(R.id.bar_text_middle));
        // Only Tom has arrived, so the check-out list holds him alone while the counters still
        // describe the whole class.
        assertEquals("Tom", names(grid));
        assertCounts(1, 1, 1);
        // The right bar button toggles back to check-in, which lists all three kids again.
        click(R.id.bar_right);
        waitForKids(grid, 3);
        assertEquals(activity.getString(R.string.arrival_title_checkin), pageText(R.id.bar_text_middle));
    }

    @Test
    public void checkOutSendsAKidOnLeaveAndBackIn() {
        open();
        GridView grid = checkOut();
        mark(grid, 0, "Check out");
        // Checking out stores 2 and swaps Tom's flag to the leave icon; checking back in stores 1.
        assertEquals(2, server.attendance("101"));
        assertEquals(R.drawable.arrival_icon_leave, flag(grid, 0));
        mark(grid, 0, "Check back in");
        assertEquals(1, server.attendance("101"));
    }

    @Test
    public void aClassWithoutScheduleShowsTheNotExistMessage() {
        signedIn();
        // The class at index 1 has no attendance schedule, so the page must show the not-exist
        // alert and keep its header hidden.
        chooseClass(1);
        click(R.id.arrivalView);
        waitForAlert(activity.getString(R.string.global_info_not_exist));
        assertEquals(View.INVISIBLE, view(R.id.headerView).getVisibility());
        // Every dialog still showing must be an AlertDialog; any other kind still open fails the
        // test.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse("progress left open", dialog.isShowing() && !(dialog instanceof AlertDialog));
        }
    }

    @Test
    public void aPullAnsweredNotExistEndsThePull() {
        GridView grid = open();
        // The list request answers with the failure code this test pairs with the not-exist alert,
        // and the pull below triggers that request.
        server.failNext("/classroom/kids/status/list/", 200026);
        // The grid sits two levels inside the pull-to-refresh view, which is the view that must
        // receive the drag.
        PullToRefreshBase<?> pull = (PullToRefreshBase<?>) grid.getParent().getParent();
        long t = SystemClock.uptimeMillis();
        // A press at y 20, moves every 40 down to 600, all with one timestamp, then a release,
        // start the refresh.
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 20, 0));
        for (int y = 40; y <= 600; y += 40) {
            pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 600, 0));
        assertTrue(pull.isRefreshing());
        waitForAlert(activity.getString(R.string.global_info_not_exist));
        // The error path must also end the refresh; a pull left spinning fails here.
        assertFalse("still refreshing", pull.isRefreshing());
    }

    /** Opens attendance from the home (signing in first if needed) and waits for its check-in grid. */
    private GridView open() {
        // Skipping sign-in when an activity exists lets a test call open() a second time on the
        // same activity.
        if (activity == null) {
            signedIn();
        }
        click(R.id.arrivalView);
        GridView grid = find(topPage().getView(), GridView.class);
        // Waiting for exactly three kids ties open() to the size of the seed class.
        waitForKids(grid, 3);
        return grid;
    }

    private GridView checkOut() {
        click(R.id.bar_right);
        GridView grid = find(topPage().getView(), GridView.class);
        // The wait needs both the check-out title and the latest dialog closed, so the list is
        // loaded before the caller reads it.
        waitFor("the check-out list", new Callable<Boolean>() {
            public Boolean call() {
                return activity.getString(R.string.arrival_title_checkout).equals(pageText(R.id.bar_text_middle))
                        && !ShadowDialog.getLatestDialog().isShowing();
            }
        });
        return grid;
    }

    /** Taps the kid at position, picks the menu entry and waits for the saved toast. */
    private void mark(GridView grid, int position, String entry) {
        mark(grid, position, entry, R.string.global_submit_succeed);
    }

    /** Taps the kid at position, picks the menu entry and waits for the toast. */
    private void mark(GridView grid, int position, String entry, int toast) {
        // Clearing earlier toasts keeps a second mark in one test from matching the first mark's
        // toast.
        ShadowToast.reset();
        // Child index equals adapter position only while every kid is on screen with no scroll;
        // the position also serves as the item id.
        grid.performItemClick(grid.getChildAt(position), position, position);
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        CharSequence[] items = shadowOf(menu).getItems();
        // Entries are matched by exact label. With no match nothing is clicked and the toast wait
        // fails.
        for (int i = 0; i < items.length; i++) {
            if (items[i].toString().equals(entry)) {
                shadowOf(menu).clickOnItem(i);
            }
        }
        waitForToast(activity.getString(toast));
        // Letting pending work run after the toast keeps the counters and flags current for the
        // asserts that follow.
        idle();
    }

    private static void waitForKids(final GridView grid, final int rows) {
        waitFor(rows + " kids", new Callable<Boolean>() {
            public Boolean call() {
                // The adapter can hold the kids before the grid has laid out their children, and
                // names() and flag() read children.
                return grid.getAdapter().getCount() == rows && grid.getChildCount() == rows;
            }
        });
    }

    private static String names(GridView grid) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < grid.getChildCount(); i++) {
            // Names are joined with single spaces, so the seed class reads "Tom Lily Max".
            out.append(i > 0 ? " " : "").append(((TextView) grid.getChildAt(i).findViewById(R.id.itemNameText)).getText());
        }
        return out.toString();
    }

    private static int flag(GridView grid, int position) {
        ImageView flag = (ImageView) grid.getChildAt(position).findViewById(R.id.arrival_list_item_flag);
        // Returns the resource id the drawable was created from, so callers compare it with
        // R.drawable constants.
        return shadowOf(flag.getDrawable()).getCreatedFromResId();
    }

    private void assertCounts(int arrived, int notYet, int away) {
        // Each expected number goes through the page's own format string, so a wording change in
        // the resources leaves these checks valid.
        assertEquals(activity.getString(R.string.check_in_total_format, arrived), pageText(R.id.totalText));
        assertEquals(activity.getString(R.string.check_in_attend_format, notYet), pageText(R.id.attendText));
        assertEquals(activity.getString(R.string.check_in_vacate_format, away), pageText(R.id.vacateText));
    }
}
