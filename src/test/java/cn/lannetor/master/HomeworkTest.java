/*
 * Robolectric tests that drive the homework screens: the list, the create form with its checks and
 * leave prompt, the detail page with pictures and comments, and deleting. Most tests start with
 * openList, which signs in, opens the list page and waits for the expected row count; detail tests
 * then go through openDetail. Row indexes given to the helpers count data rows only, because row
 * and openDetail add the list's header count. tap calls idle after each click, so the next
 * assertion sees the result of the click.
 */
package cn.lannetor.master;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.lannetor.master.fragment.HomeworkCreateFragment;
import cn.lannetor.master.fragment.HomeworkDetailFragment;
import cn.lannetor.master.fragment.KidHomeworkFragment;

import java.util.Calendar;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Homework: the list, assigning one, its detail with comments, deleting it. */
public class HomeworkTest extends AppTestCase {

    @Test
    public void listShowsHomeworkWithTypeAndCounts() {
        // The fixture data gives two homework rows; row 0 works alone and row 1 needs a parent.
        ListView list = openList(2);
        View solo = row(list, 0);
        assertEquals("Count to twenty", text(solo, R.id.homework_title));
        assertEquals(View.VISIBLE, solo.findViewById(R.id.home_work_type_independence).getVisibility());
        // The hidden type marker must be INVISIBLE, not GONE, or this assertion fails.
        assertEquals(View.INVISIBLE, solo.findViewById(R.id.home_work_type_with_parent).getVisibility());
        View withParent = row(list, 1);
        assertEquals("Read a picture book", text(withParent, R.id.homework_title));
        assertEquals(View.VISIBLE, withParent.findViewById(R.id.home_work_type_with_parent).getVisibility());
        // The done and reply counts are shown with their labels, so these compare the whole
        // formatted strings.
        assertEquals("Done: 1", text(withParent, R.id.home_work_readnum));
        assertEquals("Replies: 1", text(withParent, R.id.home_work_replynum));
    }

    @Test
    public void assigningHomeworkAddsItToTheList() throws Exception {
        ListView list = openList(2);
        // The right bar button on the list page opens the create form, which then becomes the top
        // page.
        tap(topPage(), R.id.bar_right);
        HomeworkCreateFragment page = (HomeworkCreateFragment) topPage();
        type(page, R.id.titleText, "Plant a seed");
        type(page, R.id.contentText, "Plant a bean in a cup.");
        tap(page, R.id.mIndependentBox);
        // Today is accepted as the end day; the validation test shows that yesterday is not.
        pickDay(page, Calendar.getInstance());
        takePhoto(page);
        tap(page, R.id.bar_right);
        // The list grows from two rows to three, and the new homework is expected at row 0, above
        // the older ones.
        waitForRows(list, 3);
        View row = row(list, 0);
        assertEquals("Plant a seed", text(row, R.id.homework_title));
        assertEquals(View.VISIBLE, row.findViewById(R.id.home_work_type_independence).getVisibility());
        HomeworkDetailFragment detail = openDetail(list, 0);
        assertEquals("Plant a bean in a cup.", text(detail.getView(), R.id.contentText));
        // The one photo taken in the form comes back as one child of the detail's picture
        // container.
        assertEquals(1, pictures(detail).getChildCount());
    }

    @Test
    public void assigningChecksTitleContentAndDay() {
        openList(2);
        tap(topPage(), R.id.bar_right);
        HomeworkCreateFragment page = (HomeworkCreateFragment) topPage();
        // The checks run in a fixed order: title, then content, then end day. Each tap is made
        // with only the next field missing, so reordering the checks makes the wrong toast appear.
        tap(page, R.id.bar_right);
        assertToast(R.string.homework_create_title_empty);
        type(page, R.id.titleText, "Plant a seed");
        tap(page, R.id.bar_right);
        assertToast(R.string.homework_create_content_empty);
        type(page, R.id.contentText, "Plant a bean in a cup.");
        tap(page, R.id.bar_right);
        assertToast(R.string.homework_create_empty_end_date);
        // A past day is refused with the limit toast, and the end date field stays empty.
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        pickDay(page, yesterday);
        assertToast(R.string.homework_create_limit_time);
        assertEquals("", text(page.getView(), R.id.endDateText));
        // No save happened, so the form is still the top page.
        assertTrue(topPage() instanceof HomeworkCreateFragment);
    }

