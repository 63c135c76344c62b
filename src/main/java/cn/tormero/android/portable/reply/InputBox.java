/*
 * A chat input bar that switches between three modes tracked in mCurrentInputType: the soft
 * keyboard, an emotion panel, and an action panel for camera and album. Both panels are attached
 * to and detached from the same container, so opening one first removes the other. Text changes,
 * commits, field touches and action picks are reported to an optional InputBoxHandler, and every
 * such call is skipped while no handler is set. Emotion clicks insert bracketed smile names or
 * emoji codes into the KEditTextView. Any other emotion type acts as delete, removing a trailing
 * bracket group by sending delete key events through that view's input connection.
 */
package cn.tormero.android.portable.reply;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.lannetor.master.R;
import cn.tormero.android.portable.util.KViewUtils;

import com.drarador.emotion.EmojiDrawableUtil;
import com.drarador.emotion.SmileArray;
import com.drarador.emotion.SpannableStringUtil;
import com.drarador.emotion.view.EmotionGridView;
import com.drarador.emotion.view.EmotionPanelView;
import com.drarador.utils.LocalDisplay;

/**
 * 输入文字、表情模块
 */
public class InputBox extends LinearLayout implements View.OnClickListener {

	protected KEditTextView mEditTextView = null;
	private Button mCommitButton = null;
	private ImageButton mChangeSmileButton, mChangeActionButton;

	private EmotionPanelView emotionPanel = null;
	private LinearLayout emotionPanelContainer = null, mActionPanel;
	private InputBoxHandler mInputBoxHandler;
	/**
	 * The mode last chosen; showLast reads it to decide whether to restore the emotion panel or
	 * the keyboard after the box was hidden.
	 */
	private InputType mCurrentInputType;
	/**
	 * Set by the two toggles and showLast, cleared by hide; showLast does nothing while it is
	 * true.
	 */
	private boolean isShowing = false;

	public InputBox(Context context) {
		super(context);
		setView();
	}

	public InputBox(Context context, AttributeSet attributeset) {
		super(context, attributeset);
		setView();
	}

