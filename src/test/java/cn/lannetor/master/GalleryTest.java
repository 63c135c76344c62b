/*
 * Robolectric tests of the album pages, run with native graphics so saved and shared bitmaps
 * decode to their real sizes. Pages are reached step by step. openAlbums waits for the albums
 * grid, openPhotos opens one album from it, and openPreview opens a photo of "Spring Outing".
 * clickOn taps a view on a given page and returns whatever is then on top, which is how tests
 * follow pushed and popped pages. Device pictures come from picture(folder, name, width, height)
 * and are ticked in the image picker before upload. Results are checked on screen and at the test
 * server through api(), and row() exposes the raw JSON behind a list item.
 */
package cn.lannetor.master;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import cn.lannetor.master.fragment.GalleryAlbumCreateFragment;
import cn.lannetor.master.fragment.GalleryFragment;
import cn.lannetor.master.fragment.GalleryPhotoAtFragment;
import cn.lannetor.master.fragment.GalleryPhotoCreateFragment;
import cn.lannetor.master.fragment.GalleryPhotoDetailFragment;
import cn.lannetor.master.fragment.GalleryPhotoFragment;
import cn.lannetor.master.fragment.GalleryPhotoPreviewFragment;
import cn.lannetor.master.fragment.ImagePickerFragment;
import cn.tormero.android.portable.image.GalleryListData;

