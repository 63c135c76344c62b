/*
 * Drives a form that creates a kid's profile or, when the fragment is opened with data, edits an
 * existing one: photo, name, birthday, gender, memo and one phone field per configured role.
 * afterViews sets up the bar buttons and builds the phone rows, and in edit mode setUp fills every
 * field from the passed JSON. Saving goes through onSendData for validation. A picked photo is
 * then handed to ImagePrepare with this fragment as its IImageUpload listener, and
 * onPrepareSucceed posts everything to the add or edit endpoint. The picked file path in url and
 * the chosen date in birthCalendar are shared state that validation and submission both read.
 */
package cn.lannetor.master.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.lannetor.master.R;
import cn.lannetor.master.base.BaseFragment;
import cn.lannetor.master.biz.ImagePrepare;
import cn.lannetor.master.biz.InflaterHolder;
import cn.lannetor.master.common.AppConstants;
import cn.lannetor.master.common.GlobalVars;
import cn.lannetor.master.datamodel.ConfigData;
import cn.lannetor.master.portal.ICompleteProfile;
import cn.lannetor.master.widget.DatePickerView;
import cn.tormero.android.portable.biz.Configure;
import cn.tormero.android.portable.image.PickImageOnSuccessListener;
import cn.tormero.android.portable.image.SystemCameraHelper;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.drarador.base.OTFragment;
import com.drarador.base.OTFragmentActivity;
import com.drarador.base.OTJson;
import com.drarador.data.HttpMethod;
import com.drarador.data.OTDataRequest;
import com.drarador.request.AfterRequestHandler;
import com.drarador.request.PrepareRequestHandler;
import com.drarador.request.SimpleRequestHelper;
import com.drarador.utils.OTLog;

import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;
import org.json.simple.JSONValue;

/**
 * 新建或编辑幼儿资料
 */
