/*
 * Robolectric tests that drive the class and school notice screens through the app's own UI
 * against the `server` fixture held by the base class. Each test signs in, either directly or
 * through openNotices, and opens the notice list from the home. It then taps rows, bar buttons and
 * the reply box, and waits until the list or page reaches an expected state. The list is always
 * the ListView inside the top page's view. rows() unwraps its HeaderViewListAdapter, so a row
 * index counts data items only, and row() returns the JSON record behind an item. Some tests
 * change the server before acting, by adding notices or expiring tokens, and later() moves time on
 * where a poll or a delay matters.
 */
package cn.lannetor.master;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.lannetor.master.fragment.ChatRoomFragment;
import cn.lannetor.master.fragment.GalleryPhotoDetailFragment;
import cn.lannetor.master.fragment.HomeworkDetailFragment;
import cn.lannetor.master.fragment.NoticeCreateFragment;
import cn.lannetor.master.fragment.NoticeDetailFragment;
import cn.lannetor.master.fragment.NoticeFragment;
import cn.lannetor.master.fragment.PushNoticeFragment;
import cn.lannetor.master.home.HomeMoreMenuItem;

import com.drarador.base.OTJson;
import com.drarador.objectlist.ListViewItemDataWrapperBase;
import com.drarador.objectlist.view.PullToRefreshListViewContainer;

import java.io.File;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Class and school notices: lists, detail with replies and read list, delete, create, forward. */
public class NoticeTest extends AppTestCase {

    @Test
    public void classAndSchoolListsLoadAndPage() {
        // Adds 21 notices of each kind, one more than the 20 rows asserted for the first page, so
        // both tabs have a further page to load.
        for (int i = 0; i < 21; i++) {
            server.addNotice("11", "Class notice " + i);
            server.addNotice(null, "School notice " + i);
        }
        openNotices();
        waitRow(0, "Class notice 20");
        assertEquals(20, rows().getCount());
        // Uses the ListView's raw position 0, without the header offset that tapRow adds, and the
        // assertion shows the tap opens no detail.
        shadowOf(list()).performItemClick(0);
        assertTrue(topPage() instanceof NoticeFragment);
        scrollToEnd();
        // Row 21 comes after the 21 added class notices, so this notice already on the server
        // appears only once the next page has loaded.
        waitRow(21, "Spring outing on Friday");
        click(R.id.schoolContainer);
        // Switching tabs replaces the rows, and the school list starts again at its first page of
        // 20.
        waitRow(0, "School notice 20");
        assertEquals(20, rows().getCount());
        scrollToEnd();
        // School rows reach index 22, one further than the class tab, so the school tab holds one
        // more notice of its own.
        waitRow(22, "Sports day next month");
    }

    @Test
    public void openingShowsDetailAndReadListAndClearsTheUnreadMark() throws Exception {
        signedIn();
        // The badge is checked once at sign-in with a direct call(), not waited for.
        assertTrue("the home badge at sign-in", badge("3").call());
        openNotices();
        waitRow(0, "Spring outing on Friday");
        // getChildAt is offset by the header count so it reads the first notice's row view and not
        // a header.
        assertEquals("2", ((TextView) list().getChildAt(list().getHeaderViewsCount()).findViewById(R.id.unreadNumText))
                .getText().toString());
        openRow(0);
        assertTrue(topPage() instanceof NoticeDetailFragment);
        assertEquals("Spring outing on Friday", pageText(R.id.titleText));
        assertEquals("Read by 1 of 3", pageText(R.id.readNumText));
        ViewGroup avatars = (ViewGroup) view(R.id.imageReadContainer);
        // Four child views are expected in the readers' avatar strip for this notice.
        assertEquals(4, avatars.getChildCount());
        // With a null title this only waits until the detail's own list, which holds the replies,
        // has a first row.
        waitRow(0, null);
        assertEquals("Will lunch be provided?", row(0).getStringForKey("word"));
        // Opening the unread notice lowers the home badge from 3 to 2.
        waitFor("the badge without it", badge("2"));
        tap(R.id.bar_left);
        assertTrue(topPage() instanceof NoticeFragment);
        // Moving to the school tab and back reloads the class list, so the row fields read below
        // come from a fresh load.
        click(R.id.schoolContainer);
        waitRow(0, "Holiday schedule");
        click(R.id.classContainer);
        waitRow(0, "Spring outing on Friday");
        assertEquals(0, row(0).getIntForKey("unread_num"));
        assertEquals(0, row(0).getIntForKey("is_new"));
        // A new school notice is added on the server, and 30000 ms pass so the home badge can
        // refresh and count it.
        server.addNotice(null, "Fire drill");
        later(30000);
        waitFor("the polled home badge", badge("3"));
    }

