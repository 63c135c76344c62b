/*
 * Compose screen that sends a text message, a single picture, or both to the contacts chosen in
 * the ChatSelector. setSendStatus enables the Send button whenever there is text or a picked
 * image. onSend validates the input, then either hands the image path to ImagePrepare, whose
 * callbacks come back as onPrepareSucceed or onPrepareFailed, or calls onPrepareSucceed directly
 * with null. onPrepareSucceed posts one batch request and on success pops back with packet code
 * 600. Leaving with a draft, by bar button or back key, goes through quitPop's confirmation.
 */
package cn.lannetor.master.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.lannetor.master.R;
import cn.lannetor.master.base.BaseFragment;
import cn.lannetor.master.biz.ImagePrepare;
import cn.lannetor.master.common.KHelper;
import cn.lannetor.master.widget.ChatSelector;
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
import com.drarador.ui.EditTextView;
import com.drarador.utils.OTLog;
import com.drarador.utils.StringUtil;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.TextChange;
import org.androidannotations.annotations.ViewById;

@EFragment
public class ChatCreateFragment extends BaseFragment implements PickImageOnSuccessListener, ImagePicker.IPictureSelector, ImagePrepare.IImageUpload {

	@ViewById
	ImagePicker imagePicker;
	
	@ViewById
	ChatSelector mChatSelector;
	
	@ViewById
	EditTextView wordText;
	
