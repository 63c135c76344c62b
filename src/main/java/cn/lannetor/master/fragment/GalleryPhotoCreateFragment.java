package cn.lannetor.master.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import cn.lannetor.master.R;
import cn.lannetor.master.base.BaseFragment;
import cn.lannetor.master.biz.ImagePrepare;
import cn.lannetor.master.datamodel.AlbumData;
import cn.lannetor.master.gallery.GalleryAlbumPicker;
import cn.lannetor.master.widget.ChatSelector;
import cn.lannetor.master.widget.GalleryImagePicker;
import cn.lannetor.master.widget.GalleryImagePicker_;
import cn.lannetor.master.widget.ImagePicker;
import cn.tormero.android.portable.image.PickImageOnSuccessListener;
import cn.tormero.android.portable.image.SystemCameraHelper;

import com.drarador.base.OTFragment;
import com.drarador.base.OTFragmentActivity;
import com.drarador.base.OTJson;
import com.drarador.data.HttpMethod;
import com.drarador.data.OTDataRequest;
import com.drarador.data.OTRequestManager;
import com.drarador.request.AfterRequestHandler;
import com.drarador.request.PrepareRequestHandler;
import com.drarador.request.SimpleRequestHelper;
import com.drarador.utils.OTLog;
import com.drarador.utils.StringUtil;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