    @Test
    public void aReplyIsAddedAndListed() {
        openNotices();
        waitRow(0, "Spring outing on Friday");
        openRow(0);
        waitRow(0, null);
        // The new reply goes to the top, above the existing one, so the count becomes 2.
        send("See you there");
        waitRow(0, "See you there");
        assertEquals(2, rows().getCount());
        // Tapping the older reply, now at row 1, makes the next send an answer to it, which lands
        // in that row's "replys" array.
        tapRow(1);
        send("Lunch is at noon");
        waitFor("the answer", new Callable<Boolean>() {
            public Boolean call() {
                // The expected count text is built from the same string resource the page uses, so
                // only the number "4" is fixed here.
                return row(1).getJsonForKey("replys").count() == 2
                        && activity.getString(R.string.global_comment_num, "4").equals(pageText(R.id.commentNumText));
            }
        });
        assertEquals("Lunch is at noon", row(1).getJsonForKey("replys").getJsonForIndex(1).getStringForKey("word"));
    }

    @Test
    public void theAuthorDeletesANoticeAndTheListReloads() {
        openNotices();
        waitRow(0, "Spring outing on Friday");
        openRow(0);
        // On this notice's detail the right bar button deletes, and the step asks for confirmation
        // with the delete text.
        tap(R.id.bar_right);
        confirm(activity.getString(R.string.class_notice_detail_delete));
        waitFor("the list without it", new Callable<Boolean>() {
            public Boolean call() {
                // The class list holds no rows once this notice is gone.
                return topPage() instanceof NoticeFragment && rows().getCount() == 0;
            }
        });
    }