	private boolean mIsShowing;
	@Override
	protected void initialize(ViewGroup viewGroup) {
		
		setTitle(R.string.chat_create);
		setBarButton(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				quitPop();
				
			}
		}, R.drawable.nav_bar_button_back, OTFragment.NavigationBarButtonType.NavigationBarButtonTypeLeft, R.string.global_button_back);
		
		setBarButton(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onSend();
				
			}
		}, 0, OTFragment.NavigationBarButtonType.NavigationBarButtonTypeRight, R.string.global_send);
		
		mChatSelector = (ChatSelector)viewGroup.findViewById(R.id.mChatSelector);
		
		// The selector gets a back-reference to this fragment; its atKidIDList holds the chosen
		// recipients read at send time.
		mChatSelector.chatCreateFragment = this;
		mChatSelector.setName(getString(R.string.chat_create_select_text));
		
		imagePicker.listener = this;
		
		// The listener returns false, so the text field still handles the touch normally after
		// mIsShowing is cleared.
		wordText.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (mIsShowing) {
					mIsShowing = false;
				}
				return false;
			}
		});
		// Called with nulls because it reads the current text and image itself; this sets the Send
		// button's initial state.
		setSendStatus(null, null);
		
	}
	@Override
	public OTFragmentActivity.CommunicationPacket onLeave() {
		hideKeyboardForCurrentFocus();
		return super.onLeave();
	}
	
	@TextChange(R.id.wordText)
	void setSendStatus(TextView tv, CharSequence text) {
		// Either non-empty text or a picked image path is enough; the two arguments are never
		// read.
		if ((wordText.getText() != null && wordText.getText().length() > 0) || imagePicker.url != null) {
			setBarButtonEnable(OTFragment.NavigationBarButtonType.NavigationBarButtonTypeRight, true);
		} else {
			setBarButtonEnable(OTFragment.NavigationBarButtonType.NavigationBarButtonTypeRight, false);
		}
	}
	
	private void onSend() {
		String word = wordText.getText().toString();
		String url = imagePicker.url;
		
		// Text only, image only and both pass; only the case with no text and no image stops here,
		// with a centered toast.
		if (word == null || word.length() == 0) {
			if (url == null) {
				showToast(R.string.chat_notice_empty_word_or_image).setGravity(Gravity.CENTER, 0, 0);
				return;
			}
		}
		// Recipients are checked after content, so an empty message reports the content problem
		// first.
		if (mChatSelector.atKidIDList.size() == 0) {
			showToast(R.string.chat_notice_empty_contact);
			return;
		}
		List<String> urls = new ArrayList<String>();
		if (url != null) {
			urls.add("file://" + url);
		}
		
		if (urls.size() > 0) {
			new ImagePrepare().prepare(this, urls);
		} else {
			// With no image the preparation step is skipped and the request goes out without a
			// file.
			onPrepareSucceed(null);
		}
	}
	
	private void quitPop() {
		// A draft is any text or a picked image; with a draft, leaving waits for the dialog's
		// confirm, and with no context nothing happens at all.
		if (wordText.getText().length() > 0 || imagePicker.url != null) {
			if (getContext() != null) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
				builder.setMessage(getApplicationContext().getResources().getString(R.string.global_send_quit_alert))
						.setPositiveButton(R.string.global_confirm, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								hideKeyboardForCurrentFocus();
								popTopFragment();
							}
						}).setNegativeButton(R.string.global_cancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
							}
						}).show();
			}
			return;
		}
		
		hideKeyboardForCurrentFocus();
		popTopFragment();
	}
	
	
	@Override
	public void onStart() {
		super.onStart();
		
		// Focus and keyboard are delayed 300 ms after start, unless the page has gone by then.
		KHelper.performDelay(300, new Runnable() {
			@Override
			public void run() {
				if (wordText == null) {
					return;
				}
				wordText.requestFocusFromTouch();
				showKeyboardAtView(wordText);
			}
		});
	}
	
	
	@Override
	public void onPickerSucceed(List<String> imageUrls, int fromWhere) {
		if (imageUrls.size() > 0) {
			String url = imageUrls.get(0);
			imagePicker.url = url;
			imagePicker.display("file://" + url);
		}
		
		setSendStatus(null, null);
	}
	
	@Override
	public void onPrepareSucceed(final List<InputStream> inputStreams) {
		showProgress(R.string.global_submit_progress);
		// The upload runs with a 60-second timeout; the after handler sets it back to 10 seconds
		// and dismisses the progress on both success and failure.
		OTRequestManager.getInstance().setRequestTimeOut(60000);
		
		final String word = wordText.getText().toString();
		
		// Recipient ids become one comma-joined string, e.g. ids 12 and 34 give "12,34".
		final String receiverString = StringUtil.join(mChatSelector.atKidIDList, ",");
		
		new SimpleRequestHelper(new PrepareRequestHandler() {
			@Override
			public void prepareRequest(OTDataRequest request) {
				request.url = "/classroom/chat/batch/";
				request.httpMethod = HttpMethod.Post;
				request.requestParams.put("word", word);
				request.requestParams.put("to_uids", receiverString);
				if (inputStreams != null)  {
					// Only the first prepared stream is sent, under the "file" key.
					request.imageParams.put("file", inputStreams.get(0));
				}
				OTLog.i(this, "" + request.requestParams);
			}
		}, new AfterRequestHandler() {
			@Override
			public void afterRequest(Boolean succeed, OTJson retRawData) {
				if (succeed) {
					// After success the page pops with code 600, which ChatIndexFragment.onBack
					// takes as its signal to reload the list.
					showToast(R.string.global_submit_succeed);
					//post to chat index
					popTopFragment(OTFragmentActivity.CommunicationPacket.createProtocol(null, null, 0, null, 600, false));
					
				} else {
					if (retRawData != null) {
						// On failure the server's "data.msg" text is shown when present, otherwise
						// the generic failure string.
						OTJson data = retRawData.getJsonForKey("data");
						String msg = data.getStringForKey("msg"); 
						if (msg != null) {
							showToast(msg);
						} else {
							showToast(R.string.global_submit_failed);
						}
					} else {
						showToast(R.string.global_submit_failed);
					}					
				}
				
				OTRequestManager.getInstance().setRequestTimeOut(10000);
				dismissProgress();
			}
		}).query();
	}
	
	@Override
	public void onPrepareFailed() {
		showToast(R.string.global_submit_failed);
	}
	
	@Override
	public void onPictureSelectorTrigger(ImagePicker selector) {
		// Remembers the selector and asks the system picker for one image; the result arrives in
		// onPickerSucceed.
		hideKeyboardForCurrentFocus();
		imagePicker = selector;
		ImagePicker_.getImageFromSystem(getContext(), 1, this, imagePicker);
	}
	
	@Override
	public boolean onBackPressed() {
		// The back key runs the same draft check as the back bar button.
		quitPop();
		return false;
	}
	
	@Override
	protected int getLayoutId() {
		return R.layout.fragment_chat_create;
	}

}
