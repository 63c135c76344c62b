/*
 * Full-screen swipeable preview of a photo list with a page counter and a save button. Input comes
 * either from mDataIn, an IGalleryPreview giving the photo JSON array, start index and image URL
 * list, or, after re-creation, from the bundle strings written by onSaveInstanceState. afterViews
 * builds a UrlPagerAdapter over the URL list and opens the start page; onItemChange then tracks
 * the current photo's JSON and first picture key, which toSave loads through ImageLoader and
 * writes to the album. Tapping a page pops the fragment.
 */
package cn.lannetor.master.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import cn.lannetor.master.R;
import cn.lannetor.master.base.BaseFragment;
import cn.lannetor.master.biz.ImagePrepare;

import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.drarador.base.OTJson;
import com.drarador.view.touchgallery.GalleryWidget.BasePagerAdapter;
import com.drarador.view.touchgallery.GalleryWidget.GalleryViewPager;
import com.drarador.view.touchgallery.GalleryWidget.UrlPagerAdapter;

import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

@EFragment
public class KidsPhotoPreviewFragment extends BaseFragment implements BasePagerAdapter.OnItemChangeListener {

    @ViewById ImageButton saveButton;
    @ViewById TextView pagerText;
    @ViewById GalleryViewPager viewPager;

    public static interface IGalleryPreview {
        OTJson photosJson();
        int index();
        List<String> urlList();

    }

    /**
     * Bundle keys for state kept across re-creation; the JSON array and URL list are stored as
     * Gson strings.
     */
    static final String BundleKeyPhotoJsons = "bundle_key_gallery_photojsons";
    static final String BundleKeyIndex = "bundle_key_gallery_index";
    static final String BundleKeyUrlList = "bundle_key_gallery_urllist";
    OTJson photoJson;
    OTJson photosJson;
    /**
     * First picture key of the current photo, set by onItemChange and used by toSave as the image
     * to download.
     */
    String url;

    int defaultIndex = 0;
    List<String> urlList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the values saved by onSaveInstanceState; a missing string leaves its field
        // null, and afterViews overwrites all three when mDataIn is present.
        if (savedInstanceState != null) {
            defaultIndex = savedInstanceState.getInt(BundleKeyIndex);
            String json = savedInstanceState.getString(BundleKeyPhotoJsons);
            if (json != null) {
                photosJson = new Gson().fromJson(json, OTJson.class);
            }
            json = savedInstanceState.getString(BundleKeyUrlList);
            if (json != null) {
                urlList = new Gson().fromJson(json, List.class);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (photosJson != null) {
            outState.putString(BundleKeyPhotoJsons, new Gson().toJson(photosJson));
        }
        if (urlList != null) {
            outState.putString(BundleKeyUrlList, new Gson().toJson(urlList));
        }
        // The saved index is the page being shown, so re-creation reopens the same photo rather
        // than the original start index.
        outState.putInt(BundleKeyIndex, viewPager.getCurrentItem());
    }

    @AfterViews
    void afterViews() {
        // Without mDataIn the restored values are used, so urlList and photosJson must both have
        // been restored, as the adapter and counter read them.
        if (mDataIn != null) {
            IGalleryPreview previewListener = (IGalleryPreview)mDataIn;
            photosJson = previewListener.photosJson();
            defaultIndex = previewListener.index();
            urlList = previewListener.urlList();
        }
        UrlPagerAdapter pagerAdapter = new UrlPagerAdapter(getActivity(), urlList);
        pagerAdapter.setOnItemChangeListener(this);
        pagerAdapter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popTopFragment();
            }
        });
        // Keeps up to three pages on each side of the current one alive.
        viewPager.setOffscreenPageLimit(3);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(defaultIndex);
        // The counter starts at the opened photo; onItemChange updates it on each page change.
        pagerText.setText(String.format("%d / %d", defaultIndex + 1, photosJson.count()));
    }

    @Override
    public void onItemChange(int currentPosition) {
        // The pager position indexes photosJson directly, so its order must match urlList given to
        // the adapter; position 2 of 7 photos makes the counter read "3 / 7".
        photoJson = photosJson.getJsonForIndex(currentPosition);
        DisplayMetrics metrics = new DisplayMetrics();
        metrics.widthPixels = photoJson.getJsonForKey("pics").getJsonForIndex(0).getIntForKey("width");
        metrics.heightPixels = photoJson.getJsonForKey("pics").getJsonForIndex(0).getIntForKey("height");
        url = photoJson.getJsonForKey("pics").getJsonForIndex(0).getStringForKey("key");
        pagerText.setText(String.format("%d / %d", currentPosition + 1, photosJson.count()));
    }

    @Click(R.id.saveButton)
    void toSave() {
        showProgress(R.string.global_save_progress);
        // The progress indicator is dismissed on both completion and failure; on completion the
        // bitmap is saved with ImagePrepare.saveBitMapToAlbum before the success toast.
        ImageLoader.getInstance().loadImage(url, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                ImagePrepare.saveBitMapToAlbum(getContext(), loadedImage);
                showToast(R.string.gallery_save_succeed);
                dismissProgress();
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                showToast(R.string.global_save_failed);
                dismissProgress();
            }
        });
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_kid_photo_preview;
    }

    @Override
    protected boolean hasCustomNavigation() {
        return true;
    }

    @Override
    protected boolean needSaveMDataIn() {
        return false;
    }
}