@EFragment
public class CompleteProfileFragment extends BaseFragment implements PickImageOnSuccessListener,/**接口回调*/
        DatePickerView.IDatePicker,
        ImagePrepare.IImageUpload, ICompleteProfile {
    /**
     * 姓名填入
     */
    @ViewById
    EditText nameText;
    /**
     * 备注
     */
    @ViewById
     EditText momeText;
    /**
     * 男女
     */
    @ViewById
    TextView maleText;
    @ViewById
    TextView femaleText;
    /**
     * 出生日期
     */
    @ViewById
    TextView birthdayText;
    /**
     * 班级名称
     */
    @ViewById
    TextView classText;
    /**
     * 选择日期
     */
    @ViewById
    DatePickerView datePickerView;

    /**
     * 联系人容器
     */
    @ViewById
    LinearLayout contactContainer;
    /**
     * 上传图片的按钮
     */
    @ViewById
    ImageView uploadButton;
    /**
     * 提前传递过来的数据
     */
    OTJson passedJson;
    /***
     * 选中图片的本地路径
     */
    String url;
    /**
     * 成功显示文字
     */
    String showSuccess;

    /**
     * 设置控件属性以及获取数据
     */
    @AfterViews
    void afterViews(){
        // mDataIn holds the data this fragment was opened with. A non-null value switches the form
        // to edit mode here, in onSendData and in the submit request.
        passedJson = (OTJson) mDataIn;
        setTitle(R.string.kids_create_title);
        /**
         * 点返回执行的操作，setBarButton返回按钮
         */
        setBarButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If the user has entered anything, leaving asks for confirmation first. The
                // message depends on whether an existing profile or a new one would be discarded.
                // An untouched form pops straight away.
                if(checkEdit()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    if (passedJson != null) {
                        builder.setMessage(R.string.complete_profile_edit_alert);
                    } else {
                        builder.setMessage(R.string.complete_profile_add_alert);
                    }
                    builder.setPositiveButton(R.string.global_confirm,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            // Closes the soft keyboard before popping, so it does
                                            // not stay open once this fragment is gone.
                                            hideKeyboardForCurrentFocus();
                                            popTopFragment();
                                        }
                                    })
                            .setNegativeButton(R.string.global_cancel,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.dismiss();
                                        }
                                    }).show();

                } else {
                    popTopFragment();
                }
            }
        }, R.drawable.nav_bar_button_back, OTFragment.NavigationBarButtonType.NavigationBarButtonTypeLeft, R.string.global_button_back);
        setBarButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSend();
            }
        }, 0, OTFragment.NavigationBarButtonType.NavigationBarButtonTypeRight, R.string.global_save);

        // 当前班级
        OTJson classJson = GlobalVars.getInstance().getCurrentClass();
        // getCurrentClass may return null, in which case the class label keeps its layout text.
        if (classJson != null) {
            classText.setText(classJson.getStringForKey("name"));
        }
        // 日期
        datePickerView.setMinCalendar(new GregorianCalendar(1997, 0, 1));
        datePickerView.setMaxCalendar(new GregorianCalendar());
        /**每个角色一个联系电话输入框*/
        OTJson roleListJson = ConfigData.getRoleJson();
        // Rows are rebuilt from the role list, so child i of contactContainer belongs to role i.
        // checkEdit, onSendData, onPrepareSucceed and setUp all read phones by that index.
        contactContainer.removeAllViews();
        for (int i = 0; i < roleListJson.count(); ++i) {
            contactContainer.addView(getItemView(roleListJson.getJsonForIndex(i)));
        }
       /** passedJson不为null时为编辑已有幼儿资料*/
        if(passedJson != null){
            setTitle(R.string.global_edit);
            // setUp runs after the phone rows exist, because it writes contact numbers into them
            // by index.
            setUp();
        }
    }
    /**是否已输入任何内容*/
    boolean checkEdit(){
        // Starts as true and drops to false only when name, birthday text, both gender choices and
        // the photo path are all empty. In that case any phone field with text sets it back to
        // true. A form where only the memo was typed therefore counts as unedited.
        boolean edited = true;
        if( (nameText.getText() == null || nameText.getText().length() <= 0) &&
                (birthdayText.getText() == null || birthdayText.getText().length() <= 0) &&
                femaleText.isSelected() == false &&
                maleText.isSelected() == false &&
                TextUtils.isEmpty(url) ){
            edited = false;
            OTJson roleListJson = ConfigData.getRoleJson();
            for (int i = 0; i < roleListJson.count(); ++i) {
                EditText mobileText = (EditText) contactContainer.getChildAt(i).findViewById(R.id.MobileText);
                int realLength = mobileText.getText().toString().length();
                if(realLength > 0) {
                    edited = true;
                    break;
                }
            }
        }

        return  edited;
    }
    /**发送信息*/
    void onSend() {
        // Passes the url field, which onPickerSucceed sets when a photo is chosen.
        onSendData(url);
    }
    /**
     * 校验输入并提交
     *
     * @param url
     */
    public void onSendData(String url) {

        // Checks run in order and stop at the first failure, each with its own hint. A photo is
        // required only for new profiles; in edit mode an empty url just means no new file is
        // attached.
        if (TextUtils.isEmpty(url)  && passedJson == null) {
            showToast(R.string.complete_profile_photo_hint);
        } else if (TextUtils.isEmpty(nameText.getText().toString())) {
            showToast(R.string.complete_profile_name_hint);
        } else if (birthCalendar == null) {
            showToast(R.string.complete_profile_birthday_hint);
        } else if (!femaleText.isSelected() && !maleText.isSelected()) {
            showToast(R.string.complete_profile_gender_hint);
        } else {
            /**手机号须为11位或留空，且至少填写一个*/
            OTJson roleListJson = ConfigData.getRoleJson();
            // maxLength ends as the longest phone entered. Each field must be empty or exactly 11
            // characters, and at least one must be filled. For example, lengths 0, 11, 0 pass, 0,
            // 0, 0 fail with the hint, and 10 fails at once with the error.
            int maxLength = 0;
            for (int i = 0; i < roleListJson.count(); ++i) {
                EditText mobileText = (EditText) contactContainer.getChildAt(i).findViewById(R.id.MobileText);
                int realLength = mobileText.getText().toString().length();
                if (realLength != 11 && realLength != 0) {
                    showToast(R.string.complete_profile_mobile_error);
                    return;
                }
                if (realLength > maxLength) {
                    maxLength = realLength;
                }
            }
            if (maxLength != 11) {
                showToast(R.string.complete_profile_mobile_hint);
                return;
            }

            if(url != null) {
                List<String> urls = new ArrayList<String>();
                urls.add("file://" + url);
                if (urls.size() > 0) {
                    new ImagePrepare().prepare(this, urls);
                }
            } else {
                onPrepareSucceed(null);
            }
        }
    }

    /**
     * 增加联系人信息列表，每一个手机输入界面
     *
     * @param data
     * @return
     */
    public View getItemView(OTJson data) {
        RelativeLayout contactTextLayout = (RelativeLayout)
                InflaterHolder.getInflater().inflate(R.layout.view_kid_create_contact_item, null);
        EditText mobileText = (EditText) contactTextLayout.findViewById(R.id.MobileText);
        mobileText.setHint(getResources().getString(R.string.kids_create_contact_format,data.getStringForKey("role_name")));
        return contactTextLayout;
    }
    /**
     * inputStreams：照片的输入流列表，指定上传哪一张照片，第一张
     *
     * @param inputStreams
     */
    @Override
    public void onPrepareSucceed(final List<InputStream> inputStreams) {
        // All fields are read into finals before the request, so the anonymous handlers capture
        // fixed values.
        final String name = nameText.getText().toString();
        // The birthday is sent in whole seconds. For example, 1,262,304,000,500 ms becomes
        // 1262304000, with the remainder dropped by integer division.
        final long birthday = birthCalendar.getTimeInMillis() / 1000;
        final String gender;
        // Gender is sent as the enum ordinal in string form. Anything but femaleText being
        // selected sends Male; onSendData has already required one of the two.
        if (femaleText.isSelected()) {
            gender = String.valueOf(AppConstants.UserGender.Female.ordinal());
        } else {
            gender = String.valueOf(AppConstants.UserGender.Male.ordinal());
        }
        final String memo = momeText.getText().toString();
        // Only non-empty phone rows are collected, each as a map of tel plus the role id at the
        // same index. JSONValue serialises the list into the teldata parameter as a JSON array of
        // objects with keys tel and role_id.
        final ArrayList<HashMap<String, String>> contactList = new ArrayList<HashMap<String, String>>();
        {
            OTJson roleListJson = ConfigData.getRoleJson();
            for (int i = 0; i < roleListJson.count(); ++i) {
                EditText mobileText = (EditText) contactContainer.getChildAt(i).findViewById(R.id.MobileText);
                if (mobileText.getText().toString().length() > 0) {
                    HashMap<String, String> contact = new HashMap<String, String>();
                    contact.put("tel", mobileText.getText().toString());
                    contact.put("role_id", roleListJson.getJsonForIndex(i).getStringForKey("role"));
                    contactList.add(contact);
                }
            }
        }
        showProgress(R.string.global_submit_progress);
        // The progress dialog cannot be cancelled, so it stays up until dismissProgress runs in
        // the after handler.
        progressDialog.setCancelable(false);

        new SimpleRequestHelper(new PrepareRequestHandler() {
            /**参数字符串的组建*/
            @Override
            public void prepareRequest(OTDataRequest request) {
                // Edit mode posts to the edit endpoint with kid_id taken from detail; otherwise
                // the add endpoint is used. All other parameters are the same for both.
                if (passedJson != null) {
                    request.url = "/classroom/kids/edit/";
                    request.requestParams.put("kid_id", passedJson.getJsonForKey("detail").getStringForKey("kid_id"));

                } else {
                    request.url = "/classroom/kids/add/";
                }
                request.httpMethod = HttpMethod.Post;
                request.requestParams.put("name", name);
                request.requestParams.put("birthday", String.valueOf(birthday));
                OTLog.i(this,"sex"+gender);
                request.requestParams.put("gender", gender);
                request.requestParams.put("teldata", JSONValue.toJSONString(contactList));

                request.requestParams.put("intro",memo);
                // Only the first stream is attached, under the key file. A null or empty list
                // sends no image.
                if (inputStreams != null && inputStreams.size() > 0) {
                    request.imageParams.put("file", inputStreams.get(0));
                }
            }
        }, new AfterRequestHandler() {
            @Override
            public void afterRequest(Boolean succeed, OTJson retRawData) {
                if (succeed) {
                    // setUp sets showSuccess in edit mode, so new profiles show the add message
                    // and edits show the saved message.
                    if (TextUtils.isEmpty(showSuccess)) {
                        showToast(R.string.kid_add_success);
                    } else {
                        showToast(showSuccess);
                    }

                    popTopFragment(OTFragmentActivity.CommunicationPacket.createProtocol(null, null, 0, null, 600, false));
                } else {
                    if (retRawData != null) {
                        // The server's text under data.msg is shown when present. A null or empty
                        // message, or no response at all, falls back to the generic network
                        // failure text.
                        String message = retRawData.getJsonForKey("data").getStringForKey("msg");
                        if (message != null) {
                            if (message.length() > 0) {
                                showToast(message);
                            } else {
                                showToast(R.string.global_network_failed);
                            }
                        } else {
                            showToast(R.string.global_network_failed);
                        }
                    } else {
                        showToast(R.string.global_network_failed);
                    }
                }

                // Runs on both outcomes so the non-cancellable progress dialog is closed.
                dismissProgress();
            }
        }).query();
    }

    /** Empties the form: photo, name, birthday, gender, notes and phones. */
    @Override
    public void clear() {
        // Resetting url and birthCalendar makes onSendData ask again for a date and, for new
        // profiles, for a photo.
        url = null;
        birthCalendar = null;
        nameText.setText("");
        birthdayText.setText("");
        momeText.setText("");
        femaleText.setSelected(false);
        maleText.setSelected(false);
        // Phone rows are kept and only their text is emptied, so each row still matches its role
        // index.
        for (int i = 0; i < contactContainer.getChildCount(); ++i) {
            ((EditText) contactContainer.getChildAt(i).findViewById(R.id.MobileText)).setText("");
        }
    }

    @Override
    public void onPrepareFailed() {
        showToast(R.string.global_submit_failed);
    }
    /**设置更改完成之后的显示内容*/
    public void setShowSuccessString(String string) {
        showSuccess = string;
    }
    /**设置控件显示内容*/
    public void setUp() {
        // Reads the logo, name, gender, intro and birthday from detail, and phone numbers from
        // contact.
        OTJson detailJson = passedJson.getJsonForKey("detail");
        ImageLoader.getInstance().displayImage(detailJson.getStringForKey("logo_url"), uploadButton);
        // Replaces the default add message, so a successful save in edit mode reports that the
        // changes were saved.
        setShowSuccessString(getString(R.string.global_save_succeed));

        OTJson data = passedJson.getJsonForKey("detail");
        nameText.setText(data.getStringForKey("name"));
        int gender = data.getIntForKey("gender");
        OTLog.i(this,gender+"sex");
        // Any stored gender other than the Female ordinal selects male. sexText is called directly
        // with the view to apply the choice.
        if (gender == AppConstants.UserGender.Female.ordinal()) {
            sexText(femaleText);
        } else {
            sexText(maleText);
        }
        if (data.getStringForKey("intro")!=null) {
            momeText.setText(data.getStringForKey("intro"));
        }
        String birthdayString = data.getStringForKey("birthday");
        // The birthday must be yyyy-MM-dd. A parse failure is only logged and leaves birthCalendar
        // null, so saving will then ask for a birthday.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        try {
            Date birthday = formatter.parse(birthdayString);
            datePickerView.getCalendar().clear();
            // A parsed time of zero or less shows today's date instead. For example, 1970-01-01
            // under a UTC default time zone parses to 0.
            if (birthday.getTime() > 0) {
                datePickerView.getCalendar().setTimeInMillis(birthday.getTime());
            } else {
                datePickerView.getCalendar().setTime(new Date());
            }
            showBirthday();
            // Set only after a successful parse. This is what lets onSendData pass the birthday
            // check in edit mode without a new pick.
            birthCalendar = datePickerView.getCalendar();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        OTJson contactList = passedJson.getJsonForKey("contact");
        // The i-th contact fills the i-th role row. A null or empty number leaves that row blank.
        for(int i = 0; i < contactList.count(); ++i) {
            String telnum = contactList.getJsonForIndex(i).getStringForKey("telnum");
            if (telnum != null && telnum.length() > 0) {
                EditText mobileText = (EditText) contactContainer.getChildAt(i).findViewById(R.id.MobileText);
                mobileText.setText(telnum);
            }
        }
    }

    /**显示生日*/

    private void showBirthday() {
        final String dateFormat = "yyyy-MM-dd";

        Date date = datePickerView.getCalendar().getTime();
        SimpleDateFormat form = new SimpleDateFormat(dateFormat, Locale.CHINA);
        String str = form.format(date);
        birthdayText.setTextColor(getResources().getColor(R.color.global_color_gray));
        birthdayText.setText(str);
    }
    /**
     * 控件点击效果
     */
    @Click
    void birthdayText(){
        hideKeyboardForCurrentFocus();
        // The picker reports the chosen date back through onDateChanged.
        datePickerView.show(this);
    }
    @Click({R.id.femaleText,R.id.maleText})
    void sexText(View v) {
        // Selection is exclusive: the tapped option becomes selected and gray, and the other
        // becomes unselected and light gray. Any view other than femaleText selects male.
        if(v.equals(femaleText))
        {
            femaleText.setSelected(true);
            maleText.setSelected(false);
            femaleText.setTextColor(getResources().getColor(R.color.global_color_gray));
            maleText.setTextColor(getResources().getColor(R.color.global_color_light_gray));

        } else {
            femaleText.setSelected(false);
            maleText.setSelected(true);
            femaleText.setTextColor(getResources().getColor(R.color.global_color_light_gray));
            maleText.setTextColor(getResources().getColor(R.color.global_color_gray));
        }
    }

    @Override
    public void onDestroy() {
        hideKeyboardForCurrentFocus();
        super.onDestroy();
    }

    @Override
    protected boolean hasCustomNavigation() {
        return true;
    }

    @Click
    void uploadButton() {
        hideKeyboardForCurrentFocus();
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.home_upload_head_image)
                .setItems(R.array.image_picker_option_list_empty, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Option 0 opens the camera with this fragment registered as listener.
                        // Option 1 pushes the image picker, limited to one picture, with this
                        // fragment passed as its listener.
                        if(which == 0) {
                            SystemCameraHelper.getInstance().setPickImageOnSuccessListener(CompleteProfileFragment.this);
                            SystemCameraHelper.getInstance().getImageFromCamera(getContext());
                        } else if(which == 1) {
                            HashMap<String, Object> dataIn = new HashMap<String, Object>();
                            dataIn.put("listener", CompleteProfileFragment.this);
                            dataIn.put("pic_num", 1);
                            getContext().presentFragmentToPushStack(ImagePickerFragment_.class, dataIn);
                        }
                        dialog.dismiss();
                    }
                });
        builder.show().setCanceledOnTouchOutside(true);
    }
    @Override
    protected int getLayoutId() {
        return R.layout.fragment_complete_profile;
    }
    /**
     * 从摄取头或者选择图片都会回调到此方法
     *
     * @param images   获取到的图片地址
     * @param fromWhere 图片来源
     */
    @Override
    public void onPickerSucceed(List<String> images, int fromWhere) {
        // Only the first image is kept. An empty list leaves the previous photo and url unchanged.
        if(images.size() > 0) {
            url = images.get(0);
            ImageLoader.getInstance().displayImage("file://" + url, uploadButton, Configure.displayOptionLocalFile);
        }
    }
    @Override
    public void onDateChanged(Calendar c) {
        // Keeps the Calendar handed over by the picker; onSendData and onPrepareSucceed read it
        // from here.
        birthCalendar = c;
        final String dateFormat = "yyyy-MM-dd";
        SimpleDateFormat form = new SimpleDateFormat(dateFormat);
        String str = form.format(c.getTime());
        birthdayText.setTextColor(getResources().getColor(R.color.global_color_gray));
        birthdayText.setText(str);
    }

    /**
     * Chosen birthday. It stays null until a date is picked or loaded, and onSendData treats null
     * as missing.
     */
    Calendar birthCalendar;

}