import com.drarador.base.OTJson;
import com.drarador.objectlist.ListViewItemDataWrapperBase;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * Albums from the home: list, create, photos, upload, detail and comments, delete, tagging kids,
 * preview and save, share.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryTest extends AppTestCase {

    @Test
    public void albumsListShowsTheClassAndSchoolAlbums() {
        GridView grid = openAlbums();
        // Three entries: the new-album tile first, then the school album with its school icon,
        // then the class album with that icon hidden.
        assertEquals(3, grid.getAdapter().getCount());
        assertEquals(activity.getString(R.string.gallery_album_new_title), name(grid, 0));
        assertEquals("School Sports Day", name(grid, 1));
        assertEquals(View.VISIBLE, grid.getChildAt(1).findViewById(R.id.schoolTypeIcon).getVisibility());
        assertEquals("Spring Outing", name(grid, 2));
        assertEquals(View.INVISIBLE, grid.getChildAt(2).findViewById(R.id.schoolTypeIcon).getVisibility());
    }

    @Test
    public void createAnAlbum() {
        GridView grid = openAlbums();
        // The right bar of the albums page pushes the create page.
        Fragment page = clickOn(topPage(), R.id.bar_right);
        assertTrue(page instanceof GalleryAlbumCreateFragment);
        View submit = page.getView().findViewById(R.id.bar_right);
        // Submit stays disabled until a name is typed.
        assertFalse(submit.isEnabled());
        ((TextView) page.getView().findViewById(R.id.nameText)).setText("Zoo Trip");
        assertTrue(submit.isEnabled());
        submit.performClick();
        // The new album is appended, so the grid grows from 3 to 4 tiles with it last.
        waitForRows(grid, 4);
        assertTrue(topPage() instanceof GalleryFragment);
        assertEquals("Zoo Trip", name(grid, 3));
    }

    @Test
    public void leavingTheNewAlbumWithATypedNameAsksFirst() {
        openAlbums();
        Fragment page = clickOn(topPage(), R.id.bar_right);
        ((TextView) page.getView().findViewById(R.id.nameText)).setText("Zoo Trip");
        clickOn(page, R.id.bar_left);
        // Negative keeps the page open; positive drops the typed name and returns to the albums.
        button(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(topPage() instanceof GalleryAlbumCreateFragment);
        clickOn(page, R.id.bar_left);
        button(DialogInterface.BUTTON_POSITIVE);
        assertTrue(topPage() instanceof GalleryFragment);
    }

    @Test
    public void openAnAlbumsPhotos() {
        GridView photos = openPhotos(2);
        assertEquals("Spring Outing", text(topPage(), R.id.bar_text_middle));
        assertEquals(3, photos.getAdapter().getCount());
        // Tile 0 is the upload tile, marked by its cover_url, and the photos follow newest first:
        // 402, then 401.
        assertEquals("upload", row(photos, 0).getStringForKey("cover_url"));
        assertEquals("402", row(photos, 1).getStringForKey("photo_id"));
        assertEquals("401", row(photos, 2).getStringForKey("photo_id"));
    }

    @Test
    public void uploadTwoPickedPhotosAndSeeThemListed() throws Exception {
        picture("Camera", "a.jpg", 64, 48);
        picture("Camera", "b.jpg", 48, 64);
        GridView photos = openPhotos(2);
        // Tile 0 is the upload tile. chooseItem(1) picks the second menu entry, which opens the
        // picker over the create page.
        clickItem(photos, 0);
        chooseItem(1);
        // The create page is found on the push stack because the picker now covers it.
        Fragment create = page(GalleryPhotoCreateFragment.class);
        Fragment picker = topPage();
        assertTrue(picker instanceof ImagePickerFragment);
        final GridView images = (GridView) picker.getView().findViewById(R.id.imageGridView);
        waitFor("the device's pictures", new Callable<Boolean>() {
            public Boolean call() {
                return images.getAdapter() != null && images.getChildCount() == 2;
            }
        });
        images.getChildAt(0).findViewById(R.id.pick_album_pic_tick).performClick();
        images.getChildAt(1).findViewById(R.id.pick_album_pic_tick).performClick();
        // Ticks in the picker reach the create page only when the picker's right bar confirms
        // them.
        assertFalse(create.getView().findViewById(R.id.bar_right).isEnabled());
        clickOn(picker, R.id.bar_right);
        assertTrue(topPage() == create);
        assertTrue(create.getView().findViewById(R.id.bar_right).isEnabled());
        clickOn(create, R.id.bar_right);
        // Two uploads take the grid from 3 tiles to 5.
        waitForRows(photos, 5);
        assertTrue(topPage() instanceof GalleryPhotoFragment);
        // Rows 1 and 2 are the two new photos. Their sizes are compared as a set, so upload order
        // does not matter as long as each keeps its picture's 64x48 or 48x64.
        HashSet<String> sizes = new HashSet<String>();
        for (int i = 1; i <= 2; i++) {
            OTJson pic = row(photos, i).getJsonForKey("pics").getJsonForIndex(0);
            sizes.add(pic.getIntForKey("width") + "x" + pic.getIntForKey("height"));
        }
        assertEquals(new HashSet<String>(Arrays.asList("64x48", "48x64")), sizes);
    }

    @Test
    public void aFailedUploadAmongSeveralShowsFailure() throws Exception {
        Fragment create = pickedPhotos();
        // The next upload request fails, so one of the two uploads fails and the page must say so
        // and stay open.
        server.failNext("/classroom/album/upload/", 100001);
        clickOn(create, R.id.bar_right);
        waitForToast(activity.getString(R.string.global_submit_failed));
        assertTrue(topPage() == create);
    }

    @Test
    public void picksStayWithTheirPicturesAcrossAlbums() throws Exception {
        picture("Camera", "a.jpg", 64, 48);
        picture("Screens", "b.jpg", 48, 64);
        clickItem(openAlbums(), 0);
        chooseItem(1);
        Fragment picker = topPage();
        GridView images = (GridView) picker.getView().findViewById(R.id.imageGridView);
        // The picker first lists the pictures of both folders together.
        waitForImages(images, 2);
        // Ticks the first of the two, then switches the picker to the Camera folder.
        images.getChildAt(0).findViewById(R.id.pick_album_pic_tick).performClick();
        clickOn(picker, R.id.albumNameGroup);
        ListView albums = (ListView) picker.getView().findViewById(R.id.albumList);
        for (int i = 0; i < albums.getCount(); i++) {
            if ("Camera".equals(((GalleryListData) albums.getItemAtPosition(i)).getGalleryName())) {
                shadowOf(albums).performItemClick(i);
            }
        }
        waitForImages(images, 1);
        View tick = images.getChildAt(0).findViewById(R.id.pick_album_pic_tick);
        // Camera's single picture shows no tick, so the earlier tick was on the Screens picture
        // and is kept while out of view. Ticking this one makes two picks.
        assertFalse(tick.isSelected());
        tick.performClick();
        // The first right bar confirms the picks and returns the create page, whose own right bar
        // submits.
        clickOn(clickOn(picker, R.id.bar_right), R.id.bar_right);
        waitFor("the upload", new Callable<Boolean>() {
            public Boolean call() {
                return topPage() instanceof GalleryFragment;
            }
        });
        // Both uploads land in album 301, taking its total from 2 to 4.
        assertEquals(4, OTJson.createJson(api("/classroom/album/photos?album_id=301")).getIntForKey("total"));
    }

    @Test
    public void theNewPhotoTileOnTheAlbumsUploadsToTheFirstClassAlbum() throws Exception {
        picture("Camera", "a.jpg", 64, 48);
        // Tile 0 of the albums grid, then the second menu entry, opens the picker with no album
        // chosen yet.
        clickItem(openAlbums(), 0);
        chooseItem(1);
        Fragment picker = topPage();
        final GridView images = (GridView) picker.getView().findViewById(R.id.imageGridView);
        waitFor("the device's pictures", new Callable<Boolean>() {
            public Boolean call() {
                return images.getChildCount() == 1;
            }
        });
        images.getChildAt(0).findViewById(R.id.pick_album_pic_tick).performClick();
        Fragment create = clickOn(picker, R.id.bar_right);
        // With no album chosen, the create page targets the first class album, "Spring Outing".
        assertEquals("Spring Outing", text(create, R.id.className));
        clickOn(create, R.id.bar_right);
        waitFor("the upload", new Callable<Boolean>() {
            public Boolean call() {
                return topPage() instanceof GalleryFragment;
            }
        });
        // One upload takes album 301 from 2 photos to 3.
        assertEquals(3, OTJson.createJson(api("/classroom/album/photos?album_id=301")).getIntForKey("total"));
    }

    @Test
    public void openAPhotosDetailAndAddAComment() {
        // Position 1 of the photo grid is photo 402, the newest.
        Fragment detail = clickOn(openPreview(1), R.id.detailText);
        assertTrue(detail instanceof GalleryPhotoDetailFragment);
        ListView list = loadedDetail(detail);
        assertEquals("Ms. Lin", text(detail, R.id.titleText));
        assertEquals("Flying a kite", text(detail, R.id.introText));
        ((TextView) detail.getView().findViewById(R.id.ev_input_box)).setText("So much fun!");
        clickOn(detail, R.id.btn_input_box);
        waitForRows(list, 1);
        assertEquals("So much fun!", row(list, 0).getStringForKey("word"));
        // The header counts the comments, now 1; trim ignores whitespace around the formatted
        // text.
        assertEquals(activity.getString(R.string.gallery_photo_detail_header_format, 1),
                text(detail, R.id.headerView).trim());
    }

    @Test
    public void tappingACommentRepliesToIt() throws Exception {
        // Position 2 is photo 401, which already has one comment.
        Fragment detail = clickOn(openPreview(2), R.id.detailText);
        ListView list = loadedDetail(detail);
        waitForRows(list, 1);
        // Tapping the comment makes the next send a reply to it.
        clickItem(list, 0);
        ((TextView) detail.getView().findViewById(R.id.ev_input_box)).setText("Thank you!");
        clickOn(detail, R.id.btn_input_box);
        waitForToast(activity.getString(R.string.global_send_succeed));
        OTJson comments = OTJson.createJson(api("/classroom/album/photo/comment/list/?album_id=301&photo_id=401"))
                .getJsonForKey("data");
        // There is still one top-level comment, and the new text sits in its replys array.
        assertEquals(1, comments.count());
        assertEquals("Thank you!", comments.getJsonForIndex(0).getJsonForKey("replys").getJsonForIndex(0)
                .getStringForKey("word"));
    }

    @Test
    public void aPhotoRemovedElsewhereShowsItNoLongerExists() throws Exception {
        Fragment preview = openPreview(1);
        // Photo 402 is removed at the server while its preview is open.
        api("/classroom/album/photo/remove/?album_id=301&photo_ids=402");
        final Fragment detail = clickOn(preview, R.id.detailText);
        // Running 400 ms of later work gives the detail page time to request the photo before the
        // alert is awaited.
        later(400);
        waitForAlert(activity.getString(R.string.global_info_not_exist));
        // For a photo that no longer exists, the page hides its input box and its right bar.
        assertEquals(View.INVISIBLE, detail.getView().findViewById(R.id.inputBox).getVisibility());
        assertEquals(View.INVISIBLE, detail.getView().findViewById(R.id.bar_right).getVisibility());
    }

    @Test
    public void deleteAPhoto() throws Exception {
        GridView photos = openPhotos(2);
        // Item 1 is photo 402.
        clickItem(photos, 1);
        clickOn(topPage(), R.id.deleteButton);
        button(DialogInterface.BUTTON_POSITIVE);
        // Three tiles become two and 401 moves into row 1; the server total drops from 2 to 1.
        waitForRows(photos, 2);
        assertTrue(topPage() instanceof GalleryPhotoFragment);
        assertEquals("401", row(photos, 1).getStringForKey("photo_id"));
        assertEquals(1, OTJson.createJson(api("/classroom/album/photos?album_id=301")).getIntForKey("total"));
    }

    @Test
    public void tagKidsInAPhoto() throws Exception {
        // Tags photo 401 from its preview.
        Fragment at = clickOn(openPreview(2), R.id.atButton);
        assertTrue(at instanceof GalleryPhotoAtFragment);
        later(400);
        GridView kids = find(at.getView(), GridView.class);
        waitForRows(kids, 3);
        // Waits until the page has marked the photo's existing tags, which include row 1.
        waitFor("the photo's tags", new Callable<Boolean>() {
            public Boolean call() {
                return row(find(topPage().getView(), GridView.class), 1).getBoolForKey("at_selected");
            }
        });
        // Row 1 starts tagged, so tapping it removes that tag, and tapping row 2 adds one. The
        // server then holds exactly 101 and 103, compared in any order.
        clickItem(kids, 1);
        clickItem(kids, 2);
        clickOn(at, R.id.bar_right);
        waitFor("the tags saved", new Callable<Boolean>() {
            public Boolean call() {
                return topPage() instanceof GalleryPhotoPreviewFragment;
            }
        });
        OTJson tags = OTJson.createJson(api("/classroom/album/photo/detail/?album_id=301&photo_id=401"))
                .getJsonForKey("detail").getJsonForKey("at_kids");
        assertEquals(2, tags.count());
        assertEquals(new HashSet<String>(Arrays.asList("101", "103")),
                new HashSet<String>(Arrays.asList(tags.getStringForIndex(0), tags.getStringForIndex(1))));
    }

    @Test
    public void previewPagesThroughPhotosAndSavesOne() throws Exception {
        // The media store is prepared so the saved photo can be queried back.
        mediaStore();
        Fragment preview = openPreview(1);
        // The preview opened at photo 402 shows "1 / 2"; paging to the second photo shows "2 / 2".
        assertEquals("1 / 2", text(preview, R.id.pagerText));
        ((ViewPager) preview.getView().findViewById(R.id.viewPager)).setCurrentItem(1);
        idle();
        assertEquals("2 / 2", text(preview, R.id.pagerText));
        clickOn(preview, R.id.saveButton);
        waitForToast(activity.getString(R.string.gallery_save_succeed));
        // Only finished entries (is_pending=0) are read, and exactly one JPEG must be among them.
        Cursor c = activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] { "_data", "mime_type" }, "is_pending=0", null, null);
        assertTrue(c.moveToNext());
        assertEquals("image/jpeg", c.getString(1));
        byte[] jpeg = Files.readAllBytes(new File(c.getString(0)).toPath());
        Bitmap saved = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        // the second photo (photo 401) is the landscape one
        assertTrue(saved.getWidth() > saved.getHeight());
        // No second entry, so the save stored one picture.
        assertFalse(c.moveToNext());
        c.close();
    }

    @Test
    public void aSchoolAlbumOffersNoUploadAndNoDelete() {
        GridView photos = openPhotos(1);
        // The school album shows its one photo and no upload tile.
        assertEquals(1, photos.getAdapter().getCount());
        clickItem(photos, 0);
        Fragment preview = topPage();
        assertEquals("1 / 1", text(preview, R.id.pagerText));
        // Its preview hides the delete button.
        assertEquals(View.INVISIBLE, preview.getView().findViewById(R.id.deleteButton).getVisibility());
    }

    @Test
    public void shareHandsTheTitleUrlAndThumbToWeChat() {
        // Clearing the last request keeps a share from an earlier test from satisfying the wait.
        WXAPIFactory.lastReq = null;
        Fragment detail = clickOn(openPreview(1), R.id.detailText);
        loadedDetail(detail);
        clickOn(detail, R.id.bar_right);
        // Picks the second entry of the share menu.
        chooseItem(1);
        waitFor("the share", new Callable<Boolean>() {
            public Boolean call() {
                return WXAPIFactory.lastReq != null;
            }
        });
        SendMessageToWX.Req req = (SendMessageToWX.Req) WXAPIFactory.lastReq;
        // The request must carry scene 1, the album title, the photo's intro, and a page link
        // ending in photo id 402.
        assertEquals(1, req.scene);
        assertEquals("Spring Outing", req.message.title);
        assertEquals("Flying a kite", req.message.description);
        assertEquals("http://m.school-portal.example/page/photo/402",
                ((WXWebpageObject) req.message.mediaObject).webpageUrl);
        Bitmap thumb = BitmapFactory.decodeByteArray(req.message.thumbData, 0, req.message.thumbData.length);
        // photo 402 is the portrait one
        assertTrue(thumb.getHeight() > thumb.getWidth());
    }

    // ---- helpers

    /** Picks the two pictures saved in Camera for "Spring Outing"; returns the new photos page. */
    private Fragment pickedPhotos() throws Exception {
        picture("Camera", "a.jpg", 64, 48);
        picture("Camera", "b.jpg", 48, 64);
        clickItem(openPhotos(2), 0);
        chooseItem(1);
        Fragment picker = topPage();
        GridView images = (GridView) picker.getView().findViewById(R.id.imageGridView);
        waitForImages(images, 2);
        images.getChildAt(0).findViewById(R.id.pick_album_pic_tick).performClick();
        images.getChildAt(1).findViewById(R.id.pick_album_pic_tick).performClick();
        // The picker's right bar confirms the ticks and returns the create page unsubmitted, so
        // the caller can set up the server first.
        return clickOn(picker, R.id.bar_right);
    }

    private static void waitForImages(final GridView images, final int count) {
        waitFor(count + " pictures", new Callable<Boolean>() {
            public Boolean call() {
                // Needs both the adapter and the laid-out children, because callers tap the ticks
                // of the children.
                return images.getAdapter() != null && images.getChildCount() == count;
            }
        });
    }

    /** Signs in and opens the albums from the home; returns their grid once loaded. */
    private GridView openAlbums() {
        signedIn();
        click(R.id.albumView);
        // Runs 400 ms of later work before the grid is looked up on the top page.
        later(400);
        GridView grid = find(topPage().getView(), GridView.class);
        // The seed albums grid has three tiles.
        waitForRows(grid, 3);
        return grid;
    }

    /** Opens the album at position of the albums grid; returns its photo grid once loaded. */
    private GridView openPhotos(int position) {
        clickItem(openAlbums(), position);
        later(400);
        final GridView grid = find(topPage().getView(), GridView.class);
        waitFor("the photos", new Callable<Boolean>() {
            public Boolean call() {
                // Waits for any tile rather than a count, so callers check counts themselves.
                return grid.getChildCount() > 0;
            }
        });
        return grid;
    }

    /** Opens the photo at position of "Spring Outing" in the preview. */
    private Fragment openPreview(int position) {
        // "Spring Outing" is position 2 of the albums grid. In its photo grid 0 is the upload
        // tile, 1 is photo 402 and 2 is photo 401.
        clickItem(openPhotos(2), position);
        return topPage();
    }

    /** The detail page's comment list once the photo's header has loaded. */
    private ListView loadedDetail(final Fragment detail) {
        later(400);
        waitFor("the photo detail", new Callable<Boolean>() {
            public Boolean call() {
                // The title filling in marks the photo header as loaded.
                return text(detail, R.id.titleText).length() > 0;
            }
        });
        return find(detail.getView(), ListView.class);
    }

    private Fragment clickOn(Fragment page, int id) {
        page.getView().findViewById(id).performClick();
        // Returns the top page after the click, which is the same page when the click pushed or
        // popped nothing.
        return topPage();
    }

    /** The page of the given class on the push stack. */
    private Fragment page(Class<?> type) {
        // Searches the tags ot_page_0 to ot_page_8 and returns the first fragment of the type, or
        // null when none matches.
        for (int i = 0; i < 9; i++) {
            Fragment f = activity.getFragmentManager().findFragmentByTag("ot_page_" + i);
            if (type.isInstance(f)) {
                return f;
            }
        }
        return null;
    }

    private static String text(Fragment page, int id) {
        View v = page.getView().findViewById(id);
        // Reads the view itself when it is a TextView, otherwise the first TextView inside it, as
        // for a header container.
        return String.valueOf(v instanceof TextView ? ((TextView) v).getText() : find(v, TextView.class).getText());
    }

    private static String name(GridView grid, int position) {
        // Child index matches position only while the grid is not scrolled.
        return ((TextView) grid.getChildAt(position).findViewById(R.id.nameText)).getText().toString();
    }

    /** Headers before the rows: the pull-to-refresh frame and the page's own. */
    private static int headers(AbsListView list) {
        // A GridView has no headers, so only list views shift positions.
        return list instanceof ListView ? ((ListView) list).getHeaderViewsCount() : 0;
    }

    /** Taps the row at index (headers not counted). */
    private static void clickItem(AbsListView list, int index) {
        int position = index + headers(list);
        // Child views are indexed from the first visible position, so the adapter position is
        // shifted to find the tapped view.
        View item = list.getChildAt(position - list.getFirstVisiblePosition());
        list.performItemClick(item, position, list.getItemIdAtPosition(position));
        idle();
    }

    @SuppressWarnings("unchecked")
    private static OTJson row(AbsListView list, int index) {
        // Each list item wraps its row's OTJson, and the header offset lines the index up with the
        // data rows.
        return ((ListViewItemDataWrapperBase<OTJson>) list.getItemAtPosition(index + headers(list))).getRawData();
    }
}