@EFragment
public class GalleryPhotoCreateFragment extends BaseFragment implements
        ImagePicker.IPictureSelector, PickImageOnSuccessListener, ImagePrepare.IImageUpload {

    /**
     * Number of real paths at the front of photosList. Every slot from this index on holds either
     * the placeholder or a stale path, and the grid shows it as the add button or hides it.
     */
    private int currentPhotosNum;
    @ViewById
    GridView gridview;
    GalleryPicGridAdapter adapter;
    OTJson passedJson;
    @ViewById
    GalleryAlbumPicker albumPicker;
    @ViewById
    ChatSelector chatSelector;
    @ViewById
    EditText introText;
    static final int maxPhotosNum = 8;

    GalleryImagePicker currentPicker;
    /**
     * Holds exactly maxPhotosNum entries once afterViews has filled it with the "upload"
     * placeholder, so set() can write any slot below eight. onBack reuses the list without
     * clearing it and relies on currentPhotosNum to mark which entries count.
     */
    ArrayList<String> photosList = new ArrayList<>();

    /**
     * One view per slot, with index i matching photosList index i. The adapter hands these out
     * instead of recycling convertView, so each cell keeps its own picker.
     */
    GalleryImagePicker[] pickers;

    /**
     * Uploads still to be sent. onPrepareSucceed and each successful afterRequest count it down,
     * and it is also the index of the next stream, so photos go out last first.
     */
    int uploadCount;

    /**
     * mCode is compared against these ordinals: Camera opens the camera, Gallery pushes the image
     * picker, and defaultSate opens neither.
     */
    public enum GalleryPhotoCreateState {
        defaultSate,
        Camera,
        Gallery;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @AfterViews
    void afterViews() {
        // mDataIn must be an OTJson here; a null or another type throws on this cast or on the
        // toString call.
        passedJson = (OTJson) mDataIn;
        OTLog.i(this, passedJson.toString());
        setTitle(R.string.gallery_photo_create_title);

        setBarButton(new View.OnClickListener() {
                         @Override
                         public void onClick(View v) {
                             // Asks for confirmation only when photos are counted, since leaving
                             // drops them; with none it leaves straight away.
                             if (currentPhotosNum > 0) {
                                 new AlertDialog.Builder(getActivity())
                                         .setMessage(R.string.gallery_photo_create_alert)
                                         .setPositiveButton(R.string.global_confirm,
                                                 new DialogInterface.OnClickListener() {
                                                     @Override
                                                     public void onClick(
                                                             DialogInterface dialog, int id) {
                                                         hideKeyboardForCurrentFocus();
                                                         popTopFragment();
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
                             } else {
                                 hideKeyboardForCurrentFocus();
                                 popTopFragment();
                             }
                         }
                     }, R.drawable.nav_bar_button_back,
                OTFragment.NavigationBarButtonType.NavigationBarButtonTypeLeft,
                R.string.global_button_back
        );

        setBarButton(new View.OnClickListener() {
                         @Override
                         public void onClick(View v) {
                             onSend();
                         }
                     }, 0,
                OTFragment.NavigationBarButtonType.NavigationBarButtonTypeRight,
                R.string.global_submit
        );

        chatSelector.chatCreateFragment = this;
        albumPicker.setSendToText(R.string.gallery_photo_create_to_album);
        if (AlbumData.getAlbumData().count() > 0) {
            albumPicker.setUpListJson(AlbumData.getAlbumData());
        }

        // An album is preselected only when the passed JSON has a non-empty album_id.
        if (passedJson.getStringForKey("album_id").length() > 0) {
            albumPicker.setAlbumJson(passedJson);
        }

        // Submit stays disabled until onPickerSucceed leaves at least one photo counted.
        setBarButtonEnable(OTFragment.NavigationBarButtonType.NavigationBarButtonTypeRight, false);

        // Fills all eight slots up front so onPickerSucceed can use set() rather than add().
        for(int i = 0;i < maxPhotosNum;i++) {
            photosList.add("upload");
        }

        pickers = new GalleryImagePicker[maxPhotosNum];
        for(int i = 0; i < pickers.length;i++) {
            GalleryImagePicker picker =  GalleryImagePicker_.build(getContext());
            picker.listener = this;
            picker.index = i;
            pickers[i] = picker;
        }

        adapter = new GalleryPicGridAdapter(photosList);
        gridview.setAdapter(adapter);

        if(mCode == GalleryPhotoCreateState.Camera.ordinal()) {
            SystemCameraHelper.getInstance().setPickImageOnSuccessListener(this);
            SystemCameraHelper.getInstance().getImageFromCamera(getContext());
        } else if(mCode == GalleryPhotoCreateState.Gallery.ordinal()) {
            HashMap<String, Object> data = new HashMap<>();
            data.put("listener",this);
            // pic_num is the remaining capacity, which is eight here because nothing has been
            // picked yet; the picker reports back through this fragment as its listener.
            data.put("pic_num",maxPhotosNum - currentPhotosNum);
            data.put("auto_Update",false);
            presentFragmentToPushStack(ImagePickerFragment_.class, data);
        }
    }

    @Override
    public OTFragmentActivity.CommunicationPacket onLeave() {
        hideKeyboardForCurrentFocus();
        return super.onLeave();
    }

    /**
     * Returns the live slot list itself, placeholders included, so changes made through it show up
     * here.
     */
    public List getPhotos() {
        return photosList;
    }

    @Override
    public void onBack(final OTFragmentActivity.CommunicationPacket packet) {
        if(packet != null) {
            // Code 600 carries a list of bare paths, as the preview fragment's onLeave builds it.
            // Resetting the count to 0 makes onPickerSucceed rewrite the slots from the start.
            // Example: with 3 photos and one deleted, 2 paths come back, so slots 0 and 1 are
            // rewritten; slot 2 keeps its old path but becomes the add cell. An empty list leaves
            // the count at 0 and disables submit.
            if(packet.code == 600) {
                currentPhotosNum = 0;
                onPickerSucceed((ArrayList<String>)packet.data,0);
            }
        }
    }

    private class GalleryPicGridAdapter extends BaseAdapter {
        List<String> mList;
        public GalleryPicGridAdapter(List<String> list) {
            mList = list;
        }

        @Override
        public int getCount() {
            // Shows four cells until four photos are counted, then all eight. Example: 2 photos
            // give 4 cells, where 0 and 1 show images, 2 is the add button and 3 is hidden. 5
            // photos give 8 cells, with images in 0 to 4, the add button at 5, and 6 and 7 hidden.
            if(currentPhotosNum >= 4) {
                return mList.size();
            } else {
                return 4;
            }
        }

        @Override
        public Object getItem(int position) {
            return mList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final String url = (String) getItem(position);
            GalleryImagePicker picker = pickers[position];
            // url is set only on cells holding a photo. The single cell at currentPhotosNum shows
            // the default icon as the add button, and later cells are GONE. With eight photos
            // there is no add cell.
            if(position < currentPhotosNum) {
                picker.setVisibility(View.VISIBLE);
                picker.url = url;
                picker.display("file://" + url);
            } else if(position > currentPhotosNum) {
                picker.setVisibility(View.GONE);
                picker.url = null;
            } else {
                picker.setVisibility(View.VISIBLE);
                picker.url = null;
                picker.setDefaultIcon();
            }
            return picker;
        }
    }

    private void onSend() {
        int albumId = albumPicker.getSelectAlbumId();
        // An album id of 0 is treated as no album chosen.
        if (albumId == 0) {
            showToast(R.string.gallery_photo_create_empty_album).setGravity(Gravity.CENTER, 0, 0);
        } else {
            List<String> urls = new ArrayList<String>();
            // Only the counted prefix is sent; placeholders and stale paths past currentPhotosNum
            // are ignored.
            for(int i = 0;i < currentPhotosNum;i++) {
                String url = photosList.get(i);
                if(url != null) {
                    urls.add("file://" + url);
                }
            }
            uploadCount = urls.size();
            if(uploadCount > 0) {
                showProgress(R.string.global_submit_progress);
                // The dialog cannot be dismissed, so the upload chain runs to its end before the
                // user can act again.
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setCancelable(false);
                new ImagePrepare().prepare(this, urls);
            } else {
                showToast(R.string.gallery_photo_create_empty_photo);
            }
        }
    }

    @Override
    public void onPictureSelectorTrigger(ImagePicker selector) {
        hideKeyboardForCurrentFocus();
        currentPicker = (GalleryImagePicker)selector;
        // Passes the remaining capacity (8 minus the picked count), the live slot list, the picked
        // count and the tapped cell's index; results come back through onPickerSucceed.
        GalleryImagePicker_.getImageFromSystem( getContext(), maxPhotosNum - currentPhotosNum, this, currentPicker ,(ArrayList<String>)getPhotos(),currentPhotosNum,currentPicker.index);
    }

    @Override
    public void onPickerSucceed(List<String> imageUrls, int fromWhere) {
        // Writes after the counted prefix, so the urls must fit in the remaining slots. With 6
        // picked, at most 2 fit, because set() past index 7 throws IndexOutOfBoundsException.
        for(int i = 0;i < imageUrls.size();i++) {
            photosList.set(currentPhotosNum + i,imageUrls.get(i));
        }
        currentPhotosNum += imageUrls.size();

        boolean picked = false;
        if(currentPhotosNum > 0) {
            picked = true;
        }
        // Redraws the grid so the add cell moves along, and turns submit on only while at least
        // one photo is counted.
        adapter.notifyDataSetChanged();
        setBarButtonEnable(OTFragment.NavigationBarButtonType.NavigationBarButtonTypeRight, picked);
    }

    @Click
    void albumPicker() {
        hideKeyboardForCurrentFocus();
        albumPicker.show();
    }

    @Override
    public void onPrepareSucceed(List<InputStream> inputStreams) {
        final String content = introText.getText().toString();
        final int albumId = albumPicker.getSelectAlbumId();
        final String atKids = StringUtil.join(chatSelector.atKidIDList, ",");
        // Decrements before indexing, so the first request sends the last stream. Example with 3
        // photos: the count drops from 3 to 2, progress shows 1 of 3, and stream 2 is sent.
        uploadCount--;

        TextView textView = (TextView) progressDialog.findViewById(R.id.progress_name);
        // The total shown is currentPhotosNum, which matches the number of urls as long as none of
        // the counted paths is null.
        textView.setText(getString(R.string.album_upload_progress,
                currentPhotosNum - uploadCount, currentPhotosNum));
        uploadFile(content,albumId,atKids,inputStreams,inputStreams.get(uploadCount));
    }

    @Override
    public void onPrepareFailed() {
        dismissProgress();
        showToast(R.string.album_prepare_fail_alert);
    }

    void uploadFile(final String content,final int albumId,final String atKids,
                    final List<InputStream> inputStreams,final InputStream photoStream) {

        // Raises the timeout for the image posts; it is set back to 10000 only where the chain
        // ends in afterRequest.
        OTRequestManager.getInstance().setRequestTimeOut(60000);

        new SimpleRequestHelper(new PrepareRequestHandler() {
            @Override
            public void prepareRequest(OTDataRequest request) {
                request.url = "/classroom/album/upload/";
                request.httpMethod = HttpMethod.Post;
                request.requestParams.put("name", content);
                request.requestParams.put("album_id", String.valueOf(albumId));
                request.requestParams.put("at_kids", atKids);
                request.imageParams.put("pic", photoStream);
            }
        }, new AfterRequestHandler() {
            @Override
            public void afterRequest(Boolean succeed, OTJson retRawData) {
                // A failed request ends the chain as a failure; success needs the final request
                // to succeed as well.
                if (uploadCount == 0 || !succeed) {
                    if (succeed) {
                        showToast(R.string.global_submit_succeed);
                        // Pops with code 600 and no data.
                        popTopFragment(OTFragmentActivity.CommunicationPacket.createProtocol(null,null,0,null,600,false));
                    } else {
                        showToast(R.string.global_submit_failed);
                    }
                    OTRequestManager.getInstance().setRequestTimeOut(10000);
                    dismissProgress();
                } else {
                    // Same countdown as in onPrepareSucceed. Continuing the example, 2 becomes 1
                    // and stream 1 is sent with progress 2 of 3, then 0 and stream 0 with 3 of 3.
                    // The success after that finds the count at 0 and ends the chain.
                    uploadCount--;
                    TextView textView = (TextView) progressDialog
                            .findViewById(R.id.progress_name);
                    textView.setText(getString(R.string.album_upload_progress,
                            currentPhotosNum - uploadCount, currentPhotosNum));
                    uploadFile(content,albumId,atKids,inputStreams,inputStreams.get(uploadCount));

                }
            }
        }).query();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_gallery_photo_create;
    }
}
