/*
 * Shows one kid's profile: avatar, name, gender icon, age, current class name, attendance text, an
 * optional intro, up to four photo thumbnails and the contacts that have a phone number.
 * afterViews reads the kid id from the passed JSON, registers for "KidInfoData" request callbacks
 * and asks KidInfoData to reload. When a task for this kid finishes, successfully or not, reload()
 * redraws every view from the cached KidInfoData entry. The edit button, the photo strip and the
 * contact button push other fragments, and coming back with packet code 600 triggers another
 * reload. Each contact row can ask the server, after a confirmation dialog, to send a default
 * password for that contact's role.
 */
package cn.lannetor.master.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.lannetor.master.R;
import cn.lannetor.master.base.BaseFragment;
import cn.lannetor.master.biz.InflaterHolder;
import cn.lannetor.master.biz.ThumbnailUrl;
import cn.lannetor.master.common.AppConstants;
import cn.lannetor.master.common.GlobalVars;
import cn.lannetor.master.common.KHelper;
import cn.lannetor.master.datamodel.KidInfoData;
import cn.lannetor.master.gallery.GalleryPhotoItemView;
import cn.lannetor.master.gallery.GalleryPhotoItemView_;
import cn.tormero.android.portable.biz.Configure;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.drarador.base.OTFragment;
import com.drarador.base.OTFragmentActivity;
import com.drarador.base.OTJson;
import com.drarador.data.HttpMethod;
import com.drarador.data.OTDataRequest;
import com.drarador.data.OTDataTask;
import com.drarador.data.OTRequestManager;
import com.drarador.objectlist.AdaptableViewManager;
import com.drarador.objectlist.ListDataProvider;
import com.drarador.objectlist.ListViewItemDataWrapperBase;
import com.drarador.objectlist.ListViewItemViewHolderBase;
import com.drarador.objectlist.ObjectListViewController;
import com.drarador.request.AfterRequestHandler;
import com.drarador.request.PrepareRequestHandler;
import com.drarador.request.SimpleRequestHelper;
import com.drarador.ui.SimpleImageButton;
import com.drarador.utils.OTLog;

import java.util.ArrayList;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

@EFragment
public class KidsDetailsFragment extends BaseFragment {
    @ViewById ImageView logoImage;
    @ViewById TextView nameText;
    @ViewById TextView attendanceText;
    @ViewById TextView headerText;
    @ViewById TextView ageText;
    @ViewById TextView classText;
    @ViewById TextView memoText;
    @ViewById LinearLayout photosContainer;
    @ViewById LinearLayout photosClickContainer;
    @ViewById ImageView genderImage;
    @ViewById LinearLayout contactContainer;

    /**
     * Contact array taken from the latest KidInfoData entry; it is reassigned on each reload.
     */
    OTJson contactListJson;

    private int mKidID;
    /**
     * Full KidInfoData entry from the last reload, handed to CompleteProfileFragment by the edit
     * button; it stays null until the first reload runs.
     */
    private OTJson detailJson;
    private OTJson mPassedJson;