	/**
	 * Both constructors call this. It casts the context to Activity, so the view must be built
	 * with an Activity context, and it sets adjust-resize so the window shrinks to stay above the
	 * keyboard.
	 */
	private final void setView() {
		inflate(getContext(), R.layout.view_input_box, this);
		mCurrentInputType = InputType.text;
		((Activity) getContext()).getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		mCommitButton = (Button) findViewById(R.id.btn_input_box);
		// Commit passes the raw, untrimmed text. setOnClickSendButtonListener replaces this
		// listener, and after that neither the button nor the keyboard send action reaches
		// onCommit.
		mCommitButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mInputBoxHandler != null) {
					mInputBoxHandler.onCommit(getEditViewContent());
				}
			}
		});
		// 初始化mEditTextView
		mEditTextView = (KEditTextView) findViewById(R.id.ev_input_box);
		mEditTextView
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {

					public final boolean onEditorAction(TextView textview,
							int actionId, KeyEvent keyevent) {
						boolean handled = false;
						// The keyboard's send key goes through the same commit path as the button.
						// Returning true consumes the action; any other action falls through to the
						// default handling.
						if (actionId == EditorInfo.IME_ACTION_SEND) {
							mCommitButton.performClick();
							handled = true;
						} else {
							handled = false;
						}
						return handled;
					}
				});
		// Touching the field always returns to keyboard mode; returning false lets the EditText
		// still receive the touch.
		mEditTextView.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				hideEmotionPanel();
				hideActionPanel();
				mCurrentInputType = InputType.text;
				if (mInputBoxHandler != null) {
					mInputBoxHandler.onKeyBoardShow();
				}
				return false;
			}
		});

		mEditTextView.addTextChangedListener(new ChatTextWatcher());

		emotionPanelContainer = (LinearLayout) findViewById(R.id.view_input_box_emotion_panel);
		// Created once and reused; showing and hiding only attach and detach this same instance.
		emotionPanel = new EmotionPanelView(getContext());
		emotionPanel.setOnclickSmileListener(new OnClickSmileListener());
		emotionPanel
				.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT));
		mChangeSmileButton = (ImageButton) findViewById(R.id.chatting_switch);
		mChangeSmileButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				toggleShow();
			}
		});

		// 初始化mChangeActionButton;
		mChangeActionButton = (ImageButton) findViewById(R.id.action_switch);
		mChangeActionButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleShowAction();
			}
		});

		// Inflated without a parent so it can be attached to the panel container on demand.
		mActionPanel = (LinearLayout) inflate(getContext(),
				R.layout.view_input_action_panel, null);
		mActionPanel.setMinimumHeight(LocalDisplay.getScaledWidthPixelsByDP(100));
		View takePhoto = mActionPanel.findViewById(R.id.action_take_photo);
		// Both action items route to this view's own onClick.
		takePhoto.setOnClickListener(this);
		View systemGallery = mActionPanel.findViewById(R.id.action_system_album);
		systemGallery.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		if(mInputBoxHandler != null){
			if(v.getId() == R.id.action_system_album){
				mInputBoxHandler.onAction(0);
			}else if(v.getId() == R.id.action_take_photo){
				mInputBoxHandler.onAction(1);
			}
		}
	}

	public void setInputBoxHandler(InputBoxHandler handler) {
		this.mInputBoxHandler = handler;
	}

	private class ChatTextWatcher implements TextWatcher {
		public ChatTextWatcher() {
		}

		@Override
		public final void afterTextChanged(Editable editable) {
			String text = editable.toString().trim();
			if (!TextUtils.isEmpty(text)) {
				mCommitButton.setEnabled(true);
			}
			if (mInputBoxHandler != null) {
				mInputBoxHandler.onTextChange(text);
			}
		}

		@Override
		public final void beforeTextChanged(CharSequence charsequence,
				int start, int count, int after) {

		}

		@Override
		public final void onTextChanged(
				CharSequence s, int start, int before,
				int count) {

		}
	}

	/**
	 * Attaches only if the panel has no parent anywhere, since adding a view that already has a
	 * parent throws.
	 */
	private void showEmotionPanel() {
		if (emotionPanelContainer.indexOfChild(emotionPanel) == -1
				&& emotionPanel.getParent() == null) {
			emotionPanelContainer.addView(emotionPanel);
		}
	}

	/**
	 * Also resets the smile button to the face icon, so callers that hide the panel get the icon
	 * back for free.
	 */
	private void hideEmotionPanel() {
		mChangeSmileButton.setImageResource(R.drawable.global_input_face_btn);
		if (emotionPanelContainer.indexOfChild(emotionPanel) != -1) {
			emotionPanelContainer.removeView(emotionPanel);
		}
	}

	private void showActionPanel() {
		if (emotionPanelContainer.indexOfChild(mActionPanel) == -1
				&& mActionPanel.getParent() == null) {
			LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			emotionPanelContainer.addView(mActionPanel, lp);
		}
	}

	private void hideActionPanel() {
		if (emotionPanelContainer.indexOfChild(mActionPanel) != -1) {
			emotionPanelContainer.removeView(mActionPanel);
		}
	}

	/**
	 * Leaves text as the remembered mode, so a following showLast brings up the keyboard rather
	 * than a panel.
	 */
	public void hide() {
		isShowing = false;
		KViewUtils.hideInputMethod(getContext(), mEditTextView);
		mCurrentInputType = InputType.text;
		hideEmotionPanel();
		hideActionPanel();
		mChangeSmileButton.setImageResource(R.drawable.global_input_face_btn);
		((Activity) getContext()).getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}

	/**
	 * In emotion mode the smile button returns to the keyboard; from text or action mode it opens
	 * the emotion panel, closes the action panel and shows the keyboard icon. Focus is requested
	 * in both branches so the cursor stays in the field while the keyboard is down.
	 */
	private void toggleShow() {
		isShowing = true;
		if (mCurrentInputType == InputType.emotion) {
			mCurrentInputType = InputType.text;
			hideEmotionPanel();
			mChangeSmileButton.setImageResource(R.drawable.global_input_face_btn);
			mEditTextView.requestFocus();
			KViewUtils.showInputMethod(getContext(), mEditTextView);
		} else {
			mCurrentInputType = InputType.emotion;
			showEmotionPanel();
			hideActionPanel();// 切换表情时,隐藏操作面板;
			mChangeSmileButton
					.setImageResource(R.drawable.global_input_keyboard_btn);
			mEditTextView.requestFocus();
			KViewUtils.hideInputMethod(getContext(), mEditTextView);
		}
	}

	/**
	 * The same toggle for the action panel; entering action mode hides the emotion panel, which
	 * also restores the face icon.
	 */
	private void toggleShowAction() {
		isShowing = true;
		if (mCurrentInputType == InputType.action) {
			mCurrentInputType = InputType.text;
			hideActionPanel();
			mChangeSmileButton.setImageResource(R.drawable.global_input_face_btn);
			mEditTextView.requestFocus();
			KViewUtils.showInputMethod(getContext(), mEditTextView);
		} else {
			mCurrentInputType = InputType.action;
			hideEmotionPanel();
			showActionPanel();
			mEditTextView.requestFocus();
			KViewUtils.hideInputMethod(getContext(), mEditTextView);
		}
	}

	/**
	 * Restores the last mode only when hidden. Emotion brings the panel back; text and action both
	 * fall to the keyboard, because the action panel is not reattached here.
	 */
	public void showLast() {
		if (!isShowing) {
			isShowing = true;
			if (mCurrentInputType == InputType.emotion) {
				showEmotionPanel();
				mEditTextView.requestFocus();
				KViewUtils.hideInputMethod(getContext(), mEditTextView);
			} else {
				hideEmotionPanel();
				mEditTextView.requestFocus();
				KViewUtils.showInputMethod(getContext(), mEditTextView);
			}
		}
	}

	/**
	 * Shows the keyboard without changing mCurrentInputType or isShowing, so the next toggle still
	 * acts on the earlier mode.
	 */
	public void showInput() {
		hideEmotionPanel();
		hideActionPanel();
		mEditTextView.requestFocus();
		KViewUtils.showInputMethod(getContext(), mEditTextView);
	}

	private class OnClickSmileListener implements EmotionPanelView.OnEmotionClickHandler {


		@Override
		public final void onClickSmile(EmotionGridView.EmotionType type, int pos, String name) {
			// 得到mEditTextView
			KEditTextView mEdit = mEditTextView;
			// System smiles are inserted as the name at pos wrapped in brackets; any exception,
			// such as pos out of range, is swallowed and nothing is inserted.
			if (type == EmotionGridView.EmotionType.system) {
				try {
					String smiles[] = SmileArray.getSmile(getContext());
					String s = "[" + smiles[pos] + "]";
					// 根据pos显示对应的表情
					mEdit.addChar(s);
				} catch (Exception e) {
				}
			} else if (type == EmotionGridView.EmotionType.emoji) {
				try {
					String codes[] = EmojiDrawableUtil.getCodeList(getContext());
					mEdit.addChar(codes[pos]);
				} catch (Exception e) {
				}
			} else {
				// 根据光标删除字符
				String content = getEditViewContent();
				// For "hi[smile]", lastIndexOf("[") is 2 and the length is 9, so 9 - 1 - 2 + 1 = 7
				// deletes remove "[smile]". The count comes from the end of the text, not from the
				// cursor.
				if (content.endsWith("]") && content.lastIndexOf("[") != -1) {
					int length = content.length() - 1 - content.lastIndexOf("[")
							+ 1;
					deleteChar(length);
				} else {
					deleteChar(1);
				}
			}
		}

	}

	// 通过输入连接发送删除键事件
	private void deleteChar(int num) {
		// Each delete is a DOWN then UP pair sent through the connection kept by KEditTextView,
		// which is null until the IME has asked for one.
		for (int i = 0; i < num; i++) {
			mEditTextView.getInputConnection().sendKeyEvent(
					new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
			mEditTextView.getInputConnection().sendKeyEvent(
					new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
		}
	}

	public void setOnClickSendButtonListener(
			View.OnClickListener listener) {
		mCommitButton.setOnClickListener(listener);
	}

	/**
	 * Null or empty text is ignored, so this cannot clear the field; otherwise emotion spans are
	 * rendered and the cursor moves to the end.
	 */
	public final void setChattingContent(String str) {
		if (str != null && str.length() > 0 && mEditTextView != null) {
			mEditTextView.setText(str);
			SpannableStringUtil.showSpannableText(mEditTextView);
			mEditTextView.setSelection(mEditTextView.getText().length());
		}
	}

	/**
	 * Returns an empty string while the edit view is absent.
	 */
	public final String getEditViewContent() {
		String str = "";
		if (mEditTextView != null)
			str = mEditTextView.getText().toString();
		return str;
	}

	public final void initChatEditText(int charNum) {
		// Replaces any existing filters with a single limit of charNum characters.
		mEditTextView.setFilters(new InputFilter[] { new InputFilter.LengthFilter(charNum) });
	}

	public final void clear() {
		// Drops any IME composing span before the field is emptied.
		mEditTextView.clearComposingText();
		mEditTextView.setText("");
	}

	public void setHint(String str) {
		mEditTextView.setHint(str);
	}

	public EditText getEditText() {
		return mEditTextView;
	}

	/**
	 * The current mode of the box; text means the soft keyboard.
	 */
	public static enum InputType{
		text,emotion,action
	}

	public static interface InputBoxHandler {

		public void onTextChange(String text);

		public void onCommit(String content);

		/**
		 * Called when the edit field is touched.
		 */
		public void onKeyBoardShow();

		/**
		 * Receives 0 for the system album and 1 for taking a photo.
		 */
		public void onAction(int what);

	}

	/**
	 * Looked up on the first disable or enable call and then cached.
	 */
	private View mActionSwitchParent;

	/**
	 *  禁止操作按钮
	 */
	public void disableActionButton(){
		if(mActionSwitchParent == null){
			mActionSwitchParent = findViewById(R.id.action_switch_parent);
		}
		mActionSwitchParent.setVisibility(GONE);
	}
	/**
	 *  允许操作的按钮
	 */
	public void enableActionButton(){
		if(mActionSwitchParent == null){
			mActionSwitchParent = findViewById(R.id.action_switch_parent);
		}
		mActionSwitchParent.setVisibility(VISIBLE);
	}
}
