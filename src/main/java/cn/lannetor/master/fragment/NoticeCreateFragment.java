/*
 * Lets the user compose a class notice with a title, content and up to four pictures, or prefill
 * the form from data passed into the fragment. afterViews builds the back and submit bar buttons
 * and four image pickers, then fills the fields from passedJson when it is present. onSend checks
 * the form and gathers the picker paths that are new or replaced, then hands them to ImagePrepare.
 * Its onPrepareSucceed callback posts the form together with the prepared streams.
 * onPictureSelectorTrigger stores the tapped picker in currentPicker so that onPickerSucceed can
 * update that same picker.
 */
package cn.lannetor.master.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.lannetor.master.R;
import cn.lannetor.master.base.BaseFragment;
import cn.lannetor.master.biz.ImagePrepare;
import cn.lannetor.master.common.GlobalVars;
import cn.lannetor.master.widget.ClassPicker;
import cn.lannetor.master.widget.ImagePicker;
import cn.lannetor.master.widget.ImagePicker_;
import cn.tormero.android.portable.image.PickImageOnSuccessListener;

import com.drarador.base.OTFragment;
import com.drarador.base.OTFragmentActivity;
import com.drarador.base.OTJson;
import com.drarador.data.HttpMethod;
import com.drarador.data.OTDataRequest;
import com.drarador.data.OTRequestManager;
import com.drarador.request.AfterRequestHandler;
import com.drarador.request.PrepareRequestHandler;
import com.drarador.request.SimpleRequestHelper;
import com.drarador.richtext.RichTextViewHolder;
import com.drarador.utils.OTLog;
import com.drarador.utils.StringUtil;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.TextChange;
import org.androidannotations.annotations.ViewById;

