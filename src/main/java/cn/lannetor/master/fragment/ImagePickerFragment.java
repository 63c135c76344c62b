/*
 * Lets the user pick local images from an album and hands their file paths to a listener.
 * afterViews reads the listener, the pic_num limit and an optional auto_Update flag from a HashMap
 * input. onAlbumSelect loads that album's images on a background thread, and loadImageListSucceed
 * then builds the grid on the UI thread. The imageSelected map is shared by the grid's tick taps,
 * updateFinishStatus and onFinishPick, which decide when picking ends and what gets returned.
 */
package cn.lannetor.master.fragment;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.lannetor.master.R;
import cn.lannetor.master.base.BaseFragment;
import cn.lannetor.master.widget.AlbumPicker;
import cn.tormero.android.portable.biz.Configure;
import cn.tormero.android.portable.image.GalleryListData;
import cn.tormero.android.portable.image.ImageData;
import cn.tormero.android.portable.image.KImageManager;
import cn.tormero.android.portable.image.PickImageOnSuccessListener;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.drarador.base.OTFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

/**
 * 从本地获取图片
 */

@EFragment
public class ImagePickerFragment extends BaseFragment {

    @ViewById
    TextView albumName;
    @ViewById
    AlbumPicker albumPicker;
    @ViewById
    GridView imageGridView;

    /**
     * Upper limit on selected images; the tick handler refuses new ticks once the selection
     * reaches it.
     */
    private int maxPic;
    private List<ImageData> imageList;
    private List<String> imageUrlList;
    private GalleryPicGridAdapter imageAdapter;
    private PickImageOnSuccessListener listener;
    /**
     * True by default: a single-image pick then finishes on the first tick; when false the title
     * shows a running count instead.
     */
    private boolean updateAuto = true;

    // 存放选中的图片路径，以路径为键
    private HashMap<String, String> imageSelected = new HashMap<String, String>();

