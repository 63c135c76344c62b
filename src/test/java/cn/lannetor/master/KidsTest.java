/*
 * Robolectric tests for the class roster: the kids list, a kid's detail, the add and edit form,
 * sending a default password, kid photos, and the chat a kid opens. Each test signs in, reaches a
 * page by clicks, and then waits on Callable conditions that check the top page's type and
 * content. list() always looks up the list under the current top page, so the roster helpers also
 * check the page type before trusting a count. The tests rely on fixture data of three kids in
 * each class.
 */
package cn.lannetor.master;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.lannetor.master.fragment.AtKidsFragment;
import cn.lannetor.master.fragment.ChatCreateFragment;
import cn.lannetor.master.fragment.ChatRoomFragment;
import cn.lannetor.master.fragment.ClassManagerFragment;
import cn.lannetor.master.fragment.CompleteProfileFragment;
import cn.lannetor.master.fragment.KidPhotosFragment;
import cn.lannetor.master.fragment.KidsDetailsFragment;
import cn.lannetor.master.fragment.KidsPhotoPreviewFragment;
import cn.tormero.android.portable.util.KPreference;

import com.drarador.base.OTJson;
import com.drarador.objectlist.ListViewItemDataWrapperBase;

import java.util.concurrent.Callable;

import org.json.simple.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The class roster: kids list, kid detail, add and edit a kid, default password, kid photos. */
public class KidsTest extends AppTestCase {

    @Test
    public void rosterListsTheCurrentClassKids() {
        openRoster(3);
        assertEquals("Class 1A", pageText(R.id.bar_text_middle));
        assertEquals("Tom", cellName(0));
        assertEquals("Lily", cellName(1));
        assertEquals("Max", cellName(2));
    }