    @Test
    public void aNoticeWithAPhotoIsCreatedForAPickedClassAndListedFirst() throws Exception {
        signedIn();
        // Picking class index 1 before opening the list makes the create page show "Class 1B", and
        // the new notice is stored with class_id "12".
        chooseClass(1);
        openNotices();
        waitRow(0, "Parent meeting");
        tap(R.id.bar_right);
        assertTrue(topPage() instanceof NoticeCreateFragment);
        assertEquals("Class 1B", pageText(R.id.className));
        ((TextView) view(R.id.titleText)).setText("Swimming class");
        ((TextView) view(R.id.contentText)).setText("Bring a towel.");
        tap(R.id.pictureIcon);
        // The first option of the photo menu launches the camera, and answerCamera replies to it
        // with a 64 by 48 image.
        chooseItem(0);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, answerCamera(64, 48).getAction());
        tap(R.id.bar_right);
        waitRow(0, "Swimming class");
        assertTrue(topPage() instanceof NoticeFragment);
        assertEquals("12", row(0).getStringForKey("class_id"));
        assertEquals(1, row(0).getJsonForKey("pics").count());
    }

    @Test
    public void aPhotoGoneBeforeSendingEndsTheSpinner() throws Exception {
        openNotices();
        waitRow(0, "Spring outing on Friday");
        tap(R.id.bar_right);
        ((TextView) view(R.id.titleText)).setText("Swimming class");
        ((TextView) view(R.id.contentText)).setText("Bring a towel.");
        tap(R.id.pictureIcon);
        chooseItem(0);
        // Deletes the file the camera intent named as its output, so there is no photo left to
        // upload when the notice is sent.
        new File(((Uri) answerCamera(64, 48).getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()).delete();
        tap(R.id.bar_right);
        waitForToast(activity.getString(R.string.global_send_failed));
        // After the failure toast the progress dialog must be closed, and the create page stays on
        // top for another attempt.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(topPage() instanceof NoticeCreateFragment);
    }

    @Test
    public void aSchoolNoticeIsForwardedToTheClass() {
        openNotices();
        waitRow(0, "Spring outing on Friday");
        click(R.id.schoolContainer);
        waitRow(1, "Sports day next month");
        openRow(1);
        // On a school notice's detail the right bar button opens the create page prefilled with
        // that notice's title.
        tap(R.id.bar_right);
        assertTrue(topPage() instanceof NoticeCreateFragment);
        assertEquals("Sports day next month", pageText(R.id.titleText));
        // Sending the forward returns to the school detail and shows the success toast.
        tap(R.id.bar_right);
        waitFor("the detail again", new Callable<Boolean>() {
            public Boolean call() {
                return topPage() instanceof NoticeDetailFragment;
            }
        });
        assertEquals(activity.getString(R.string.global_send_succeed), ShadowToast.getTextOfLatestToast());
        tap(R.id.bar_left);
        click(R.id.classContainer);
        waitRow(0, "Sports day next month");
        // The forwarded copy lands in the signed-in class, class_id "11", and keeps the original's
        // photo key.
        assertEquals("11", row(0).getStringForKey("class_id"));
        assertTrue(row(0).getJsonForKey("pics").getJsonForIndex(0).getStringForKey("key").endsWith("/photo1.jpg"));
    }

    @Test
    public void theMessageBoxListsPushMessagesAndOpensEachTargetKind() {
        signedIn();
        click(R.id.home_sidebar);
        ViewGroup menu = (ViewGroup) activity.findViewById(R.id.listContainer);
        // Finds the sidebar entry by its icon resource rather than by its position, and clicks it.
        for (int i = 0; i < menu.getChildCount(); i++) {
            if (((HomeMoreMenuItem) menu.getChildAt(i)).getIconResId() == R.drawable.home_push_new) {
                menu.getChildAt(i).performClick();
            }
        }
        idle();
        assertTrue(topPage() instanceof PushNoticeFragment);
        // Waits until at least six push messages are listed, one for each entry in targets.
        waitRow(5, null);
        shadowOf(list()).performItemClick(0);
        // Raw positions 0 and the last index are tapped without the header offset, and the page
        // stays on the message list.
        shadowOf(list()).performItemClick(list().getCount() - 1);
        assertTrue(topPage() instanceof PushNoticeFragment);
        assertEquals("Tom arrived at school.", ((TextView) list().getChildAt(1).findViewById(R.id.push_title)).getText()
                .toString());
        // newest first: arrival (no action), chat, homework, photo, notice, welcome (no action)
        Class<?>[] targets = { PushNoticeFragment.class, ChatRoomFragment.class, HomeworkDetailFragment.class,
                GalleryPhotoDetailFragment.class, NoticeDetailFragment.class, PushNoticeFragment.class };
        for (int i = 0; i < targets.length; i++) {
            tapRow(i);
            later(300);
            // Each row is tapped, given 300 ms to open its target, and checked against the class
            // in targets at the same index.
            assertTrue(i + ": " + topPage(), targets[i].isInstance(topPage()));
            if (topPage() instanceof NoticeDetailFragment) {
                waitFor("the notice", new Callable<Boolean>() {
                    public Boolean call() {
                        return "Spring outing on Friday".equals(pageText(R.id.titleText));
                    }
                });
            }
            // Rows with no action leave the message list on top, so Back is pressed only after a
            // row that opened another page.
            if (!(topPage() instanceof PushNoticeFragment)) {
                activity.onBackPressed();
                idle();
            }
        }
    }

    /** A detail whose reload fails (here: the token expired) keeps showing the cached notice. */
    @Test
    public void aFailedReloadKeepsTheCachedDetail() {
        openNotices();
        waitRow(0, "Spring outing on Friday");
        // The first opening loads the detail, and its content is kept for the next time.
        openRow(0);
        tap(R.id.bar_left);
        // With tokens expired, the second opening's reload fails with an alert, but the title
        // still shows the notice from the first load.
        server.expireTokens();
        openRow(0);
        waitFor("the expiry alert", new Callable<Boolean>() {
            public Boolean call() {
                return ShadowAlertDialog.getLatestAlertDialog() != null;
            }
        });
        assertEquals("Spring outing on Friday", pageText(R.id.titleText));
    }

    // ---- helpers

    private void openNotices() {
        // Signs in only when no activity is running yet, so a test that already called signedIn or
        // chooseClass keeps that state.
        if (activity == null) {
            signedIn();
        }
        click(R.id.noticeView);
    }

    private void tapRow(int index) {
        // Adds the header count so that index counts notice or reply items only, the same indexing
        // that rows() and row() use.
        shadowOf(list()).performItemClick(index + list().getHeaderViewsCount());
        idle();
    }

    private void openRow(int index) {
        tapRow(index);
        // Gives the page change 300 ms, then waits until the detail is on top and its title view
        // is actually shown.
        later(300);
        waitFor("the detail", new Callable<Boolean>() {
            public Boolean call() {
                View header = view(R.id.titleText);
                return topPage() instanceof NoticeDetailFragment && header.isShown();
            }
        });
    }

    private void send(String text) {
        ((TextView) view(R.id.ev_input_box)).setText(text);
        tap(R.id.btn_input_box);
    }

    private void scrollToEnd() {
        ListView list = list();
        // Selects the position one past the last row to move the list to its end.
        list.setSelection(rows().getCount());
        idle();
        // The container's scroll listener is called by hand with the idle state, and the tests
        // then expect the next page of rows.
        find(topPage().getView(), PullToRefreshListViewContainer.class).onScrollStateChanged(list,
                AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    /**
     * Returns a check that can be called at once or passed to waitFor, comparing the home notice
     * badge's text with count.
     */
    private Callable<Boolean> badge(final String count) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return count.equals(((TextView) activity.findViewById(R.id.homeNoticeUnreadView)
                        .findViewById(R.id.unreadNumText)).getText().toString());
            }
        };
    }

    /**
     * A null title accepts any row at that index; otherwise it matches the "title" key of a notice
     * or the "word" key of a reply.
     */
    private void waitRow(final int index, final String title) {
        waitFor("row " + index + " " + title, new Callable<Boolean>() {
            public Boolean call() {
                // list() is checked for null first because the top page may still lack a ListView
                // while it changes.
                return list() != null && rows().getCount() > index && (title == null || title.equals(row(index).getStringForKey("title"))
                        || title.equals(row(index).getStringForKey("word")));
            }
        });
    }

    private ListView list() {
        return find(topPage().getView(), ListView.class);
    }

    private Adapter rows() {
        // Assumes the list's adapter is a HeaderViewListAdapter; the wrapped adapter holds only
        // data rows, so header views never shift the indexes.
        return ((HeaderViewListAdapter) list().getAdapter()).getWrappedAdapter();
    }

    @SuppressWarnings("unchecked")
    private OTJson row(int index) {
        // Every item is a ListViewItemDataWrapperBase around an OTJson, and the raw JSON is what
        // the assertions read.
        return ((ListViewItemDataWrapperBase<OTJson>) rows().getItem(index)).getRawData();
    }
}
