package cn.lannetor.master;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.lannetor.master.fragment.ChatRoomFragment;
import cn.lannetor.master.fragment.ClassManagerFragment;
import cn.lannetor.master.fragment.CompleteProfileFragment;
import cn.lannetor.master.fragment.KidPhotosFragment;
import cn.lannetor.master.fragment.KidsDetailsFragment;
import cn.lannetor.master.fragment.KidsPhotoPreviewFragment;

import com.drarador.base.OTJson;
import com.drarador.objectlist.ListViewItemDataWrapperBase;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import org.json.simple.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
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
        assertEquals(View.VISIBLE, page(R.id.memoText).getVisibility());
        assertEquals(activity.getString(R.string.kids_detail_photo_head_he, 2), pageText(R.id.headerText));
        // two tiles and the hidden "more" icon
        assertEquals(3, ((ViewGroup) page(R.id.photosContainer)).getChildCount());
        assertEquals(2, ((ViewGroup) page(R.id.contactContainer)).getChildCount());
        assertEquals(activity.getString(R.string.kids_detail_contact_format, "Father", "13900000101"), contact(0));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void addingAKidMakesItAppearInTheRoster() throws Exception {
        openRoster(3);
        tap(R.id.bar_text_right);
        assertTrue(topPage() instanceof CompleteProfileFragment);
        takeAvatar();
        fillForm("Ann", R.id.femaleText, 2020, 1, 3, 1, "13900000999");
        tap(R.id.bar_text_right);
        waitForRoster(4);
        assertEquals("Ann", cellName(3));
        assertTrue(((ListViewItemDataWrapperBase<OTJson>) list().getAdapter().getItem(3)).getRawData()
                .getStringForKey("logo_url").startsWith("http://api.m.school-portal.example/files/u"));
        openCell(3, "Ann");
        assertEquals(activity.getString(R.string.kids_detail_contact_format, "Mother", "13900000999"), contact(0));
        tap(R.id.bar_text_right);
        assertEquals("2020-02-03", pageText(R.id.birthdayText));
        assertTrue(page(R.id.femaleText).isSelected());
    }

    @Test
    public void editingAKidChangesIt() {
        openKid(0, "Tom");
        tap(R.id.bar_text_right);
        assertEquals("Tom", pageText(R.id.nameText));
        assertEquals("2019-03-05", pageText(R.id.birthdayText));
        assertTrue(page(R.id.maleText).isSelected());
        assertEquals("13900000102", phone(1).getText().toString());
        ((TextView) page(R.id.nameText)).setText("Tommy");
        phone(2).setText("13900000103");
        tap(R.id.bar_text_right);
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
        assertEquals(3, ((ViewGroup) page(R.id.contactContainer)).getChildCount());
    }

    @Test
    public void sendingTheDefaultPasswordReachesTheServer() {
        openKid(0, "Tom");
        ((ViewGroup) page(R.id.contactContainer)).getChildAt(1).findViewById(R.id.MsgButton).performClick();
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        waitFor("the sent message", new Callable<Boolean>() {
            public Boolean call() {
                return server.outbox().size() == 1;
            }
        });
        JSONObject sms = server.outbox().get(0);
        assertEquals("101", sms.get("kid_id"));
        assertEquals("13900000102", sms.get("telnum"));
        waitForToast(R.string.global_send_succeed);
    }

    @Test
    public void kidPhotosListAndPreview() {
        openKid(0, "Tom");
        tap(R.id.photosContainer);
        assertTrue(topPage() instanceof KidPhotosFragment);
        later(300);
        waitForList(2);
        shadowOf(list()).performItemClick(1);
        assertTrue(topPage() instanceof KidsPhotoPreviewFragment);
        later(100);
        assertEquals("2 / 2", pageText(R.id.pagerText));
        ((ViewPager) page(R.id.viewPager)).setCurrentItem(0);
        assertEquals("1 / 2", pageText(R.id.pagerText));
        tap(R.id.saveButton);
        waitForToast(R.string.gallery_save_succeed);
    }

    @Test
    public void contactingTheFamilyOpensTheKidsChatRoom() {
        openKid(0, "Tom");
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
        click(R.id.headerMiddle);
        shadowOf((ListView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.listView)).performItemClick(1);
        idle();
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
        assertEquals(View.GONE, page(R.id.memoText).getVisibility());
        assertEquals(activity.getString(R.string.kids_detail_photo_head_her, 1), pageText(R.id.headerText));
        ViewGroup photos = (ViewGroup) page(R.id.photosContainer);
        assertEquals(View.INVISIBLE, photos.getChildAt(1).getVisibility());
        // only the mother has a phone
        assertEquals(1, ((ViewGroup) page(R.id.contactContainer)).getChildCount());
        tap(R.id.bar_left);
        openCell(2, "Max");
        assertEquals(View.GONE, page(R.id.photosContainer).getVisibility());
        assertFalse(page(R.id.photosClickContainer).isClickable());
        assertEquals(View.VISIBLE, page(R.id.memoText).getVisibility());
    }

    @Test
    public void addFormAsksForEachMissingField() throws Exception {
        openRoster(3);
        tap(R.id.bar_text_right);
        saveExpecting(R.string.complete_profile_photo_hint);
        takeAvatar();
        saveExpecting(R.string.complete_profile_name_hint);
        ((TextView) page(R.id.nameText)).setText("Ann");
        saveExpecting(R.string.complete_profile_birthday_hint);
        tap(R.id.birthdayText);
        tap(R.id.confirmText);
        saveExpecting(R.string.complete_profile_gender_hint);
        tap(R.id.maleText);
        saveExpecting(R.string.complete_profile_mobile_hint);
        phone(0).setText("1390000");
        saveExpecting(R.string.complete_profile_mobile_error);
        assertTrue(topPage() instanceof CompleteProfileFragment);
    }

    @Test
    public void leavingTheFormAsksOnlyWhenSomethingWasEntered() {
        openRoster(3);
        tap(R.id.bar_text_right);
        tap(R.id.bar_left);
        assertTrue(topPage() instanceof ClassManagerFragment);
        tap(R.id.bar_text_right);
        phone(2).setText("13900000999");
        tap(R.id.bar_left);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.complete_profile_add_alert), shadowOf(alert).getMessage().toString());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(topPage() instanceof ClassManagerFragment);
    }

    // ---- helpers

    private void openRoster(int kids) {
        signedIn();
        click(R.id.classManagerView);
        assertTrue(topPage() instanceof ClassManagerFragment);
        waitForRoster(kids);
    }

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
        tap(R.id.bar_text_right);
        assertEquals(activity.getString(toast), ShadowToast.getTextOfLatestToast());
    }

    private void waitForToast(final int toast) {
        waitFor("the toast", new Callable<Boolean>() {
            public Boolean call() {
                return activity.getString(toast).equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    /** Takes a photo with the camera for the form's avatar. */
    private void takeAvatar() throws Exception {
        tap(R.id.uploadButton);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        idle();
        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        File file = new File(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", file);
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
        idle();
    }

    /** Fills the form: month from 0, the phone of role index roleIndex. */
    private void fillForm(String name, int genderId, int year, int month, int day, int roleIndex, String tel) {
        ((TextView) page(R.id.nameText)).setText(name);
        tap(genderId);
        tap(R.id.birthdayText);
        ((DatePicker) page(R.id.datePicker)).updateDate(year, month, day);
        tap(R.id.confirmText);
        phone(roleIndex).setText(tel);
    }

    private TextView phone(int roleIndex) {
        return (TextView) ((LinearLayout) page(R.id.contactContainer)).getChildAt(roleIndex).findViewById(R.id.MobileText);
    }

    private String contact(int row) {
        return ((TextView) ((ViewGroup) page(R.id.contactContainer)).getChildAt(row).findViewById(R.id.TelText))
                .getText().toString();
    }

    private String cellName(int index) {
        AbsListView list = list();
        View cell = list.getAdapter().getView(index, null, list);
        return ((TextView) cell.findViewById(R.id.nameText)).getText().toString();
    }

    /** Lets the main looper's clock run on, for the pages' delayed requests. */
    private static void later(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private View page(int id) {
        return topPage().getView().findViewById(id);
    }

    private String pageText(int id) {
        return ((TextView) page(id)).getText().toString();
    }

    private void tap(int id) {
        page(id).performClick();
        idle();
    }

    private AbsListView list() {
        return first(topPage().getView());
    }

    private static AbsListView first(View view) {
        if (view instanceof AbsListView) {
            return (AbsListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                AbsListView found = first(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