    @Test
    public void leavingWithTextAsksFirst() {
        openList(2);
        tap(topPage(), R.id.bar_right);
        HomeworkCreateFragment page = (HomeworkCreateFragment) topPage();
        type(page, R.id.titleText, "Plant a seed");
        // After any text has been typed, going back asks for confirmation first; confirming
        // returns to the list.
        tap(page, R.id.bar_left);
        confirm(activity.getString(R.string.homework_create_quit));
        assertTrue(topPage() instanceof KidHomeworkFragment);
    }

    @Test
    public void detailShowsHeaderPicturesAndComments() {
        // Row 1 is the homework done with a parent, which has one picture and one comment in the
        // fixture data.
        HomeworkDetailFragment detail = openDetail(openList(2), 1);
        View page = detail.getView();
        assertEquals("Read a picture book", text(page, R.id.titleText));
        assertEquals("Ms. Lin", text(page, R.id.nameText));
        assertEquals(View.VISIBLE, page.findViewById(R.id.withParentText).getVisibility());
        assertEquals("Done: 1", text(page, R.id.completeNumText));
        assertEquals(1, pictures(detail).getChildCount());
        // find returns a ListView under the detail page; the test uses it as the comment list.
        ListView comments = find(page, ListView.class);
        waitForRows(comments, 1);
        assertEquals("Tom read it twice.", text(row(comments, 0), R.id.contentText));
    }

    @Test
    public void aCommentIsAdded() {
        HomeworkDetailFragment detail = openDetail(openList(2), 1);
        ListView comments = find(detail.getView(), ListView.class);
        waitForRows(comments, 1);
        ((TextView) detail.getView().findViewById(R.id.ev_input_box)).setText("Well done, Tom!");
        tap(detail, R.id.btn_input_box);
        waitForRows(comments, 2);
        // The new comment is expected at row 0, above the existing one.
        assertEquals("Well done, Tom!", text(row(comments, 0), R.id.contentText));
        assertToast(R.string.global_send_succeed);
    }

    @Test
    public void tappingACommentRepliesUnderIt() {
        HomeworkDetailFragment detail = openDetail(openList(2), 1);
        final ListView comments = find(detail.getView(), ListView.class);
        waitForRows(comments, 1);
        // The first comment sits just after the headers, so its position equals the header count.
        // Clicking it turns the input box into a reply to that comment.
        shadowOf(comments).performItemClick(comments.getHeaderViewsCount());
        TextView input = (TextView) detail.getView().findViewById(R.id.ev_input_box);
        assertEquals("Reply to Tom's father", input.getHint().toString());
        input.setText("Thank you!");
        tap(detail, R.id.btn_input_box);
        // The reply must appear inside the first comment's sub container.
        waitFor("the reply", new Callable<Boolean>() {
            public Boolean call() {
                return ((ViewGroup) row(comments, 0).findViewById(R.id.commentSubContainer)).getChildCount() == 1;
            }
        });
        // The wrapped adapter still holds one comment, so the reply was not added as a top-level
        // row.
        assertEquals(1, ((HeaderViewListAdapter) comments.getAdapter()).getWrappedAdapter().getCount());
    }

    @Test
    public void deletingPopsBackAndTheListReloads() {
        ListView list = openList(2);
        HomeworkDetailFragment detail = openDetail(list, 0);
        // The right bar button on the detail page deletes the homework, after the dialog's
        // positive button confirms it.
        tap(detail, R.id.bar_right);
        button(AlertDialog.BUTTON_POSITIVE);
        // The list reloads from two rows to one, and the homework left is the other one.
        waitForRows(list, 1);
        assertTrue(topPage() instanceof KidHomeworkFragment);
        assertEquals("Read a picture book", text(row(list, 0), R.id.homework_title));
    }