@EFragment
public class NoticeCreateFragment extends BaseFragment implements PickImageOnSuccessListener,
		ImagePicker.IPictureSelector, ImagePrepare.IImageUpload {

	@ViewById
	ClassPicker classPicker;
	@ViewById
	EditText titleText;
	@ViewById
	EditText contentText;
	@ViewById
	ImageView notice_create_content_line;
	
	@ViewById(R.id.photoContainer)
	LinearLayout photoContainer;
	/**
	 * Holds the same picker objects as pickers, in the same order; the prefill loop writes
	 * userInfo through this list.
	 */
	private ArrayList<ImagePicker> mPictureSelectorList;

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_notice_create;
	}

	@AfterViews
	void afterView() {

	}
	
	/**
	 * Non-null when data was passed in; the form is then prefilled from it, and its notice_id is
	 * sent with the request.
	 */
	OTJson passedJson;

	@AfterViews
	void afterViews() {

		passedJson = (OTJson) this.mDataIn;
		setTitle(R.string.notice_create_title);
		setBarButton(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// If either field has text, the user must confirm before leaving; otherwise the
				// fragment closes at once.
				if ((titleText.getText().length() > 0 && titleText.getText() != null)
						|| (contentText.getText().length() > 0 && contentText
								.getText() != null))
					new AlertDialog.Builder(getActivity()).setMessage(R.string.global_send_quit_alert)
							.setPositiveButton(R.string.global_confirm, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									hideKeyboardForCurrentFocus();
									popTopFragment();
								}
							}).setNegativeButton(R.string.global_cancel, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.dismiss();
								}
							}).show();
				else {
					hideKeyboardForCurrentFocus();
					popTopFragment();
				}
			}
		}, R.drawable.nav_bar_button_back,
				OTFragment.NavigationBarButtonType.NavigationBarButtonTypeLeft, R.string.global_button_back);

		setBarButton(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onSend();
			}
		}, 0, OTFragment.NavigationBarButtonType.NavigationBarButtonTypeRight, R.string.global_submit);
		classPicker.setSendToText(R.string.notice_create_send_to);
		
		// Creates four pickers. Each has width 0 and weight 1, so they share the container's width
		// equally, and -1 makes each as tall as the container.
		pickers = new ImagePicker[4];
		mPictureSelectorList = new ArrayList<ImagePicker>();
		for(int i = 0; i < pickers.length; i++) {
			ImagePicker picker = ImagePicker_.build(getContext());
			LinearLayout.LayoutParams lyp = new LinearLayout.LayoutParams(0, -1);
			lyp.weight = 1;
			picker.listener = this;
			pickers[i] = picker;
			mPictureSelectorList.add(picker);
			photoContainer.addView(picker, lyp);
		}
		// The class defaults to the current global class, so getSelectClassId in onSend has a
		// value even when the picker is not clickable.
		classPicker.setClass(GlobalVars.getInstance().getCurrentClass());
		
		if (passedJson != null) {
			this.setTitle(R.string.notice_transmit_kindergarten_notice);
			titleText.setText(passedJson.getStringForKey("title"));
			titleText.setSelection(passedJson.getStringForKey("title").length());
			
			RichTextViewHolder
					.createFromJSONString(passedJson.getStringForKey("content"))
					.renderTextView(contentText);
			classPicker.setVisibility(View.GONE);
			OTJson picListJson = passedJson.getJsonForKey("pics");
			// Each passed picture key is both displayed and stored as userInfo, so onSend can
			// later tell whether the user replaced it.
			for(int i = 0; i < picListJson.count(); i++) {
				OTJson picJson = picListJson.getJsonForIndex(i);
				pickers[i].display(picJson.getStringForKey("key"));
				mPictureSelectorList.get(i)
				.userInfo = picJson.getStringForKey("key");
			}
			notice_create_content_line.setVisibility(View.GONE);
			
		} else {
			classPicker.setVisibility(View.VISIBLE);
			// For a new notice the class picker stays visible but is not clickable and its arrow
			// is hidden.
			classPicker.setClickable(false);
			classPicker.getItemArrow().setVisibility(View.GONE);
			notice_create_content_line.setVisibility(View.VISIBLE);
		}
		// Sets the submit button's first state, which matters when the fields were prefilled.
		setSubmitStatus(null, null);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		hideKeyboardForCurrentFocus();
	}

	@Override
	public OTFragmentActivity.CommunicationPacket onLeave() {
		return super.onLeave();
	}

	@Click
	void classPicker() {
		hideKeyboardForCurrentFocus();
		classPicker.show();
	}

	/***
	 * 发送按钮按下时的事件
	 */
	ImagePicker[] pickers;
	private ArrayList<String> removePics;
	private void onSend() {
		final String title = titleText.getText().toString();
		final String content = contentText.getText().toString();
		if (title == null || title.length() == 0) {
			showToast(R.string.global_empty_title).setGravity(Gravity.CENTER, 0, 0);
			return;
		}
		if (content == null || content.length() == 0) {
			showToast(R.string.global_empty_content).setGravity(Gravity.CENTER, 0, 0);
			return;
		}
		final int classId = classPicker.getSelectClassId();
		if (classId == 0) {
			showToast(R.string.global_empty_class_id).setGravity(Gravity.CENTER, 0, 0);
			return;
		}
		
		this.showProgress(R.string.global_send_progress);
		List<String> urls = new ArrayList<String>();
		removePics = new ArrayList<String>();
		for(int i = 0; i < pickers.length; i++) {
			ImagePicker selector = pickers[i];
			String url = selector.url;
			if (url != null) {
				if (selector.userInfo != null) {
					if (!selector.userInfo.equals(url)) {
						urls.add("file://" + url);
						removePics.add(String.valueOf(i));
					}
				} else {
					urls.add("file://" + url);
				}
			}
		}
		// With no images, the request is sent directly with null streams, so no image params are
		// added.
		if (urls.size() > 0) {
			new ImagePrepare().prepare(this, urls);
		} else onPrepareSucceed(null);
	}

	/***
	 * 发送发布信息的请求
	 */
	@Override
	public void onPrepareSucceed(final List<InputStream> inputStreams) {
		// Reads the fields again at callback time, so edits made while images were being prepared
		// are the ones sent.
		final String title = titleText.getText().toString();
		final String content = contentText.getText().toString();
		final int classId = classPicker.getSelectClassId();
		// The raised timeout is set back to 10000 ms only in afterRequest below.
		OTRequestManager.getInstance().setRequestTimeOut(60000); // 将超时时间调为60s
		new SimpleRequestHelper(new PrepareRequestHandler() {

			@Override
			public void prepareRequest(OTDataRequest request) {
				request.url = "/classroom/notice/add/";
				request.httpMethod = HttpMethod.Post;
				request.requestParams.put("title", title);
				request.requestParams.put("content", content);
				request.requestParams.put("class_id", String.valueOf(classId));
				
				if(passedJson != null) {
					request.requestParams.put("notice_id", passedJson.getStringForKey("notice_id"));
				}
				// removePics comes from the latest onSend and is joined with commas, for example
				// "0,2" for pickers 0 and 2.
				if(removePics.size() > 0) {
					request.requestParams.put("remove_pics", StringUtil.join(removePics, ","));
				}
				
				if (inputStreams != null) {
					// Streams are named ufile_0, ufile_1 and so on by their position in the list.
					for (int i = 0; i < inputStreams.size(); i++) {
						request.imageParams.put(String.format(Locale.CHINESE, "ufile_%d", i),
								inputStreams.get(i));
					}
				}
				OTLog.i(this, ""+ request.requestParams);
			}
		}, new AfterRequestHandler() {

			@Override
			public void afterRequest(Boolean succeed, OTJson retRawData) {
				if(succeed) {
					showToast(R.string.global_send_succeed);
					// On success the fragment closes and passes a packet back to the previous
					// screen; on failure it stays open so the user can retry.
					NoticeCreateFragment.this.popTopFragment(OTFragmentActivity.CommunicationPacket.createProtocol(null, null, 0, null, 600, false));
				} else showToast(R.string.global_send_failed);
				OTRequestManager.getInstance().setRequestTimeOut(10000);
				dismissProgress();
			}
		}).query();
	}

	@Override
	public void onPrepareFailed() {
		// The timeout needs no reset here because it is only raised inside onPrepareSucceed.
		dismissProgress();
		showToast(R.string.global_send_failed);
	}

	@TextChange({ R.id.contentText, R.id.titleText })
	void setSubmitStatus(TextView tv, CharSequence text) {
		if (titleText.getText() != null && titleText.getText().length() > 0
				&& contentText.getText() != null && contentText.getText().length() > 0) {
			setBarButtonEnable(OTFragment.NavigationBarButtonType.NavigationBarButtonTypeRight, true);
		} else
			setBarButtonEnable(OTFragment.NavigationBarButtonType.NavigationBarButtonTypeRight, false);
	}

	@Override
	public void onPickerSucceed(List<String> imageUrls, int fromWhere) {
		if (imageUrls.size() > 0) {
			String url = imageUrls.get(0);
			currentPicker.url = url;
			currentPicker.display("file://" + url);
		}
	}
	
	/**
	 * Set when a picker is tapped and read when the image comes back, so it must be assigned
	 * before the pick completes.
	 */
	private ImagePicker currentPicker;

	@Override
	public void onPictureSelectorTrigger(ImagePicker selector) {
		hideKeyboardForCurrentFocus();
		currentPicker = selector;
		ImagePicker_.getImageFromSystem(getContext(), 1, this, currentPicker);
	}
}