    @Test
    public void kidDetailShowsContactsAndPhotos() {
        openKid(0, "Tom");
        assertEquals("Class 1A", pageText(R.id.classText));
        assertEquals("Today: Present", pageText(R.id.attendanceText));
        assertEquals(View.VISIBLE, view(R.id.memoText).getVisibility());
        // The header uses the "he" string with a photo count of 2; detailHidesWhatTheKidLacks
        // checks the "her" string with a count of 1.
        assertEquals(activity.getString(R.string.kids_detail_photo_head_he, 2), pageText(R.id.headerText));
        // two tiles and the hidden "more" icon
        assertEquals(3, ((ViewGroup) view(R.id.photosContainer)).getChildCount());
        assertEquals(2, ((ViewGroup) view(R.id.contactContainer)).getChildCount());
        // Contact rows show the role and phone number through a format string.
        assertEquals(activity.getString(R.string.kids_detail_contact_format, "Father", "13900000101"), contact(0));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void addingAKidMakesItAppearInTheRoster() throws Exception {
        openRoster(3);
        // The right bar text on the roster opens the add form.
        tap(R.id.bar_text_right);
        assertTrue(topPage() instanceof CompleteProfileFragment);
        takeAvatar();
        // Months count from 0, so month 1 is February and the birthday reads "2020-02-03". The
        // phone goes to role index 1, which the detail later shows as the Mother contact.
        fillForm("Ann", R.id.femaleText, 2020, 1, 3, 1, "13900000999");
        tap(R.id.bar_text_right);
        // The roster grows from three kids to four, and the new kid is expected last, at index 3.
        waitForRoster(4);
        assertEquals("Ann", cellName(3));
        // The uploaded avatar's address is stored in the kid's logo_url field.
        assertTrue(((ListViewItemDataWrapperBase<OTJson>) list().getAdapter().getItem(3)).getRawData()
                .getStringForKey("logo_url").startsWith("http://api.m.school-portal.example/files/u"));
        openCell(3, "Ann");
        assertEquals(activity.getString(R.string.kids_detail_contact_format, "Mother", "13900000999"), contact(0));
        // On the detail page the same bar button opens the form again, filled in for editing.
        tap(R.id.bar_text_right);
        assertEquals("2020-02-03", pageText(R.id.birthdayText));
        assertTrue(view(R.id.femaleText).isSelected());
    }

    @Test
    public void editingAKidChangesIt() {
        openKid(0, "Tom");
        tap(R.id.bar_text_right);
        assertEquals("Tom", pageText(R.id.nameText));
        assertEquals("2019-03-05", pageText(R.id.birthdayText));
        assertTrue(view(R.id.maleText).isSelected());
        // phone(1) is the second role's field, which already holds this kid's second number.
        assertEquals("13900000102", phone(1).getText().toString());
        ((TextView) view(R.id.nameText)).setText("Tommy");
        // Filling a third role's phone adds a third contact row on the detail page.
        phone(2).setText("13900000103");
        tap(R.id.bar_text_right);
        // The wait has two stages: first the detail page must be back on top, then after
        // later(400) its name must show the edit.
        waitFor("back on the detail", new Callable<Boolean>() {
            public Boolean call() {
                return topPage() instanceof KidsDetailsFragment;
            }
        });
        later(400);
        waitFor("the edited detail", new Callable<Boolean>() {
            public Boolean call() {
                return "Tommy".equals(pageText(R.id.nameText));
            }
        });
        assertEquals(3, ((ViewGroup) view(R.id.contactContainer)).getChildCount());
    }

    @Test
    public void sendingTheDefaultPasswordReachesTheServer() {
        openKid(0, "Tom");
        ((ViewGroup) view(R.id.contactContainer)).getChildAt(1).findViewById(R.id.MsgButton).performClick();
        idle();
        // The positive dialog button confirms the send; the request then appears in the test
        // server's outbox.
        button(DialogInterface.BUTTON_POSITIVE);
        waitFor("the sent message", new Callable<Boolean>() {
            public Boolean call() {
                return server.outbox().size() == 1;
            }
        });
        JSONObject sms = server.outbox().get(0);
        assertEquals("101", sms.get("kid_id"));
        assertEquals("13900000102", sms.get("telnum"));
        waitForToast(activity.getString(R.string.global_send_succeed));
    }

    @Test
    public void kidPhotosListAndPreview() {
        openKid(0, "Tom");
        // Tapping the photo strip opens the photos page, which is expected to list two pictures.
        tap(R.id.photosContainer);
        assertTrue(topPage() instanceof KidPhotosFragment);
        later(300);
        waitForList(2);
        // Clicking item 1 opens the preview on the second picture. The counter is 1-based, so it
        // reads "2 / 2", and paging to item 0 makes it read "1 / 2".
        shadowOf(list()).performItemClick(1);
        assertTrue(topPage() instanceof KidsPhotoPreviewFragment);
        later(100);
        assertEquals("2 / 2", pageText(R.id.pagerText));
        ((ViewPager) view(R.id.viewPager)).setCurrentItem(0);
        assertEquals("1 / 2", pageText(R.id.pagerText));
        tap(R.id.saveButton);
        waitForToast(activity.getString(R.string.gallery_save_succeed));
    }

    @Test
    public void contactingTheFamilyOpensTheKidsChatRoom() {
        openKid(0, "Tom");
        // The contact button opens a chat room titled with the kid's name.
        tap(R.id.contactButton);
        assertTrue(topPage() instanceof ChatRoomFragment);
        assertEquals("Tom", pageText(R.id.bar_text_middle));
        waitFor("Tom's messages", new Callable<Boolean>() {
            public Boolean call() {
                return list().getAdapter().getCount() > 0;
            }
        });
        ((ChatRoomFragment) topPage()).popTopFragment();
    }

    @Test
    public void rosterFollowsTheChosenClass() {
        signedIn();
        // Choosing class index 1 before opening the roster switches it to the second class.
        chooseClass(1);
        click(R.id.classManagerView);
        waitForRoster(3);
        assertEquals("Class 1B", pageText(R.id.bar_text_middle));
        assertEquals("Mia", cellName(0));
        openCell(2, "Zoe");
        assertEquals("Class 1B", pageText(R.id.classText));
    }

    @Test
    public void detailHidesWhatTheKidLacks() {
        openKid(1, "Lily");
        assertEquals(View.GONE, view(R.id.memoText).getVisibility());
        assertEquals(activity.getString(R.string.kids_detail_photo_head_her, 1), pageText(R.id.headerText));
        ViewGroup photos = (ViewGroup) view(R.id.photosContainer);
        // With one photo, the second tile is INVISIBLE rather than removed.
        assertEquals(View.INVISIBLE, photos.getChildAt(1).getVisibility());
        // only the mother has a phone
        assertEquals(1, ((ViewGroup) view(R.id.contactContainer)).getChildCount());
        tap(R.id.bar_left);
        openCell(2, "Max");
        // A kid with no photos has the strip GONE, and its click container is not clickable.
        assertEquals(View.GONE, view(R.id.photosContainer).getVisibility());
        assertFalse(view(R.id.photosClickContainer).isClickable());
        assertEquals(View.VISIBLE, view(R.id.memoText).getVisibility());
    }

    @Test
    public void addFormAsksForEachMissingField() throws Exception {
        openRoster(3);
        tap(R.id.bar_text_right);
        // The form checks fields in a fixed order: photo, name, birthday, gender, mobile present,
        // then mobile format. Confirming the picker unchanged still counts as a chosen birthday.
        saveExpecting(R.string.complete_profile_photo_hint);
        takeAvatar();
        saveExpecting(R.string.complete_profile_name_hint);
        ((TextView) view(R.id.nameText)).setText("Ann");
        saveExpecting(R.string.complete_profile_birthday_hint);
        tap(R.id.birthdayText);
        tap(R.id.confirmText);
        saveExpecting(R.string.complete_profile_gender_hint);
        tap(R.id.maleText);
        saveExpecting(R.string.complete_profile_mobile_hint);
        // A seven-digit number passes the empty check but fails the format check.
        phone(0).setText("1390000");
        saveExpecting(R.string.complete_profile_mobile_error);
        assertTrue(topPage() instanceof CompleteProfileFragment);
    }

    @Test
    public void leavingTheFormAsksOnlyWhenSomethingWasEntered() {
        // Leaving an untouched form returns to the roster with no dialog; after a phone is typed,
        // a confirmation is asked first.
        openRoster(3);
        tap(R.id.bar_text_right);
        tap(R.id.bar_left);
        assertTrue(topPage() instanceof ClassManagerFragment);
        tap(R.id.bar_text_right);
        phone(2).setText("13900000999");
        tap(R.id.bar_left);
        confirm(activity.getString(R.string.complete_profile_add_alert));
        assertTrue(topPage() instanceof ClassManagerFragment);
    }

    @Test
    public void theKidPickerClosesAfterTheActivityIsRecreated() throws Exception {
        // The user_guide preference is set to true before signing in.
        KPreference.getEditor(RuntimeEnvironment.getApplication()).putBoolean("user_guide", true).commit();
        signedIn();
        click(R.id.chatButton);
        tap(R.id.bar_right);
        tap(R.id.mChatSelector);
        assertTrue(topPage() instanceof AtKidsFragment);
        waitForRows(list(), 3);
        shadowOf(list()).performItemClick(0);
        // The activity is recreated while the kid picker is on top; back must then close the
        // picker and return to the chat create page.
        recreate();
        activity.onBackPressed();
        assertTrue(topPage() instanceof ChatCreateFragment);
    }

    // ---- helpers

    private void openRoster(int kids) {
        signedIn();
        click(R.id.classManagerView);
        assertTrue(topPage() instanceof ClassManagerFragment);
        waitForRoster(kids);
    }

    /**
     * Checks the page type as well as the count, because list() reads whichever page is on top.
     */
    private void waitForRoster(final int kids) {
        waitFor("the roster", new Callable<Boolean>() {
            public Boolean call() {
                return topPage() instanceof ClassManagerFragment && list().getAdapter().getCount() == kids;
            }
        });
    }

    private void openKid(int index, String name) {
        openRoster(3);
        openCell(index, name);
    }

    /**
     * Clicks the adapter position directly, without adding any header offset, and waits until the
     * detail shows the expected name.
     */
    private void openCell(int index, final String name) {
        shadowOf(list()).performItemClick(index);
        waitFor("the detail of " + name, new Callable<Boolean>() {
            public Boolean call() {
                return topPage() instanceof KidsDetailsFragment && name.equals(pageText(R.id.nameText));
            }
        });
    }

    private void waitForList(final int count) {
        waitFor("the list", new Callable<Boolean>() {
            public Boolean call() {
                return list().getAdapter().getCount() == count;
            }
        });
    }

    private void saveExpecting(int toast) {
        // Taps save, then expects the named hint as the latest toast.
        tap(R.id.bar_text_right);
        assertEquals(activity.getString(toast), ShadowToast.getTextOfLatestToast());
    }

    /** Takes a photo with the camera for the form's avatar. */
    private void takeAvatar() throws Exception {
        // answerCamera returns the intent it answered, and the test checks that it was an image
        // capture.
        tap(R.id.uploadButton);
        chooseItem(0);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, answerCamera(40, 30).getAction());
    }