    @AfterViews
    void afterViews() {
        // mDataIn must be an OTJson carrying an integer "kid_id"; the cast throws for any other
        // non-null type.
        mPassedJson = (OTJson)mDataIn;
        mKidID = mPassedJson.getIntForKey("kid_id");
        enableDefaultBackStackButton();
        setBarButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pushFragmentToPushStack(CompleteProfileFragment_.class, detailJson, true);
            }
        }, 0, OTFragment.NavigationBarButtonType.NavigationBarButtonTypeRight, R.string.global_edit);
        setTitle(R.string.kids_detail_title);
        // Registration comes before reloadInfoData so the callbacks for the reload started below
        // reach requestSuccessForTask and requestFailedForTask, which filter by category and kid
        // id.
        OTRequestManager.getInstance().registerRequestObserver(this, "KidInfoData");
        KidInfoData.reloadInfoData(mKidID);
    }

    private void reload() {
        // Reads the cached entry rather than a response body, so both request callbacks can redraw
        // from whatever KidInfoData holds for this kid; the entry must contain "detail", "photos"
        // and "contact" objects.
        OTJson json = KidInfoData.getInfoData(mKidID);
        detailJson = json;
        OTJson infoJson = json.getJsonForKey("detail");
        ImageLoader.getInstance().displayImage(infoJson.getStringForKey("logo_url"), logoImage, Configure.displayOptionUser);
        nameText.setText(infoJson.getStringForKey("name"));
        int gender = infoJson.getIntForKey("gender");
        OTLog.i(this, gender + "sex");
        // Any gender value other than the Male ordinal gets the girl icon and the "her" header
        // text.
        if (gender == AppConstants.UserGender.Male.ordinal()) {
            genderImage.setBackgroundResource(R.drawable.class_icon_boy_selected);
            headerText.setText(getString(R.string.kids_detail_photo_head_he, infoJson.getIntForKey("photo_num")));
        } else {
            genderImage.setBackgroundResource(R.drawable.class_icon_girl_selected);
            headerText.setText(getString(R.string.kids_detail_photo_head_her, infoJson.getIntForKey("photo_num")));
        }
        OTJson photosJson = json.getJsonForKey("photos").getJsonForKey("data");
        int photosNum = infoJson.getIntForKey("photo_num");
        // Clickability is reset to true on each reload so a kid whose photo count rises from zero
        // becomes clickable again.
        photosClickContainer.setClickable(true);
        if (photosNum == 0) {
            photosContainer.setVisibility(View.GONE);
            photosClickContainer.setClickable(false);
        } else {
            // Old thumbnails are removed first because reload can run many times on the same
            // views.
            photosContainer.removeAllViews();
            photosContainer.setVisibility(View.VISIBLE);
            int length = 0;
            // At most four thumbnails are shown: a count of 2 gives 2, a count of 9 gives 4; the
            // count comes from "photo_num", so "photos.data" must hold at least that many entries,
            // up to four.
            if (photosNum < 4) {
                length = photosNum;
            } else {
                length = 4;
            }
            for (int i = 0; i < length; i++) {
                OTJson picJson = photosJson.getJsonForIndex(i);
                View layout = InflaterHolder.getInflater().inflate(R.layout.view_kid_detail_photo_item, null);
                ImageView imageView = (ImageView)layout.findViewById(R.id.picImage);
                // Zero width with weight 1 makes the thumbnails share the row width equally with
                // the trailing more icon.
                LinearLayout.LayoutParams lyp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
                lyp.weight = 1;
                OTLog.i(this, picJson.toString());
                photosContainer.addView(layout, lyp);
                // Each thumbnail uses the "key" of the photo's first picture, converted by
                // ThumbnailUrl.logoUrl.
                String url = picJson.getJsonForKey("pics").getJsonForIndex(0).getStringForKey("key");
                ImageLoader.getInstance().displayImage(ThumbnailUrl.logoUrl(url), imageView);
            }
            ImageView readMore = new ImageView(getContext());
            readMore.setImageResource(R.drawable.kid_detail_icon_photo_more_notmal);
            LinearLayout.LayoutParams lyp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
            lyp.weight = 1;
            photosContainer.addView(readMore, lyp);
            // The more icon is always added but left INVISIBLE, which keeps its weighted slot, and
            // is shown only for more than four photos; with 4 photos five equal slots hold four
            // thumbnails and an empty gap, with 5 photos the icon fills that gap.
            readMore.setVisibility(View.INVISIBLE);
            if (photosNum > 4) {
                readMore.setVisibility(View.VISIBLE);
            }

        }
        ageText.setText(infoJson.getStringForKey("age"));

        // The class name comes from the globally selected class, not from the kid's entry.
        classText.setText(GlobalVars.getInstance().getCurrentClass().getStringForKey("name"));
        attendanceText.setText(json.getStringForKey("attendance_desc"));
        // The intro line appears only for a non-empty "intro", formatted through
        // kids_detail_memo_format.
        if (infoJson.getStringForKey("intro").length() != 0) {
            memoText.setText(getString(R.string.kids_detail_memo_format, infoJson.getStringForKey("intro")));
            memoText.setVisibility(View.VISIBLE);
        } else {
            memoText.setVisibility(View.GONE);
        }

        contactListJson = json.getJsonForKey("contact");
        ArrayList<Object> list = new ArrayList<Object>();
        contactContainer.removeAllViews();
        for (int i = 0; i < contactListJson.count(); i++) {
            OTJson contactJson = contactListJson.getJsonForIndex(i);
            String telNum = contactJson.getStringForKey("telnum");
            // Contacts without a phone number get no row; the rest are added in array order.
            if (telNum == null || telNum.length() == 0) {
                continue;
            }
            list.add(contactJson.json);

            contactContainer.addView(createContactView(contactJson));
        }

    }

    @Override
    public void onBack(OTFragmentActivity.CommunicationPacket packet) {
        // Only a packet with code 600 causes a refresh; a null packet or any other code leaves the
        // screen unchanged.
        if (packet == null) {
            return;
        }
        if (packet.code != 600) {
            return;
        }
        // The reload is deferred by 400 ms through KHelper.performDelay; its callback then redraws
        // via reload().
        KHelper.performDelay(400, new Runnable() {
            @Override
            public void run() {
                KidInfoData.reloadInfoData(mKidID);
            }
        });
    }

    @Override
    public void requestSuccessForTask(OTDataTask task) {
        // The observer is registered for the whole category, so callbacks for other categories or
        // other kids are ignored here.
        if (task.dataCategory.equals("KidInfoData") && task.dataId == mKidID) {
            reload();
        }
    }

    @Override
    public void requestFailedForTask(OTDataTask task, Throwable error) {
        // A failed reload still redraws, from whatever the cache holds for this kid.
        if (task.dataCategory.equals("KidInfoData") && task.dataId == mKidID) {
            reload();
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_kids_detail;
    }

    @Click
    void contactButton() {
        pushFragmentToPushStack(ChatRoomFragment_.class, mPassedJson, true);
    }

    @Click
    void photosContainer() {
        pushFragmentToPushStack(KidPhotosFragment_.class, mPassedJson, true);
    }

    /**
     * Builds one contact row showing role name and number; its message button captures this
     * contact's JSON for onSendMsg.
     */
    public View createContactView(final OTJson json) {
        View layout = InflaterHolder.getInflater().inflate(R.layout.view_kid_detail_contact_item, null);
        TextView descText = (TextView)layout.findViewById(R.id.TelText);
        SimpleImageButton msgButton = (SimpleImageButton)layout.findViewById(R.id.MsgButton);

        descText.setText(getString(R.string.kids_detail_contact_format, json.getStringForKey("role_name"), json.getStringForKey("telnum")));
        msgButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSendMsg(json);
            }
        });
        return layout;
    }

    private void onSendMsg(final OTJson json) {
        // Returns without a dialog when the fragment has no context, such as after it is detached.
        if (getContext() == null) {
            return;
        }
        new AlertDialog.Builder(getContext()).setTitle(R.string.kids_detail_title).setMessage(getApplicationContext().getResources().getString(R.string.kids_detail_contact_msg)).setPositiveButton(R.string.global_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Only the confirm button sends the request: a POST to
                // "/passport/send/defaultpassword/" with the contact's "role" as role_id and this
                // kid's id; the toast reports success or failure.
                new SimpleRequestHelper(new PrepareRequestHandler() {
                    @Override
                    public void prepareRequest(OTDataRequest request) {
                        request.url = "/passport/send/defaultpassword/";
                        request.httpMethod = HttpMethod.Post;
                        request.requestParams.put("role_id", json.getStringForKey("role"));
                        request.requestParams.put("kid_id", String.valueOf(mKidID));
                    }
                }, new AfterRequestHandler() {
                    @Override
                    public void afterRequest(Boolean succeed, OTJson retRawData) {
                        showToast(succeed ? R.string.global_send_succeed : R.string.global_send_failed);
                    }
                }).query();

            }
        }).setNegativeButton(R.string.global_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        }).show();

    }

    /**
     * Object-list controller for photo items: it adds this kid's id as "kid_id" to each list data
     * task it prepares and renders items with GalleryPhotoItemView; the other list hooks do
     * nothing.
     */
    class Controller implements ObjectListViewController<OTJson>, AdaptableViewManager.PrepareListRequestHandler, AdapterView.OnItemClickListener {

        @Override
        public ListViewItemViewHolderBase<?> createItemHolder() {
            return new InnerItemHolder();
        }

        @Override
        public ListViewItemDataWrapperBase<OTJson> createItemWrapper(int position, OTJson data) {
            return new InnerDataWrapper(position, data);
        }

        @Override
        public void onRequestData(ListDataProvider.RequestType requestType) {

        }

        @Override
        public void onRequestDataSucceed() {

        }

        @Override
        public void prepareDataTask(ListDataProvider.RequestType requestType, OTDataTask dataTask) {
            dataTask.args.put("kid_id", String.valueOf(mKidID));
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        }

        private class InnerItemHolder extends ListViewItemViewHolderBase<InnerDataWrapper> {

            GalleryPhotoItemView itemView;

            @Override
            public View createView(LayoutInflater inflater, InnerDataWrapper wrapper) {
                itemView = GalleryPhotoItemView_.build(getContext());
                return itemView;
            }

            @Override
            public void showHoldingItemWrapper() {
                // Fills the view built by createView with the raw JSON of the wrapper this holder
                // currently holds.
                itemView.setUp(mHoldingItemWrapper.getRawData());
            }
        }

        private class InnerDataWrapper extends ListViewItemDataWrapperBase<OTJson> {

            public InnerDataWrapper(int position, OTJson data) {
                super(position, data);
            }

            @Override
            public void preProcess() {

            }
        }

    }
}
