/*
 * Collects the homework fields, then sends them in two stages. onSend checks the title, content
 * and end date. It gathers the paths of the filled picture slots, and ImagePrepare turns them into
 * streams that come back through onPrepareSucceed or onPrepareFailed; without pictures,
 * onPrepareSucceed is called directly with null. onPrepareSucceed posts to
 * /classroom/homework/add/ with a 60 s request timeout, which afterRequest resets to 10 s. Each
 * picture slot reports taps through onPictureSelectorTrigger, and the chosen image returns through
 * onPickerSucceed into the slot remembered as currentPicker.
 */
package cn.lannetor.master.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.lannetor.master.R;
import cn.lannetor.master.base.BaseFragment;
import cn.lannetor.master.biz.ImagePrepare;
import cn.lannetor.master.common.AppConstants;
import cn.lannetor.master.common.GlobalVars;
import cn.lannetor.master.widget.ClassPicker;
import cn.lannetor.master.widget.DatePickerView;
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

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

/**
 * Assigns homework to a class: title, content, hand-in day, type (with parents or on their own)
 * and up to four pictures. A successful send pops with code 600 so the list reloads.
 */
@EFragment
public class HomeworkCreateFragment extends BaseFragment implements PickImageOnSuccessListener,
		ImagePicker.IPictureSelector, ImagePrepare.IImageUpload, DatePickerView.IDatePicker {

	@ViewById
	ClassPicker classPicker;
	@ViewById
	EditText titleText;
	@ViewById
	EditText contentText;
	@ViewById
	TextView endDateText;
	@ViewById
	CheckBox mIndependentBox;
	@ViewById
	CheckBox mAssistBox;
	@ViewById
	DatePickerView datePickerView;
	@ViewById
	LinearLayout photoContainer;

	/**
	 * Four slots, created in afterViews. Only filled slots are sent, in slot order. For example,
	 * with slots 1 and 3 filled, urls has two entries, which become ufile_0 and ufile_1.
	 */
	private ImagePicker[] pickers;
	/**
	 * Slot waiting for a pick. It is set in onPictureSelectorTrigger and read in onPickerSucceed.
	 */
	private ImagePicker currentPicker;
	/**
	 * A fixed-width, zero-padded pattern with Locale digits makes string order match day order,
	 * which onDateChanged relies on when it compares strings.
	 */
	private final SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
	/**
	 * The chosen hand-in day as yyyy-MM-dd, sent as end_date; null until one is chosen.
	 */
	private String endDate;

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_homework_create;
	}

	@AfterViews
	void afterViews() {
		setTitle(R.string.homework_create_title);
		setBarButton(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onQuit();
			}
		}, R.drawable.nav_bar_button_back,
				OTFragment.NavigationBarButtonType.NavigationBarButtonTypeLeft, R.string.global_button_back);

		setBarButton(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onSend();
			}
		}, 0, OTFragment.NavigationBarButtonType.NavigationBarButtonTypeRight, R.string.homework_create_button_send);
		classPicker.setSendToText(R.string.homework_create_send_to);
		classPicker.setClass(GlobalVars.getInstance().getCurrentClass());

		// Each slot gets width 0 with weight 1 and MATCH_PARENT height (-1), so the four share the
		// row equally.
		pickers = new ImagePicker[4];
		for (int i = 0; i < pickers.length; i++) {
			pickers[i] = ImagePicker_.build(getContext());
			pickers[i].listener = this;
			LinearLayout.LayoutParams lyp = new LinearLayout.LayoutParams(0, -1);
			lyp.weight = 1;
			photoContainer.addView(pickers[i], lyp);
		}
	}

	/**
	 * Leaving with a title or content typed asks first.
	 */
	private void onQuit() {
		// Only typed text triggers the confirmation. Picked pictures or a chosen date alone let
		// the screen close at once.
		if (titleText.getText().length() > 0 || contentText.getText().length() > 0) {
			new AlertDialog.Builder(getActivity()).setMessage(R.string.homework_create_quit)
					.setPositiveButton(R.string.global_confirm, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							hideKeyboardForCurrentFocus();
							popTopFragment();
						}
					}).setNegativeButton(R.string.global_cancel, null).show();
		} else {
			hideKeyboardForCurrentFocus();
			popTopFragment();
		}
	}

	@Click
	void classPicker() {
		hideKeyboardForCurrentFocus();
		classPicker.show();
	}

	@Click
	void dateHolder() {
		hideKeyboardForCurrentFocus();
		datePickerView.show(this);
	}

	/**
	 * The two type boxes act as one choice.
	 */
	@Click({ R.id.mIndependentBox, R.id.mAssistBox })
	void typeBox(View box) {
		// After any tap exactly one box is checked, and tapping the checked box keeps it checked.
		// If neither is checked when sending, solo falls back to WithParent.
		mIndependentBox.setChecked(box == mIndependentBox);
		mAssistBox.setChecked(box == mAssistBox);
	}

	/**
	 * A day before today is refused and the earlier choice kept.
	 */
	@Override
	public void onDateChanged(Calendar c) {
		// Comparing day strings ignores the time of day, so today is accepted and only earlier
		// days are refused.
		String day = dayFormat.format(c.getTime());
		if (day.compareTo(dayFormat.format(new Date())) < 0) {
			showToast(R.string.homework_create_limit_time).setGravity(Gravity.CENTER, 0, 0);
			return;
		}
		endDate = day;
		endDateText.setText(day);
	}

	private void onSend() {
		hideKeyboardForCurrentFocus();
		// The first failing check shows its toast and stops. The progress dialog appears only once
		// all three pass.
		if (titleText.getText().length() == 0) {
			showToast(R.string.homework_create_title_empty).setGravity(Gravity.CENTER, 0, 0);
			return;
		}
		if (contentText.getText().length() == 0) {
			showToast(R.string.homework_create_content_empty).setGravity(Gravity.CENTER, 0, 0);
			return;
		}
		if (endDate == null) {
			showToast(R.string.homework_create_empty_end_date).setGravity(Gravity.CENTER, 0, 0);
			return;
		}
		showProgress(R.string.global_send_progress);
		List<String> urls = new ArrayList<String>();
		for (ImagePicker picker : pickers) {
			// Empty slots have a null url and are skipped. The prefix turns the local path into a
			// file URI for ImagePrepare.
			if (picker.url != null) {
				urls.add("file://" + picker.url);
			}
		}
		if (urls.size() > 0) {
			new ImagePrepare().prepare(this, urls);
		} else {
			// null stands for "no pictures". onPrepareSucceed checks it before adding image
			// params.
			onPrepareSucceed(null);
		}
	}

	/**
	 * Posts the homework; the pictures go as ufile_0..n in the order they were prepared.
	 */
	@Override
	public void onPrepareSucceed(final List<InputStream> inputStreams) {
		final String title = titleText.getText().toString();
		final String content = contentText.getText().toString();
		// solo is sent as the enum's ordinal, so its value depends on the declaration order in
		// AppConstants.HomeWorkType.
		final int solo = (mIndependentBox.isChecked() ? AppConstants.HomeWorkType.Independence
				: AppConstants.HomeWorkType.WithParent).ordinal();
		final int classId = classPicker.getSelectClassId();
		// The timeout lives on the shared request manager. It is raised for the upload and reset
		// in afterRequest for both success and failure.
		OTRequestManager.getInstance().setRequestTimeOut(60000);
		new SimpleRequestHelper(new PrepareRequestHandler() {

			@Override
			public void prepareRequest(OTDataRequest request) {
				request.url = "/classroom/homework/add/";
				request.httpMethod = HttpMethod.Post;
				request.requestParams.put("title", title);
				request.requestParams.put("content", content);
				request.requestParams.put("solo", String.valueOf(solo));
				// endDate is non-null here, because onSend returns early without it.
				request.requestParams.put("end_date", endDate);
				request.requestParams.put("class_id", String.valueOf(classId));
				if (inputStreams != null) {
					for (int i = 0; i < inputStreams.size(); i++) {
						request.imageParams.put(String.format(Locale.US, "ufile_%d", i), inputStreams.get(i));
					}
				}
			}
		}, new AfterRequestHandler() {

			@Override
			public void afterRequest(Boolean succeed, OTJson retRawData) {
				OTRequestManager.getInstance().setRequestTimeOut(10000);
				dismissProgress();
				if (succeed) {
					showToast(R.string.global_send_succeed);
					// Result code 600 goes back to the page below, which then reloads its list.
					popTopFragment(OTFragmentActivity.CommunicationPacket.createProtocol(null, null, 0, null, 600, false));
				} else {
					showToast(R.string.global_send_failed);
				}
			}
		}).query();
	}

	@Override
	public void onPrepareFailed() {
		// Preparation failed before the timeout was raised, so closing the progress dialog is all
		// the cleanup needed.
		dismissProgress();
		showToast(R.string.global_send_failed);
	}

	@Override
	public void onPickerSucceed(List<String> imageUrls, int fromWhere) {
		// The chooser asks for one image, so only the first path is used. An empty list, as sent
		// on removal, leaves the slot as ImagePicker already reset it.
		if (imageUrls.size() > 0) {
			currentPicker.url = imageUrls.get(0);
			currentPicker.display("file://" + imageUrls.get(0));
		}
	}

	@Override
	public void onPictureSelectorTrigger(ImagePicker selector) {
		hideKeyboardForCurrentFocus();
		currentPicker = selector;
		// A max of 1 is requested, and the slot itself is passed so that a filled slot also offers
		// preview and removal.
		ImagePicker_.getImageFromSystem(getContext(), 1, this, selector);
	}
}