    /** Fills the form: month from 0, the phone of role index roleIndex. */
    private void fillForm(String name, int genderId, int year, int month, int day, int roleIndex, String tel) {
        ((TextView) view(R.id.nameText)).setText(name);
        tap(genderId);
        tap(R.id.birthdayText);
        ((DatePicker) view(R.id.datePicker)).updateDate(year, month, day);
        tap(R.id.confirmText);
        phone(roleIndex).setText(tel);
    }

    private TextView phone(int roleIndex) {
        // The form's contact container has one child per role, in role order, and each holds a
        // MobileText field.
        return (TextView) ((LinearLayout) view(R.id.contactContainer)).getChildAt(roleIndex).findViewById(R.id.MobileText);
    }

    private String contact(int row) {
        // Reads the number text from the detail page's contact row at the given position.
        return text(((ViewGroup) view(R.id.contactContainer)).getChildAt(row), R.id.TelText);
    }

    /**
     * Builds the cell with a null convertView, so the name comes from the adapter even for cells
     * not on screen.
     */
    private String cellName(int index) {
        AbsListView list = list();
        return text(list.getAdapter().getView(index, null, list), R.id.nameText);
    }

    private AbsListView list() {
        // Matches any AbsListView, so the same helper serves whatever list the top page holds.
        return find(topPage().getView(), AbsListView.class);
    }
}