    @AfterViews
    void afterViews() {
        @SuppressWarnings("unchecked")
        HashMap<String, Object> data = (HashMap<String, Object>) mDataIn;
        // With no input, no bar buttons or album picker are set up.
        if (data != null) {
            listener = (PickImageOnSuccessListener) data.get("listener");
            // pic_num must be present; a missing value fails when it is unboxed to int.
            maxPic = (Integer) data.get("pic_num");
            if (data.get("auto_Update") != null) {
                updateAuto = (Boolean) data.get("auto_Update");
            }
            imageUrlList = new ArrayList<String>();
            enableDefaultBackStackButton();

            setBarButton(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onFinishPick();
                }
            }, 0, OTFragment.NavigationBarButtonType.NavigationBarButtonTypeRight,
                    R.string.global_finish);
            // Runs once at start so Finish begins disabled with nothing selected.
            updateFinishStatus();
            // Universal Image Loader pauses loading during flings but not during ordinary scrolls.
            imageGridView.setOnScrollListener(new PauseOnScrollListener(
                    ImageLoader.getInstance(), false, true));
            albumPicker.setUp(this);
        }
    }

    @Override
    protected boolean needSaveMDataIn() {
        return false;
    }

    public void setUpdateAutoState(boolean state) {
        updateAuto = state;
    }

    @Click
    void albumNameGroup() {
        albumPicker.toggle();
    }

    /**
     * The "all" album passes null as the gallery name, while the label still shows the album's
     * name.
     */
    public void onAlbumSelect(GalleryListData data) {
        String galleryName = data.getGalleryName();
        albumName.setText(galleryName);
        if (data.isAll()) {
            galleryName = null;
        }
        loadImageList(galleryName);
    }

    /**
     * Runs off the UI thread and stores the result in imageList before the grid update is posted
     * to the UI thread.
     */
    @Background
    void loadImageList(String galleryName) {
        imageList = KImageManager.getImageListFromGallery(
                getApplicationContext(), galleryName);
        loadImageListSucceed();
    }

    @UiThread
    void loadImageListSucceed() {
        // Rebuilt on each load so its indices match the new imageList; a fresh adapter replaces
        // the old one.
        imageUrlList.clear();
        for (ImageData data : imageList) {
            imageUrlList.add("file://" + data.getImageUrl());
        }
        imageAdapter = new GalleryPicGridAdapter(imageList);
        imageGridView.setAdapter(imageAdapter);
    }

    /**
     * Finish is enabled only when at least one image is ticked. In auto mode with maxPic 1, the
     * first tick ends the pick at once. In manual mode the title shows the count against maxPic,
     * and stays blank with none ticked or for single picks.
     */
    private void updateFinishStatus() {

        setBarButtonEnable(
                OTFragment.NavigationBarButtonType.NavigationBarButtonTypeRight,
                (imageSelected.size() > 0));
        if (updateAuto) {
            if (maxPic == 1 && imageSelected.size() >= maxPic) {
                onFinishPick();
            }

        } else {
            if (imageSelected.size() == 0 || maxPic == 1) {
                setTitle("");
            } else {
                setTitle(getString(R.string.image_picker_num,
                        imageSelected.size(), maxPic));
            }
        }
    }

    private void onFinishPick() {
        if (imageSelected.size() != 0) {
            List<String> pickedUrls = new ArrayList<String>(
                    imageSelected.values());
            // Shows the limit hint if the selection exceeds maxPic, a check skipped when maxPic is
            // 0; otherwise it pops this page and then notifies the listener.
            if (pickedUrls.size() > maxPic && maxPic != 0) {
                showToast(getString(R.string.pick_album_pic_max_pic_hint,
                        maxPic));
            } else {
                popTopFragment();
                listener.onPickerSucceed(pickedUrls, PickImageOnSuccessListener.FROM_GALLERY);
            }
        }
    }

    private class GalleryPicGridAdapter extends BaseAdapter {

        List<ImageData> mList;

        public GalleryPicGridAdapter(List<ImageData> mList) {
            this.mList = mList;
        }

        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public Object getItem(int position) {
            return mList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every item reports id 0.
            return 0;
        }

        @Override
        public View getView(final int position, View convertView,
                ViewGroup parent) {
            // On first use the cell is inflated and its holder cached in the view tag; recycled
            // cells reuse that holder.
            ViewHolder holder = null;
            DisplayImageOptions options = Configure.displayOptionLocalFile;
            final ImageData data = (ImageData) getItem(position);
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = View.inflate(getApplicationContext(),
                        R.layout.view_image_picker_image_list_item, null);
                holder.mImage = (ImageView) convertView
                        .findViewById(R.id.pick_album_pic_item);
                holder.mIsSelected = (ImageView) convertView
                        .findViewById(R.id.pick_album_pic_tick);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Final copy so the click listeners can reach this cell's views.
            final ViewHolder tmpHolder = holder;

            // 预览图片
            holder.mImage.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The preview receives the whole album's URI list and the tapped position, so
                    // it can page through the album.
                    ImagePreviewFragment.IPreview iPreview = new ImagePreviewFragment.IPreview() {

                        @Override
                        public List<String> list() {
                            return imageUrlList;
                        }

                        @Override
                        public int index() {
                            return position;
                        }
                    };
                    ImagePreviewFragment.preview(getContext(), iPreview);
                }
            });

            // 选中图片
            holder.mIsSelected.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (imageSelected == null
                            || !imageSelected.containsKey(data.getImageUrl())) {
                        // Adding past the limit is refused with a hint; with maxPic 3 and three
                        // ticked, a fourth tap only shows the toast.
                        if (imageSelected.size() >= maxPic) {
                            showToast(getString(
                                    R.string.pick_album_pic_max_pic_hint,
                                    maxPic));
                            return;
                        }
                        tmpHolder.mIsSelected.setSelected(true);
                        imageSelected.put(
                                data.getImageUrl(),
                                data.getImageUrl());
                    } else {
                        tmpHolder.mIsSelected.setSelected(false);
                        imageSelected.remove(data.getImageUrl());
                    }
                    // Runs after each toggle, so in auto single-pick mode a tick can close the
                    // page right away.
                    updateFinishStatus();
                }
            });

            ImageLoader.getInstance().displayImage("file://" + data.getImageUrl(),
                    holder.mImage, options);
            // Recycled views must have their tick reset from the map, or a reused cell shows
            // another image's state.
            if (imageSelected == null
                    || !imageSelected.containsKey(data.getImageUrl())) {
                holder.mIsSelected.setSelected(false);
            } else {
                holder.mIsSelected.setSelected(true);
            }
            return convertView;
        }

        class ViewHolder {
            ImageView mImage;
            ImageView mIsSelected;
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_image_picker;
    }

}
