/*
 * Shows a form that creates a photo album for the current class: a name field and a fixed,
 * disabled class picker. The right bar button is enabled only while the name has text. onSend
 * checks the name and class id, posts them and pops back on success. The left button asks for
 * confirmation before discarding a typed name.
 */
package cn.lannetor.master.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.lannetor.master.R;
import cn.lannetor.master.base.BaseFragment;
import cn.lannetor.master.common.GlobalVars;
import cn.lannetor.master.widget.ClassPicker;

import com.drarador.base.OTFragment;
import com.drarador.base.OTFragmentActivity;
import com.drarador.base.OTJson;
import com.drarador.data.HttpMethod;
import com.drarador.data.OTDataRequest;
import com.drarador.request.AfterRequestHandler;
import com.drarador.request.PrepareRequestHandler;
import com.drarador.request.SimpleRequestHelper;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.TextChange;
import org.androidannotations.annotations.ViewById;

@EFragment
public class GalleryAlbumCreateFragment extends BaseFragment {
	@ViewById
	EditText nameText;
	@ViewById
	ClassPicker classPicker;
	OTJson passedJson;

	@AfterViews
	void afterViews() {
		passedJson = (OTJson) mDataIn;

		setTitle(R.string.gallery_album_create_title);
		setBarButton(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
               if(nameText.getText().length() > 0 && nameText.getText() != null) {
				   AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				   builder.setMessage(R.string.gallery_album_create_alert)
						   .setPositiveButton(R.string.global_confirm,
								   new DialogInterface.OnClickListener() {
									   public void onClick(DialogInterface dialog, int id) {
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
				   hideKeyboardForCurrentFocus();
				   popTopFragment();
			   }
			}
		}, R.drawable.nav_bar_button_back, OTFragment.NavigationBarButtonType.NavigationBarButtonTypeLeft,
				R.string.global_button_back);
		setBarButton(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onSend();
			}
		}, 0, OTFragment.NavigationBarButtonType.NavigationBarButtonTypeRight, R.string.global_submit);
		
		classPicker.setSendToText(R.string.gallery_album_create_to_class);
		classPicker.getItemArrow().setVisibility(View.GONE);
		// The album always targets the current class, and disabling the picker keeps the user from
		// changing it.
		classPicker.setClass(GlobalVars.getInstance().getCurrentClass());
		classPicker.setEnabled(false);

		// Called once with nulls so the submit button starts disabled for the empty name. The
		// text-change hook only fires when the text is edited.
		setSubmitStatus(null, null);
	}
    /**
	 * 提交新建相册
	 */
	void onSend() {
		final String name = nameText.getText().toString();
		// A class id of 0 counts as no class selected and stops the submit with its own hint.
		final int classId = classPicker.getSelectClassId();
		if(name == null || name.length() == 0) {
			showToast(R.string.gallery_album_create_empty_title).setGravity(Gravity.CENTER, 0, 0);
		} else if(classId == 0){
			showToast(R.string.gallery_album_create_empty_class).setGravity(Gravity.CENTER, 0, 0);
		} else {
			showProgress(R.string.global_submit_progress);
			new SimpleRequestHelper(new PrepareRequestHandler() {
				@Override
				public void prepareRequest(OTDataRequest request) {
					request.url = "/classroom/album/add/";
					request.httpMethod = HttpMethod.Post;
					request.requestParams.put("name", name);
					request.requestParams.put("class_id", String.valueOf(classId));
				}
			}, new AfterRequestHandler() {
				@Override
				public void afterRequest(Boolean succeed, OTJson retRawData) {
					// Success shows a toast and pops back; failure keeps the form so the user can
					// retry.
					if (succeed) {
					    showToast(R.string.global_submit_succeed);
						popTopFragment(OTFragmentActivity.CommunicationPacket.createProtocol(null, null, 0, null, 600, false));
					} else {
						showToast(R.string.global_submit_failed);
					}
					// Runs on both outcomes so the progress dialog started above is always closed.
					dismissProgress();
				}
			}).query();
		}
	}
	
	// 名称为空时禁用提交按钮
	@TextChange({R.id.nameText})
	void setSubmitStatus(TextView sender, CharSequence text) {
		// Ignores its parameters and reads nameText directly, so the direct call from afterViews
		// with nulls works the same as the text-change event.
		if (nameText.getText() != null && nameText.getText().length() > 0) {
			setBarButtonEnable(OTFragment.NavigationBarButtonType.NavigationBarButtonTypeRight, true);
		} else {
			setBarButtonEnable(OTFragment.NavigationBarButtonType.NavigationBarButtonTypeRight, false);
		}
	}

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_gallery_album_create;
	}

}
