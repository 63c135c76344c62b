/*
 * Displays album photos full screen in a swipeable pager, starting at the index given by the
 * caller's IGalleryPreview, with actions to comment, tag, save to the device album, delete or
 * share the current photo. The photo list, URL list and index come from mDataIn on first creation
 * and are written to the saved-instance bundle as Gson strings so they survive re-creation. Each
 * page change through onItemChange refreshes the counter, comment count, delete button, download
 * URL and share data that the click handlers and share getters use. A successful delete pops back
 * with code 600 so the grid reloads.
 */
package cn.lannetor.master.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import cn.lannetor.master.R;
import cn.lannetor.master.base.BaseFragment;
import cn.lannetor.master.biz.ImagePrepare;
import cn.lannetor.master.biz.ShareMan;
import cn.lannetor.master.datamodel.AlbumData;

import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.drarador.base.OTFragmentActivity;
import com.drarador.base.OTJson;
import com.drarador.data.HttpMethod;
import com.drarador.data.OTDataRequest;
import com.drarador.request.AfterRequestHandler;
import com.drarador.request.PrepareRequestHandler;
import com.drarador.request.SimpleRequestHelper;
import com.drarador.view.touchgallery.GalleryWidget.BasePagerAdapter;
import com.drarador.view.touchgallery.GalleryWidget.GalleryViewPager;
import com.drarador.view.touchgallery.GalleryWidget.UrlPagerAdapter;

import java.util.HashMap;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

@EFragment
public class GalleryPhotoPreviewFragment extends BaseFragment implements BasePagerAdapter.OnItemChangeListener, ShareMan.IShare {

    /**
     * Bundle keys for the state that must survive re-creation, because needSaveMDataIn returns
     * false and mDataIn is not kept.
     */
    static final String BundleKeyIndex = "bundle_key_gallery_index";
    static final String BundleKeyPhotoJsons = "bundle_key_gallery_photojsons";
    static final String BundleKeyUrlList = "bundle_key_gallery_urllist";

    @ViewById
    TextView pagerText;
    @ViewById
    GalleryViewPager viewPager;
    @ViewById
    TextView detailText;
    @ViewById
    TextView commentText;
    @ViewById
    ImageButton deleteButton;
    @ViewById
    ImageButton atButton;
    @ViewById
    ImageButton saveButton;

