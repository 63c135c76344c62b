/*
 * Shows a swipeable full-screen gallery of image URLs and can save the current image to the photo
 * album. Callers use the static helpers, which build a URL list from one of three input shapes,
 * wrap it with a start index in an IPreview, and push the fragment with that object as its input
 * data. initialize reads the IPreview back and builds a UrlPagerAdapter. Its page-change callback
 * keeps the "n / total" label and the current url in step. The list and start index are stored in
 * the saved-state bundle as JSON and an int, so a recreated fragment with no input data can
 * rebuild the same pager.
 */
package cn.lannetor.master.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.lannetor.master.R;
import cn.lannetor.master.base.BaseActivity;
import cn.lannetor.master.base.BaseFragment;
import cn.lannetor.master.biz.ImagePrepare;

import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.drarador.view.touchgallery.GalleryWidget.BasePagerAdapter;
import com.drarador.view.touchgallery.GalleryWidget.GalleryViewPager;
import com.drarador.view.touchgallery.GalleryWidget.UrlPagerAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

@EFragment
public class ImagePreviewFragment extends BaseFragment {
    /**
     * Bundle keys under which the start index and the JSON-encoded URL list survive recreation.
     */
    static final String BundleKeyIndex = "bundle_key_gallery_index";
    static final String BundleKeyUrlList = "bundle_key_gallery_urllist";

    /**
     * URL of the page most recently reported by the adapter's item-change callback; onSave loads
     * this one, and it stays null until that callback first fires.
     */
    String url;
    List<String> urlList;

    private GalleryViewPager mViewPager;
    List<String> items;
    /**
     * Zero-based page the pager opens on; page swipes do not update it, so a recreated fragment
     * reopens on the original page.
     */
    int defaultIndex = 0;
    @ViewById
    TextView pagerText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // getInt yields 0 when the key is absent, which is the same as the field's default.
            defaultIndex = savedInstanceState.getInt(BundleKeyIndex);
            String json = savedInstanceState.getString(BundleKeyUrlList);
            if (json != null) {
                // With raw List.class, Gson turns JSON string elements into String objects, so a
                // list written by onSaveInstanceState reads back as a list of URLs.
                urlList = new Gson().fromJson(json, List.class);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The list is written only when it exists; onCreate then skips the restore and leaves
        // urlList null.
        if (urlList != null) {
            outState.putString(BundleKeyUrlList, new Gson().toJson(urlList));
        }
        outState.putInt(BundleKeyIndex, defaultIndex);
    }

    /**
     * Contract carried as the fragment's input data: the URLs to page through and the zero-based
     * start index; initialize casts mDataIn to this type.
     */
    public static interface IPreview {
        public List<String> list();

        public int index();
    }

    public static void preview(BaseActivity context, IPreview listener) {
        context.pushFragmentToPushStack(ImagePreviewFragment_.class, listener, false);
    }

    /**
     * Each element of pics must be a HashMap whose "file" entry is itself a map holding "key"; for
     * example [{file:{key:"a.jpg"}}] yields ["a.jpg"], and any other shape throws
     * ClassCastException; index is passed on unchecked.
     */
    public static void previewFiles(BaseActivity context, List pics, final int index) {
        final List<String> list = new ArrayList<String>();
        for (int i = 0; i < pics.size(); i++) {
            list.add(((HashMap<String, String>) ((HashMap) pics.get(i)).get("file")).get("key"));
        }
        // The anonymous IPreview captures the final list and index, so the pushed fragment pages
        // through exactly this list.
        IPreview iPreview = new IPreview() {
            @Override
            public List<String> list() {
                return list;
            }

            @Override
            public int index() {
                return index;
            }
        };
        preview(context, iPreview);
    }

    /**
     * Like previewFiles, but each element of pics is itself the map that holds "key".
     */
    public static void previewPics(BaseActivity context, List pics, final int index) {
        final List<String> list = new ArrayList<String>();
        for (int i = 0; i < pics.size(); i++) {
            list.add(((HashMap<String, String>) pics.get(i)).get("key"));
        }
        IPreview iPreview = new IPreview() {
            @Override
            public List<String> list() {
                return list;
            }

            @Override
            public int index() {
                return index;
            }
        };
        preview(context, iPreview);
    }

    /**
     * Elements must already be URL strings; they are copied into a new list before being handed
     * over.
     */
    public static void previewPicsGallery(BaseActivity context, List pics, final int index) {
        final List<String> list = new ArrayList<String>();
        for (int i = 0; i < pics.size(); i++) {
            list.add((String) pics.get(i));
        }
        IPreview iPreview = new IPreview() {
            @Override
            public List<String> list() {
                return list;
            }

            @Override
            public int index() {
                return index;
            }
        };
        preview(context, iPreview);
    }

    @Override
    protected boolean needSaveMDataIn() {
        return false;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_image_preview;
    }

    @Override
    protected boolean hasCustomNavigation() {
        return true;
    }

    /**
     * Loads url asynchronously through ImageLoader; on success the bitmap goes to the album, on
     * failure a toast reports it, and both paths dismiss the progress shown first.
     */
    void onSave() {
        showProgress(R.string.global_save_progress);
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
    protected void initialize(ViewGroup viewGroup) {
        mViewPager = (GalleryViewPager) viewGroup.findViewById(R.id.viewer);
        // On fresh navigation the IPreview overrides any restored values; when mDataIn is null,
        // the urlList and defaultIndex restored in onCreate are used.
        if (mDataIn != null) {
            IPreview previewListener = (IPreview) mDataIn;
            defaultIndex = previewListener.index();
            urlList = previewListener.list();
        }
        // items and urlList refer to the same list object.
        items = urlList;
        UrlPagerAdapter pagerAdapter = new UrlPagerAdapter(getActivity(), items);
        pagerAdapter.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Tapping an image closes the preview.
                popTopFragment();
            }
        });
        pagerAdapter.setOnItemChangeListener(new BasePagerAdapter.OnItemChangeListener() {
            @Override
            public void onItemChange(int position) {
                // position is zero-based, so the label adds one: position 0 of 5 images reads "1 /
                // 5".
                url = items.get(position);
                pagerText.setText(String.format("%d / %d", position + 1, items.size()));
            }
        });
        mViewPager.setOffscreenPageLimit(3);
        mViewPager.setAdapter(pagerAdapter);
        // The adapter is set first so the start page can be selected; setCurrentItem on a pager
        // without an adapter would have nothing to select.
        mViewPager.setCurrentItem(defaultIndex);
        viewGroup.findViewById(R.id.saveButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSave();
            }
        });
        // The initial text names the page the preview opens on.
        pagerText.setText(String.format("%d / %d", defaultIndex + 1, items.size()));
    }
}