    @Test
    public void removedHomeworkShowsNotExist() throws Exception {
        ListView list = openList(2);
        // The homework is removed on the server while the list still shows it, so opening the
        // first row loads a homework that no longer exists.
        api("/classroom/homework/remove/", "homework_id", "502");
        shadowOf(list).performItemClick(list.getHeaderViewsCount());
        final Fragment detail = topPage();
        later(250);
        waitForAlert(activity.getString(R.string.global_info_not_exist));
        // When the homework is missing, the comment input box is hidden as INVISIBLE.
        assertEquals(View.INVISIBLE, detail.getView().findViewById(R.id.inputBox).getVisibility());
    }

    /**
     * Signs in, opens the homework entry, and waits until the list holds rows data rows.
     */
    private ListView openList(int rows) {
        signedIn();
        click(R.id.homeworkView);
        ListView list = find(topPage().getView(), ListView.class);
        waitForRows(list, rows);
        return list;
    }

    /** Opens row i and waits until its header is filled. */
    private HomeworkDetailFragment openDetail(ListView list, int i) {
        // Adds the header count; with one header, i = 1 clicks adapter position 2.
        shadowOf(list).performItemClick(list.getHeaderViewsCount() + i);
        final HomeworkDetailFragment detail = (HomeworkDetailFragment) topPage();
        // The detail fills its header only after loading, so the test waits until the title is no
        // longer empty.
        later(250);
        waitFor("the homework header", new Callable<Boolean>() {
            public Boolean call() {
                return ((TextView) detail.getView().findViewById(R.id.titleText)).length() > 0;
            }
        });
        return detail;
    }

    /**
     * The picture container is nested inside the attachment list view, so it is looked up in two
     * steps.
     */
    private static LinearLayout pictures(HomeworkDetailFragment detail) {
        View attachments = detail.getView().findViewById(R.id.homeworkAttachmentList);
        return (LinearLayout) attachments.findViewById(R.id.imageContainer);
    }

    private static void tap(Fragment page, int id) {
        // The click is followed by idle, so work queued by the click settles before the caller
        // checks anything.
        page.getView().findViewById(id).performClick();
        idle();
    }

    /**
     * Sets the text directly with no idle, because typing queues nothing the tests wait on.
     */
    private static void type(Fragment page, int id, String value) {
        ((TextView) page.getView().findViewById(id)).setText(value);
    }

    /**
     * Opens the picker through the date holder, sets the day, and confirms it. Calendar.MONTH and
     * DatePicker.updateDate both count months from 0, so the values pass through unchanged.
     */
    private static void pickDay(Fragment page, Calendar day) {
        tap(page, R.id.dateHolder);
        ((DatePicker) page.getView().findViewById(R.id.datePicker)).updateDate(day.get(Calendar.YEAR),
                day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        tap(page, R.id.confirmText);
    }

    /** Taps the first picture slot, chooses the camera and answers with a JPEG. */
    private void takePhoto(Fragment page) throws Exception {
        // Only the first picture slot is used; it leads to a chooser whose item 0 is the camera.
        // The answer is a 64×48 image.
        LinearLayout slots = (LinearLayout) page.getView().findViewById(R.id.photoContainer);
        slots.getChildAt(0).findViewById(R.id.pictureIcon).performClick();
        chooseItem(0);
        answerCamera(64, 48);
    }

    private void assertToast(int res) {
        // Only the latest toast is compared, so a later toast hides an earlier one. idle runs
        // first so that a queued toast has been shown.
        idle();
        assertEquals(activity.getString(res), ShadowToast.getTextOfLatestToast());
    }

    private static View row(ListView list, int i) {
        // Builds a fresh row view with a null convertView, so the row reflects the adapter's data
        // even if it is not laid out on screen.
        return list.getAdapter().getView(list.getHeaderViewsCount() + i, null, list);
    }
}
