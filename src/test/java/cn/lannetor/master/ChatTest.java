/*
 * Robolectric tests of the chat index, a kid's room and the new-chat page, all reached from the
 * home's chat button. Rows are read through list(), which takes the first ListView on the top
 * page, and rowsAdapter(), which strips the header wrapper so row 0 is the first data row. Clicks
 * through the shadow list use absolute positions instead, so they add one for the header. Messages
 * are seeded and read back with api() calls to the test server's send and history paths. pull()
 * drags the list's pull-to-refresh parent. Open rooms keep polling, so leave() pops pages after
 * every test.
 */
package cn.lannetor.master;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.lannetor.master.fragment.AtKidsFragment;
import cn.lannetor.master.fragment.ChatCreateFragment_;
import cn.lannetor.master.fragment.ChatIndexFragment_;
import cn.lannetor.master.fragment.ChatRoomFragment_;

import com.handmark.pulltorefresh.library.PullToRefreshBase;

import java.util.concurrent.Callable;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Chat: the index, a kid's room with paging, sending text or a photo, and a new chat to chosen kids. */
public class ChatTest extends AppTestCase {

    @Test
    public void indexListsConversationsNewestFirstWithUnreadFlags() {
        openIndex();
        assertEquals(2, rows());
        assertEquals("Lily", rowText(0, R.id.titleText));
        assertEquals("Her drawing from home.", rowText(0, R.id.contentText));
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.newFlagImage).getVisibility());
        assertEquals("Tom", rowText(1, R.id.titleText));
    }

    @Test
    public void roomLoadsLatestPageThenOlderOnPull() throws Exception {
        signedIn();
        // Twenty-three notes go to Tom (uid 101) before his room opens; with his two seeded
        // messages that makes 25.
        for (int i = 1; i <= 23; i++) {
            api("/classroom/chat/send/", "to_uid", "101", "word", "note " + i);
        }
        openRoom("Tom");
        // The first page holds the 20 newest messages, notes 4 to 23, since 23 - 20 + 1 = 4.
        waitForRows(20);
        assertEquals("note 23", rowText(19, R.id.rightText));
        assertEquals("note 4", rowText(0, R.id.rightText));
        // One pull fetches the older five, notes 1 to 3 and the two seeded messages, so row 0
        // becomes the seed greeting.
        pull();
        waitForRows(25);
        assertEquals("Good morning, Tom has a cold today.", rowText(0, R.id.leftText));
        assertEquals("note 23", rowText(24, R.id.rightText));
        // A second pull finds nothing older; the refresh must still end and the row count stay at
        // 25.
        pull();
        waitForPullEnd();
        assertEquals(25, rows());
    }

    @Test
    public void pollsBringInMessagesSentElsewhereEachOnce() throws Exception {
        openRoom("Tom");
        waitForRows(2);
        // Each API send is a message the room did not send itself. waitForRows needs exactly 3 and
        // then exactly 4, so a poll that added one twice would miss the count.
        api("/classroom/chat/send/", "to_uid", "101", "word", "From the office");
        waitForRows(3);
        api("/classroom/chat/send/", "to_uid", "101", "word", "And from home");
        waitForRows(4);
        assertEquals("From the office", rowText(2, R.id.rightText));
        assertEquals("And from home", rowText(3, R.id.rightText));
    }

    @Test
    public void openingARoomClearsItsUnreadFlagAlsoAfterARefresh() throws Exception {
        openRoom("Lily");
        waitForRows(2);
        // Back from Lily's room returns to the index, where her flag in row 0 is now gone while
        // Tom's in row 1 stays.
        tap(R.id.bar_left);
        assertEquals(View.GONE, flag(0));
        assertEquals(View.VISIBLE, flag(1));
        // The refresh reloads the index, and Lily's flag must stay cleared.
        pull();
        waitForPullEnd();
        assertEquals(View.GONE, flag(0));
        assertEquals(View.VISIBLE, flag(1));
    }

    @Test
    public void aFailedSendKeepsTheTextAndSaysSo() {
        openRoom("Tom");
        waitForRows(2);
        // Sending with an empty box shows no toast at all.
        tap(R.id.btn_input_box);
        assertEquals(null, ShadowToast.getTextOfLatestToast());
        // Expired tokens make the send fail; the typed text must remain in the box and no row may
        // be added.
        server.expireTokens();
        ((TextView) view(R.id.ev_input_box)).setText("Are you there?");
        tap(R.id.btn_input_box);
        waitForToast(activity.getString(R.string.global_send_failed));
        assertEquals("Are you there?", pageText(R.id.ev_input_box));
        assertEquals(2, rows());
    }

    @Test
    public void sendingTextAppendsItAndTheServerStoresIt() throws Exception {
        openRoom("Tom");
        waitForRows(2);
        TextView box = (TextView) view(R.id.ev_input_box);
        box.setText("See you tomorrow");
        tap(R.id.btn_input_box);
        waitForRows(3);
        assertEquals("See you tomorrow", rowText(2, R.id.rightText));
        // A successful send empties the box.
        assertEquals("", box.getText().toString());
        JSONArray stored = messages("101");
        // The server's history comes oldest first, so its last entry is the message just sent.
        assertEquals("See you tomorrow", ((JSONObject) stored.get(stored.size() - 1)).get("word"));
    }

    @Test
    public void theEmotionDeleteKeyTakesOneCharacterAfterALoneBracket() {
        openRoom("Tom");
        waitForRows(2);
        EditText box = (EditText) view(R.id.ev_input_box);
        box.setText("See you]");
        // The cursor goes after the eighth character, the end of "See you]".
        box.setSelection(8);
        // chatting_switch opens the emotion keys.
        tap(R.id.chatting_switch);
        // as on a device: the window has focus and the keyboard binds to the focused field
        box.getViewRootImpl().windowFocusChanged(true);
        box.onCreateInputConnection(new EditorInfo());
        GridView keys = find(view(R.id.smile_page), GridView.class);
        // The last key of the emotion grid is the delete key, and it must remove only the bracket.
        keys.performItemClick(null, keys.getCount() - 1, 0);
        idle();
        assertEquals("See you", box.getText().toString());
    }

    @Test
    public void sendingATakenPhotoAppendsIt() throws Exception {
        openRoom("Tom");
        waitForRows(2);
        tap(R.id.action_switch);
        tap(R.id.action_take_photo);
        // The camera answers with a 64 by 48 picture, which the dialog's positive button then
        // confirms.
        answerCamera(64, 48);
        button(DialogInterface.BUTTON_POSITIVE);
        waitForRows(3);
        assertEquals(View.VISIBLE, row(2).findViewById(R.id.rightPicImage).getVisibility());
        JSONArray stored = messages("101");
        JSONObject last = (JSONObject) stored.get(stored.size() - 1);
        // The stored message carries one picture in its pics array.
        assertEquals(1, ((JSONArray) last.get("pics")).size());
    }

    @Test
    public void newChatToTwoChosenKidsSendsToBoth() throws Exception {
        openCreate();
        ((TextView) view(R.id.wordText)).setText("Trip on Friday");
        // Positions 1 and 3 choose the first and third kids, so the counter reads 2. The checks
        // below find the word at 101 and 103 but not at 102.
        chooseKids(1, 3);
        assertEquals("2", pageText(R.id.atNumText));
        tap(R.id.bar_right);
        waitFor("the index again", new Callable<Boolean>() {
            public Boolean call() {
                return topPage() instanceof ChatIndexFragment_;
            }
        });
        // Max had no conversation before, so the index grows from 2 to 3 rows with his new one on
        // top.
        waitForRows(3);
        assertEquals("Max", rowText(0, R.id.titleText));
        assertEquals("Trip on Friday", word(messages("101")));
        assertEquals("Trip on Friday", word(messages("103")));
        assertEquals("Her drawing from home.", word(messages("102")));
    }

    @Test
    public void newChatNeedsWordsAndKidsAndShowsTheServersRefusal() {
        openCreate();
        // Send stays disabled until some words are typed.
        assertFalse(view(R.id.bar_right).isEnabled());
        ((TextView) view(R.id.wordText)).setText("Trip on Friday");
        assertTrue(view(R.id.bar_right).isEnabled());
        tap(R.id.bar_right);
        // Words without any kid are refused on the page itself with the empty-contact toast.
        assertEquals(activity.getString(R.string.chat_notice_empty_contact), ShadowToast.getTextOfLatestToast());
        chooseKids(1);
        server.expireTokens();
        tap(R.id.bar_right);
        // The server's refusal text is shown as given, and the page stays open.
        waitForToast("access token expired");
        assertTrue(topPage() instanceof ChatCreateFragment_);
    }

    @Test
    public void leavingNewMessageAtOnceClosesIt() {
        openCreate();
        // With nothing typed, leaving asks nothing; running 300 ms of later work lets the page
        // close.
        tap(R.id.bar_left);
        later(300);
        assertTrue(topPage() instanceof ChatIndexFragment_);
    }

    @Test
    public void aKidTappedAgainIsUnchosenAndTheChoiceIsKept() {
        openCreate();
        // Tapping the first kid twice unchooses him and leaves only the second kid, so the counter
        // reads 1.
        chooseKids(1, 2, 1);
        assertEquals("1", pageText(R.id.atNumText));
        // Reopening the selector must show that choice: row 0 unticked, row 1 ticked.
        tap(R.id.mChatSelector);
        waitForRows(3);
        assertFalse(row(0).findViewById(R.id.pic_upload_pic_tick).isSelected());
        assertTrue(row(1).findViewById(R.id.pic_upload_pic_tick).isSelected());
    }

    // ---- helpers

    private void openCreate() {
        openIndex();
        // The index's right bar opens the new-chat page.
        tap(R.id.bar_right);
        assertTrue(topPage() instanceof ChatCreateFragment_);
    }

    /** Opens the kid list from the selector, taps the given rows (1 is the first kid) and confirms. */
    private void chooseKids(int... positions) {
        tap(R.id.mChatSelector);
        assertTrue(topPage() instanceof AtKidsFragment);
        waitForRows(3);
        for (int p : positions) {
            // performItemClick takes the absolute position, so 1 is the first kid after the
            // header.
            shadowOf(list()).performItemClick(p);
        }
        tap(R.id.bar_right);
    }

    private void openIndex() {
        // Signs in every time, unlike openRoom, so it begins a test rather than following other
        // steps.
        signedIn();
        click(R.id.chatButton);
        assertTrue(topPage() instanceof ChatIndexFragment_);
        waitForRows(2);
    }

    /** Opens the index, then the room of the kid named name. */
    private void openRoom(String name) {
        // Signing in only when no activity exists lets a test seed messages through the API after
        // signing in and before opening the room.
        if (activity == null) {
            signedIn();
        }
        click(R.id.chatButton);
        waitForRows(2);
        for (int i = 0; i < rows(); i++) {
            if (rowText(i, R.id.titleText).equals(name)) {
                // Index i counts data rows, while the shadow click needs the absolute position,
                // one header later.
                shadowOf(list()).performItemClick(i + 1);
                break;
            }
        }
        assertTrue(topPage() instanceof ChatRoomFragment_);
    }

    @After
    public void leave() {
        // popping the pages stops the rooms' polls, which would reach the next test's server
        for (int i = 0; i < 5 && activity != null && topPage() != null; i++) {
            activity.popTopFragment();
        }
    }

    private int flag(int row) {
        return row(row).findViewById(R.id.newFlagImage).getVisibility();
    }

    /**
     * Scrolls the top page's list to its start, then drags it down and lets go. A poll running
     * then would take the one-request lock, so the drag waits for it to end.
     */
    private void pull() throws InterruptedException {
        list().setSelection(0);
        idle();
        Thread.sleep(500);
        idle();
        View ptr = ptr();
        long t = SystemClock.uptimeMillis();
        // The same drag as on the attendance grid: press at y 20, move every 40 down to 600, then
        // release.
        ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 20, 0));
        for (int y = 40; y <= 600; y += 40) {
            ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 600, 0));
        idle();
    }

    @SuppressWarnings("unchecked")
    private PullToRefreshBase<ListView> ptr() {
        // The ListView sits two levels inside the pull-to-refresh view.
        return (PullToRefreshBase<ListView>) list().getParent().getParent();
    }

    private void waitForPullEnd() {
        waitFor("the pull to end", new Callable<Boolean>() {
            public Boolean call() {
                return !ptr().isRefreshing();
            }
        });
    }

    private ListView list() {
        return find(topPage().getView(), ListView.class);
    }

    private ListAdapter rowsAdapter() {
        ListAdapter adapter = list().getAdapter();
        return adapter instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) adapter).getWrappedAdapter() : adapter;
    }

    private int rows() {
        // Returning -1 when there is no list or adapter lets waitForRows keep waiting while a page
        // is still being built.
        return list() == null || list().getAdapter() == null ? -1 : rowsAdapter().getCount();
    }

    private View row(int i) {
        // Each row is built with no recycled view, so data rows are read whether or not they are
        // on screen.
        return rowsAdapter().getView(i, null, list());
    }

    private String rowText(int i, int id) {
        return text(row(i), id);
    }

    private void waitForRows(final int n) {
        waitFor(n + " rows", new Callable<Boolean>() {
            public Boolean call() {
                return rows() == n;
            }
        });
    }

    /** The messages the server holds with a kid's family, oldest first. */
    private JSONArray messages(String kidId) throws Exception {
        // Asks for up to 1000 messages; the list sits under the reply's data key.
        return (JSONArray) ((JSONObject) api("/classroom/chat/history/", "to_uid", kidId, "oldest_msg_id",
                "999999999", "num", "1000")).get("data");
    }

    private static String word(JSONArray messages) {
        // Returns the word of the last, newest message.
        return (String) ((JSONObject) messages.get(messages.size() - 1)).get("word");
    }
}
