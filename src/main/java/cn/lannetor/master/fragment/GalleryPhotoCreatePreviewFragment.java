package cn.lannetor.master.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import cn.lannetor.master.R;
import cn.lannetor.master.base.BaseActivity;
import cn.lannetor.master.base.BaseFragment;

import com.google.gson.Gson;
import com.drarador.base.OTFragment;
import com.drarador.base.OTFragmentActivity;
import com.drarador.view.touchgallery.GalleryWidget.BasePagerAdapter;
import com.drarador.view.touchgallery.GalleryWidget.GalleryViewPager;
import com.drarador.view.touchgallery.GalleryWidget.UrlPagerAdapter;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.EFragment;

@EFragment
public class GalleryPhotoCreatePreviewFragment extends BaseFragment {
    String url;
    /**
     * Same object as urlList, which comes from the IPreview, so deletions and prefix stripping
     * change that list in place.
     */
    List<String> items;
    private GalleryViewPager mViewPager;
    /**
     * Current page, kept up to date by the pager listener and by delete.
     */
    private int pageIndex;
    int defaultIndex = 0;

    private IPreview previewListener;

    static final String BundleKeyUrlList = "bundle_key_gallery_urllist";
    static final String BundleKeyIndex = "bundle_key_gallery_index";

    List<String> urlList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(savedInstanceState != null) {
            pageIndex = savedInstanceState.getInt(BundleKeyIndex);
            String str = savedInstanceState.getString(BundleKeyUrlList);
            if(str != null) {
                Gson gson = new Gson();
                // Gson reads the array back as a raw List, so string entries come back as String.
                urlList = gson.fromJson(str,List.class);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(urlList != null) {
            Gson gson = new Gson();
            String str = gson.toJson(urlList);
            outState.putString(BundleKeyUrlList, str);
        }
        outState.putInt(BundleKeyIndex,pageIndex);
    }

    public interface IPreview {
        int index();
        List<String> list();
    }

    public static void preview(BaseActivity context, IPreview listener) {
        context.pushFragmentToPushStack(GalleryPhotoCreatePreviewFragment_.class, listener,false);
    }

    public static void previewPicsGallery(BaseActivity context, List pics, int currentNum,final int index){
        final List<String> list = new ArrayList<String>();
        for(int i = 0;i < currentNum;i++) {
            list.add("file://" + pics.get(i));
        }
        IPreview iPreview = new IPreview() {
            @Override
            public int index() {
                return index;
            }
            @Override
            public List<String> list() {
                return list;
            }
        };
        preview(context,iPreview);
    }

    private UrlPagerAdapter pagerAdapter;

    void delete() {
        // Removes the page, then rebuilds the adapter with the same listener. The index is
        // clamped: with 3 pages and pageIndex 2, 2 pages remain and the index becomes 1. Deleting
        // page 0 keeps index 0, which now shows the former second photo. Deleting the last
        // remaining page pops the fragment instead.
        items.remove(pageIndex);
        int index = pageIndex;
        if (items.size() > 0) {
            pagerAdapter = new UrlPagerAdapter(getActivity(), items);
            pagerAdapter.setOnItemChangeListener(new BasePagerAdapter.OnItemChangeListener() {
                @Override
                public void onItemChange(int currentPosition) {
                    url = items.get(currentPosition);
                    pageIndex = currentPosition;
                    setTitle(String.format("%d / %d", currentPosition + 1, items
                            .size()));
                }
            });
            mViewPager.setAdapter(pagerAdapter);

            if (index >= items.size()) {
                pageIndex = index - 1;
            } else {
                pageIndex = index;
            }
            mViewPager.setCurrentItem(pageIndex);
        } else {
            popTopFragment();
        }
    }

    @Override
    protected boolean hasCustomNavigation() {
        return true;
    }

    @Override
    protected void initialize(ViewGroup container) {

        // When mDataIn is absent, urlList is the one restored from saved state in onCreate.
        if (mDataIn != null) {
            IPreview previewListener = (IPreview) mDataIn;
            defaultIndex = previewListener.index();
            urlList = previewListener.list();
        }
        enableDefaultBackStackButton();
        setBarButton(new View.OnClickListener() {

                         @Override
                         public void onClick(View v) {
                             new AlertDialog.Builder(getActivity())
                                     .setMessage(R.string.album_pic_delete_alert)
                                     .setPositiveButton(R.string.global_confirm,
                                             new DialogInterface.OnClickListener() {
                                                 @Override
                                                 public void onClick(
                                                         DialogInterface dialog, int id) {
                                                     delete();
                                                 }
                                             })
                                     .setNegativeButton(R.string.global_cancel,
                                             new DialogInterface.OnClickListener() {
                                                 @Override
                                                 public void onClick(
                                                         DialogInterface dialog, int id) {
                                                     dialog.dismiss();
                                                 }
                                             }).show();
                         }
                     }, R.drawable.gallery_button_delete,
                OTFragment.NavigationBarButtonType.NavigationBarButtonTypeRight, 0
        );

        // items and urlList are one object, so the saved JSON reflects deletions.
        items = urlList;

        pagerAdapter = new UrlPagerAdapter(getActivity(), items);
        pagerAdapter.setOnItemChangeListener(new BasePagerAdapter.OnItemChangeListener() {
            @Override
            public void onItemChange(int currentPosition) {
                url = items.get(currentPosition);
                pageIndex = currentPosition;
                setTitle(String.format("%d / %d", currentPosition + 1, items
                        .size()));
            }
        });

        mViewPager = (GalleryViewPager) container.findViewById(R.id.viewer);
        // Keeps three pages on each side of the current one alive.
        mViewPager.setOffscreenPageLimit(3);
        mViewPager.setAdapter(pagerAdapter);
        mViewPager.setCurrentItem(defaultIndex);
        pageIndex = defaultIndex;
        setTitle(String.format("%d / %d", pageIndex + 1, items.size()));
    }

    @Override
    protected boolean needSaveMDataIn() {
        return false;
    }

    @Override
    public OTFragmentActivity.CommunicationPacket onLeave() {
        for(int i = 0;i < items.size();i++) {
            items.set(i,items.get(i).substring("file://".length()));
        }
        return OTFragmentActivity.CommunicationPacket.createProtocol(null,null, 0,items,600,false);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_gallery_photo_create_preview;
    }
}