    OTJson photosJson;
    List<String> urlList;
    /**
     * Set by onItemChange; the click handlers and share getters act on whichever photo was last
     * shown.
     */
    OTJson currentPhotoJson;
    OTJson currentShareJson;
    int defaultIndex = 0;
    /**
     * URL of the current photo's first picture, used by toSave.
     */
    String url;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On first creation there is no bundle, and afterViews takes the data from mDataIn
        // instead.
        if (savedInstanceState != null) {
            defaultIndex = savedInstanceState.getInt(BundleKeyIndex);
            String json = savedInstanceState.getString(BundleKeyPhotoJsons);
            if (null != json) {
                photosJson = new Gson().fromJson(json, OTJson.class);
            }
            json = savedInstanceState.getString(BundleKeyUrlList);
            if (null != json) {
                // Restored as a raw List of the URL strings saved by onSaveInstanceState.
                urlList = new Gson().fromJson(json, List.class);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Null fields are left out, and onCreate then leaves them null.
        if (photosJson != null) {
            outState.putString(BundleKeyPhotoJsons, new Gson().toJson(photosJson));
        }
        if (urlList != null) {
            outState.putString(BundleKeyUrlList, new Gson().toJson(urlList));
        }
        outState.putInt(BundleKeyIndex, defaultIndex);
    }

    @AfterViews
    void afterViews() {
        // When mDataIn is present it replaces any restored state; otherwise the values restored in
        // onCreate are used.
        if (mDataIn != null) {
            KidsPhotoPreviewFragment.IGalleryPreview previewListener = (KidsPhotoPreviewFragment.IGalleryPreview) mDataIn;
            photosJson = previewListener.photosJson();
            defaultIndex = previewListener.index();
            urlList = previewListener.urlList();
        }
        // Pages are driven by urlList while the counter and photo details come from photosJson, so
        // both must have the same length and order.
        UrlPagerAdapter pagerAdapter = new UrlPagerAdapter(getActivity(), urlList);
        pagerAdapter.setOnItemChangeListener(this);
        // Tapping the photo closes the preview.
        pagerAdapter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popTopFragment();
            }
        });
        // Keeps three pages on each side of the current one loaded.
        viewPager.setOffscreenPageLimit(3);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(defaultIndex);
        // Shows a 1-based counter: defaultIndex 2 in a list of 10 photos reads "3 / 10".
        pagerText.setText(String.format("%d / %d", defaultIndex + 1, photosJson.count()));
    }

    @Override
    protected boolean needSaveMDataIn() {
        return false;
    }

    @Override
    public void onItemChange(int currentPosition) {
        // Looks the photo up by pager position, so this depends on photosJson matching urlList
        // item for item.
        currentPhotoJson = photosJson.getJsonForIndex(currentPosition);
        currentShareJson = currentPhotoJson.getJsonForKey("share");

        DisplayMetrics metrics = new DisplayMetrics();
        metrics.widthPixels = currentPhotoJson.getJsonForKey("pics").getJsonForIndex(0).getIntForKey("width");
        metrics.heightPixels = currentPhotoJson.getJsonForKey("pics").getJsonForIndex(0).getIntForKey("height");
        // Only the first entry in pics is used for saving, matching the URL shown in the pager.
        url = currentPhotoJson.getJsonForKey("pics").getJsonForIndex(0).getStringForKey("key");

        pagerText.setText(String.format("%d / %d", currentPosition + 1, photosJson.count()));
        commentText.setText(currentPhotoJson.getStringForKey("comment_num"));

        // Only class album photos can be deleted from here; the button is hidden, not removed, for
        // school photos.
        if (currentPhotoJson.getIntForKey("is_school") == AlbumData.CLASS_TYPE) {
            deleteButton.setVisibility(View.VISIBLE);
        } else {
            deleteButton.setVisibility(View.INVISIBLE);
        }
    }

    @Click({R.id.detailText, R.id.commentText})
    void toComment() {
        // Opens the detail screen for whichever photo was last selected through onItemChange.
        presentFragmentToPushStack(GalleryPhotoDetailFragment_.class, currentPhotoJson);
    }

    @Click(R.id.atButton)
    void toTagKids() {
        pushFragmentToPushStack(GalleryPhotoAtFragment_.class, currentPhotoJson, false);
    }

    @Click(R.id.saveButton)
    void toSave() {
        showProgress(R.string.global_save_progress);
        // Loads through the image loader (which may already hold the image) and saves the bitmap;
        // the progress dialog is dismissed on both success and failure.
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


    @Click(R.id.deleteButton)
    void toDelete() {
        new AlertDialog.Builder(getActivity()).setMessage(R.string.gallery_photo_delete_alert)
                .setPositiveButton(R.string.global_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        showProgress(R.string.global_submit_progress);
                        new SimpleRequestHelper(new PrepareRequestHandler() {
                            @Override
                            public void prepareRequest(OTDataRequest request) {
                                request.url = "/classroom/album/photo/remove/";
                                request.httpMethod = HttpMethod.Post;
                                request.requestParams.put("album_id", currentPhotoJson.getStringForKey("album_id"));
                                request.requestParams.put("photo_ids", currentPhotoJson.getStringForKey("photo_id"));
                                // Every entry of the photo's url_param object is also sent as a
                                // request parameter, after album_id and photo_ids.
                                request.requestParams.putAll((HashMap) currentPhotoJson.getJsonForKey("url_param").json);
                            }
                        }, new AfterRequestHandler() {
                            @Override
                            public void afterRequest(Boolean succeed, OTJson retRawData) {
                                if (succeed) {
                                    showToast(R.string.global_delete_succeed);
                                    // Code 600 in the return packet is what makes
                                    // GalleryPhotoFragment.onBack reload the grid.
                                    popTopFragment(OTFragmentActivity.CommunicationPacket.createProtocol(null, null, 0, null, 600, false));
                                } else {
                                    showToast(R.string.global_delete_failed);
                                }
                                // The progress dialog is dismissed whether the delete succeeded or
                                // failed.
                                dismissProgress();
                            }
                        }).query();
                    }
                })
                .setNegativeButton(R.string.global_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    @Override
    protected boolean hasCustomNavigation() {
        return true;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_gallery_photo_preview;
    }

    @Override
    public String getShareTitle() {
        // The share getters read the share object of the current photo, so they rely on
        // onItemChange having run for a page.
        return currentShareJson.getStringForKey("title");
    }

    @Override
    public String getShareDesc() {
        return currentShareJson.getStringForKey("content");
    }

    @Override
    public String getShareUrl() {
        return currentShareJson.getStringForKey("url");
    }
}
