/*
 * Robolectric tests, run with native graphics, for the settings area reached from the home: the
 * portal page, avatar changes through the camera or the image picker, the password form, feedback,
 * the help and about web pages, the upgrade mark, logout, the profile page and image preview. Each
 * test reaches the PortalFragment through portal() and acts by clicking views that in() finds
 * inside a page's view. Results are checked on the page, in toasts and alert dialogs, or on the
 * `server` fixture's account and feedback records. Device images are seeded with picture(album,
 * name, width, height). An uploaded avatar is read back from its logo URL with ImageIO and
 * compared by pixel size, and the avatar shown on the portal is matched against Universal Image
 * Loader's memory cache.
 */
package cn.lannetor.master;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.lannetor.master.fragment.ImagePickerFragment;
import cn.lannetor.master.fragment.ImagePreviewFragment;
import cn.lannetor.master.fragment.PortalFragment;
import cn.lannetor.master.fragment.WebViewFragment;
import cn.lannetor.master.fragment.portal.FeedbackFragment;
import cn.lannetor.master.fragment.portal.PasswordFragment;
import cn.lannetor.master.fragment.portal.UserProfileFragment;
import cn.tormero.android.portable.image.GalleryListData;
import cn.tormero.android.portable.image.ImageData;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.List;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Settings from the home: the portal, avatar, password, feedback, web pages, version, logout, profile, picker. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PortalTest extends AppTestCase {
    /**
     * The query suffix the portal adds to a logo URL when loading the avatar, so assertShows looks
     * up the cache under the base URL plus this suffix.
     */
    private static final String LOGO = "?imageView/1/w/80/h/80/q/85";

    @Test
    public void portalShowsTheUsersLogoAndItsRows() {
        Fragment page = portal();
        assertEquals(activity.getString(R.string.tab_bar_item_setting), text(page.getView(), R.id.bar_text_middle));
        assertShows(page, "http://api.m.school-portal.example/files/teacher.png" + LOGO);
        ViewGroup rows = (ViewGroup) in(page, R.id.bottomContainer);
        // The bottom container holds four rows, checked in order below.
        assertEquals(4, rows.getChildCount());
        assertEquals("Feedback", rowText(page, 0));
        assertEquals("Help", rowText(page, 1));
        // The version row is the formatted title for version "1.0" followed by a build suffix.
        assertEquals(activity.getString(R.string.portal_version_title, "1.0") + " b141219", rowText(page, 2));
        assertEquals("About", rowText(page, 3));
    }

    @Test
    public void avatarChangeThroughThePickerUploadsAndTheNewLogoShows() throws Exception {
        // Two images go into the same album; grid position 0 is the one added last, so
        // tick(picker, 0) picks new.jpg, whose 300 by 200 size is checked at the server.
        picture("Camera", "old.jpg", 120, 90);
        picture("Camera", "new.jpg", 300, 200);
        Fragment page = portal();
        ImagePickerFragment picker = openPicker(page);
        tick(picker, 0);
        // Ticking an image closes the picker at once and returns to the portal, where the send
        // confirmation is answered.
        assertSame(page, topPage());
        confirm(activity.getString(R.string.global_send_confirm));
        waitFor("the new logo at the server", new Callable<Boolean>() {
            public Boolean call() {
                // The upload is done once the account's logo URL no longer ends with the starting
                // teacher.png.
                return !server.account("teacher").get("logo_url").toString().endsWith("teacher.png");
            }
        });
        String logo = server.account("teacher").get("logo_url").toString();
        // Reads the stored image back over its URL to prove the full-size picture was uploaded.
        BufferedImage stored = ImageIO.read(new URL(logo));
        assertEquals(300, stored.getWidth());
        assertEquals(200, stored.getHeight());
        assertShows(page, logo + LOGO);
        assertEquals(activity.getString(R.string.global_submit_succeed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cameraPhotoAsksBeforeSending() throws Exception {
        Fragment page = portal();
        click(R.id.setting_account_container);
        chooseItem(0);
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // Clears recorded alerts so that the null check below sees only dialogs raised after the
        // cancelled camera result.
        ShadowAlertDialog.reset();
        // A cancelled camera result must not ask for confirmation, so no alert appears.
        shadowOf(activity).receiveResult(camera, Activity.RESULT_CANCELED, null);
        idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        click(R.id.setting_account_container);
        chooseItem(0);
        // This time the camera answers with a 64 by 48 photo, which brings up the send
        // confirmation.
        answerCamera(64, 48);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.global_send_confirm), shadowOf(ask).getMessage().toString());
        // Declining the confirmation closes the dialog and leaves the server's logo unchanged.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(ask.isShowing());
        assertTrue(server.account("teacher").get("logo_url").toString().endsWith("teacher.png"));
        assertSame(page, topPage());
    }

    @Test
    public void passwordChangeMakesTheNextSignInNeedTheNewOne() {
        Fragment page = portal();
        submitPassword("123456", "654321", "654321");
        waitForToast(activity.getString(R.string.global_submit_succeed));
        assertSame(page, topPage());
        // Logging out starts another activity; launch makes it the current one, so signIn acts on
        // the login screen.
        activity.logout();
        launch(shadowOf(activity).getNextStartedActivity());
        signIn("teacher", "123456");
        // The old password is refused with the login error toast before the new one is tried.
        waitForToast(activity.getString(R.string.login_error_message));
        signIn("teacher", "654321");
        waitForHome();
    }

    @Test
    public void wrongOldPasswordShowsTheServersMessage() {
        portal();
        Fragment page = submitPassword("000000", "654321", "654321");
        // The toast shows the server's own error text, and the page stays on the password form.
        waitForToast("old password is wrong");
        assertSame(page, topPage());
        assertEquals("123456", server.account("teacher").get("password"));
    }

    @Test
    public void passwordFormStopsBeforeTheServer() {
        portal();
        // Each case fails a check in the form itself, so the toast is read at once without waiting
        // for a server reply.
        submitPassword("", "654321", "654321");
        assertEquals(activity.getString(R.string.password_old_empty), ShadowToast.getTextOfLatestToast());
        // A five-character new password is enough to trigger the length message.
        submitPassword("123456", "65432", "65432");
        assertEquals(activity.getString(R.string.password_length_less), ShadowToast.getTextOfLatestToast());
        submitPassword("123456", "654321", "654322");
        assertEquals(activity.getString(R.string.password_confirm_error), ShadowToast.getTextOfLatestToast());
        // None of the three attempts reached the server, so the stored password is still the
        // starting one.
        assertEquals("123456", server.account("teacher").get("password"));
    }

    @Test
    public void feedbackIsStored() {
        Fragment portal = portal();
        FeedbackFragment page = (FeedbackFragment) openRow(portal, 0);
        ((TextView) in(page, R.id.contentText)).setText("The album loads slowly");
        in(page, R.id.bar_right).performClick();
        waitForToast(activity.getString(R.string.global_submit_succeed));
        assertSame(portal, topPage());
        List<?> stored = server.feedback();
        // Exactly one feedback record is stored, and it contains the submitted text.
        assertEquals(1, stored.size());
        assertTrue(stored.get(0).toString().contains("The album loads slowly"));
    }

    @Test
    public void feedbackNeedsTextAndAsksBeforeDroppingIt() {
        Fragment portal = portal();
        FeedbackFragment page = (FeedbackFragment) openRow(portal, 0);
        TextView content = (TextView) in(page, R.id.contentText);
        // Setting text and then clearing it makes the content change to empty, after which the
        // send button is disabled.
        content.setText("x");
        content.setText("");
        assertFalse(in(page, R.id.bar_right).isEnabled());
        // performClick runs the listener even on a disabled view, so this reaches the page's own
        // empty check and its toast.
        in(page, R.id.bar_right).performClick();
        assertEquals(activity.getString(R.string.global_empty_content), ShadowToast.getTextOfLatestToast());
        content.setText("Half a thought");
        assertTrue(in(page, R.id.bar_right).isEnabled());
        // Leaving with unsent text asks before dropping it; after confirming, the portal is on top
        // and nothing is stored.
        in(page, R.id.bar_left).performClick();
        confirm(activity.getString(R.string.global_send_quit_alert));
        assertSame(portal, topPage());
        assertEquals(0, server.feedback().size());
    }

    @Test
    public void helpAndAboutOpenTheirWebPages() {
        Fragment portal = portal();
        // Rows 1 and 3 open a WebViewFragment, and assertWebPage checks the loaded URL and the bar
        // title.
        assertWebPage(openRow(portal, 1), "http://school-portal.example/ipad/help", "Help");
        in(topPage(), R.id.bar_left).performClick();
        idle();
        assertSame(portal, topPage());
        assertWebPage(openRow(portal, 3), "http://school-portal.example/page/about", "About");
    }

    @Test
    public void versionRowOffersTheUpgrade() {
        signedIn();
        // Signing in raises the upgrade offer on its own; it is declined here so the portal can be
        // reached.
        waitFor("the start offer", new Callable<Boolean>() {
            public Boolean call() {
                return ShadowAlertDialog.getLatestAlertDialog() != null;
            }
        });
        button(DialogInterface.BUTTON_NEGATIVE);
        click(R.id.settingView);
        Fragment page = topPage();
        // Row 2 is the version row, whose right-hand text marks an available update.
        TextView mark = (TextView) ((ViewGroup) in(page, R.id.bottomContainer)).getChildAt(2).findViewById(R.id.rightText);
        assertEquals(View.VISIBLE, mark.getVisibility());
        assertEquals(activity.getString(R.string.portal_version_new), mark.getText().toString());
        assertEquals(activity.getResources().getColor(R.color.red), mark.getCurrentTextColor());
        // Clears earlier alerts so that the alert read below is the one opened by the version row.
        ShadowAlertDialog.reset();
        openRow(page, 2);
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        // The offer's title ends with the new version name.
        assertTrue(shadowOf(offer).getTitle().toString().endsWith("V1.1"));
    }

    @Test
    public void logoutAsksAndReturnsToLogin() {
        portal();
        click(R.id.buttonLogout);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.setting_logout_alert), shadowOf(ask).getMessage().toString());
        // Declining the logout question leaves the activity running.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(activity.isFinishing());
        click(R.id.buttonLogout);
        confirm(activity.getString(R.string.setting_logout_alert));
        // Confirming finishes the activity; the next started activity is launched and shows the
        // login button.
        assertTrue(activity.isFinishing());
        launch(shadowOf(activity).getNextStartedActivity());
        assertNotNull(activity.findViewById(R.id.loginSubmit));
    }

    @Test
    public void userProfileShowsTheUsersFields() {
        signedIn();
        click(R.id.home_sidebar);
        ViewGroup menu = (ViewGroup) activity.findViewById(R.id.listContainer);
        // The first sidebar entry is the profile, identified by its title resource.
        assertEquals(activity.getString(R.string.profile_title), ((TextView) menu.getChildAt(0).findViewById(R.id.titleText)).getText().toString());
        menu.getChildAt(0).performClick();
        UserProfileFragment page = (UserProfileFragment) topPage();
        assertEquals("Ms. Lin", text(page.getView(), R.id.bar_text_middle));
        ViewGroup account = (ViewGroup) in(page, R.id.accountContainer);
        ViewGroup personal = (ViewGroup) in(page, R.id.personalContainer);
        assertEquals("teacher", value(account, 1));
        assertEquals("13800000001", value(account, 2));
        assertEquals("Ms. Lin", value(personal, 0));
        assertEquals("Girl", value(personal, 1));
        assertEquals("1988-04-12", value(personal, 2));
        // Only the first account row shows an icon, which holds the avatar.
        assertEquals(View.VISIBLE, account.getChildAt(0).findViewById(R.id.iconImage).getVisibility());
        assertEquals(View.GONE, account.getChildAt(1).findViewById(R.id.iconImage).getVisibility());
        final ImageView logo = (ImageView) account.getChildAt(0).findViewById(R.id.iconImage);
        // The avatar loads later, so the test waits until the icon's drawable is a bitmap.
        waitFor("the avatar", new Callable<Boolean>() {
            public Boolean call() {
                return logo.getDrawable() instanceof BitmapDrawable;
            }
        });
    }

    @Test
    public void imagePickerListsTheDeviceImagesByAlbumAndReturnsThePick() throws Exception {
        picture("Camera", "a.jpg", 80, 60);
        picture("Download", "b.png", 60, 80);
        picture("Camera", "c.jpg", 70, 70);
        Fragment page = portal();
        ImagePickerFragment picker = openPicker(page);
        ListView albums = (ListView) in(picker, R.id.albumList);
        // Two albums plus an all-images entry at position 0 make three rows.
        assertEquals(3, albums.getAdapter().getCount());
        assertTrue(((GalleryListData) albums.getAdapter().getItem(0)).isAll());
        GridView grid = (GridView) in(picker, R.id.imageGridView);
        assertEquals(3, grid.getAdapter().getCount());
        // The grid starts with all three images, the most recently added one, c.jpg, first.
        assertTrue(((ImageData) grid.getAdapter().getItem(0)).getImageUrl().endsWith("/Camera/c.jpg"));
        // Send stays disabled until an image is picked.
        assertFalse(in(picker, R.id.bar_right).isEnabled());
        // Starts at 1 to skip the all-images entry, and clicks whichever row holds the Download
        // album.
        for (int i = 1; i < 3; i++) {
            if (((GalleryListData) albums.getAdapter().getItem(i)).getGalleryName().equals("Download")) {
                shadowOf(albums).performItemClick(i);
            }
        }
        waitFor("the album's images", new Callable<Boolean>() {
            public Boolean call() {
                return ((TextView) in(topPage(), R.id.albumName)).getText().toString().equals("Download")
                        && ((GridView) in(topPage(), R.id.imageGridView)).getAdapter().getCount() == 1;
            }
        });
        // The Download album holds only b.png, 60 wide, and that width is what the server must end
        // up with.
        tick(picker, 0);
        assertSame(page, topPage());
        confirm(activity.getString(R.string.global_send_confirm));
        waitFor("the picked image at the server", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                String logo = server.account("teacher").get("logo_url").toString();
                return !logo.endsWith("teacher.png") && ImageIO.read(new URL(logo)).getWidth() == 60;
            }
        });
    }

    @Test
    public void previewPagesThroughThePictures() throws Exception {
        picture("Camera", "a.jpg", 80, 60);
        picture("Camera", "b.jpg", 60, 80);
        picture("Camera", "c.jpg", 70, 70);
        ImagePickerFragment picker = openPicker(portal());
        GridView grid = (GridView) in(picker, R.id.imageGridView);
        // getView with no recycled view builds a fresh cell for position 1, and clicking its
        // picture opens the preview at that image.
        grid.getAdapter().getView(1, null, grid).findViewById(R.id.pick_album_pic_item).performClick();
        ImagePreviewFragment preview = (ImagePreviewFragment) topPage();
        final ViewPager pager = (ViewPager) in(preview, R.id.viewer);
        assertEquals(1, pager.getCurrentItem());
        // The pager text is one-based, so item 1 of 3 reads "2 / 3".
        assertEquals("2 / 3", ((TextView) in(preview, R.id.pagerText)).getText().toString());
        pager.setCurrentItem(2);
        assertEquals("3 / 3", ((TextView) in(preview, R.id.pagerText)).getText().toString());
        waitFor("the pictures", new Callable<Boolean>() {
            public Boolean call() {
                for (int i = 0; i < pager.getChildCount(); i++) {
                    if (!(((ImageView) pager.getChildAt(i)).getDrawable() instanceof BitmapDrawable)) {
                        return false;
                    }
                }
                // Waits until three pages exist and each shows a bitmap.
                return pager.getChildCount() == 3;
            }
        });
        // Clicking a page closes the preview and returns to the picker.
        pager.getChildAt(0).performClick();
        idle();
        assertSame(picker, topPage());
    }

    // ---- helpers

    private PortalFragment portal() {
        signedIn();
        click(R.id.settingView);
        return (PortalFragment) topPage();
    }

    /** Avatar, then "pick from album": the picker once it lists the first album. */
    private ImagePickerFragment openPicker(Fragment portal) {
        in(portal, R.id.setting_account_container).performClick();
        // Option 1 of the avatar menu is picking from the album; option 0 is the camera.
        chooseItem(1);
        final ImagePickerFragment picker = (ImagePickerFragment) topPage();
        waitFor("the device images", new Callable<Boolean>() {
            public Boolean call() {
                // A grid adapter appears only once the device images have been listed.
                return ((GridView) in(picker, R.id.imageGridView)).getAdapter() != null;
            }
        });
        return picker;
    }

    private void tick(Fragment picker, int position) {
        GridView grid = (GridView) in(picker, R.id.imageGridView);
        // Builds a fresh cell at position and clicks its tick mark, not the picture, which is how
        // a pick is made rather than a preview.
        grid.getAdapter().getView(position, null, grid).findViewById(R.id.pick_album_pic_tick).performClick();
        idle();
    }

    private Fragment submitPassword(String old, String fresh, String again) {
        // Opens the password page only when it is not already on top, so repeated calls reuse the
        // same form.
        if (!(topPage() instanceof PasswordFragment)) {
            click(R.id.setting_password_container);
        }
        Fragment page = topPage();
        // The three field views share an inner editText, filled with old, fresh and again in that
        // order.
        int[] ids = { R.id.oldPasswordItemView, R.id.newPasswordItemView, R.id.confirmPasswordItemView };
        String[] values = { old, fresh, again };
        for (int i = 0; i < 3; i++) {
            ((TextView) in(page, ids[i]).findViewById(R.id.editText)).setText(values[i]);
        }
        in(page, R.id.bar_right).performClick();
        idle();
        return page;
    }

    private Fragment openRow(Fragment portal, int index) {
        ((ViewGroup) in(portal, R.id.bottomContainer)).getChildAt(index).performClick();
        return topPage();
    }

    private void assertWebPage(Fragment page, String url, String title) {
        assertTrue(page instanceof WebViewFragment);
        assertEquals(url, shadowOf((WebView) in(page, R.id.webView)).getLastLoadedUrl());
        assertEquals(title, text(page.getView(), R.id.bar_text_middle));
    }

    /** Waits until the portal's avatar shows the image loaded from url. */
    private void assertShows(final Fragment portal, final String url) {
        waitFor("the logo " + url, new Callable<Boolean>() {
            public Boolean call() {
                // Takes the bitmaps cached under url, including the LOGO suffix that callers add.
                List<android.graphics.Bitmap> cached = MemoryCacheUtils.findCachedBitmapsForImageUri(url,
                        ImageLoader.getInstance().getMemoryCache());
                android.graphics.drawable.Drawable shown = ((ImageView) in(portal, R.id.setting_account_icon)).getDrawable();
                // Passes only when the shown drawable wraps the same Bitmap object as the first
                // cached one, not just an equal image.
                return !cached.isEmpty() && shown instanceof BitmapDrawable
                        && ((BitmapDrawable) shown).getBitmap() == cached.get(0);
            }
        });
    }

    private static View in(Fragment page, int id) {
        // Searches only inside the page's own view, so an id used by several pages resolves to
        // this page's view.
        return page.getView().findViewById(id);
    }

    private static String rowText(Fragment portal, int index) {
        // Reads a bottom-container row's left text, its title.
        return text(((ViewGroup) in(portal, R.id.bottomContainer)).getChildAt(index), R.id.leftText);
    }

    private static String value(ViewGroup rows, int index) {
        // Reads a profile row's right text, its value.
        return text(rows.getChildAt(index), R.id.rightText);
    }
}
