package cn.tormero.android.portable.reply;

import android.content.Context;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

import com.drarador.emotion.SpannableStringUtil;

/**
 * This EditText exposes its InputConnection so deletes can be sent as key events, and it
 * re-renders smiley spans after programmatic inserts and pastes.
 */
public class KEditTextView extends EditText {

    private InputConnection inputConnection = null;

    public KEditTextView(Context context) {
        super(context);
    }

    public KEditTextView(Context context, AttributeSet attributeset) {
        super(context, attributeset);
    }

    public KEditTextView(Context context, AttributeSet attributeset, int i) {
        super(context, attributeset, i);
    }

    public final InputConnection getInputConnection() {
        return inputConnection;
    }

    /**
     * Replaces the current selection with s, then re-renders spans and puts the caret right after
     * the inserted text. For example, inserting "[a]" at 2 puts the caret at 5.
     */
    public final void addChar(String s) {
        int start = getSelectionStart();
        int end = getSelectionEnd();
        StringBuffer stringbuffer = new StringBuffer(getText());
        String s1 = stringbuffer.substring(0, start) + s
                + stringbuffer.substring(end, stringbuffer.length());
        setText(s1);
        CharSequence charsequence = SpannableStringUtil
                .showSpannableText(this);
        setText(charsequence);
        setSelection(s.length() + start);
    }

    /**
     * The connection is cached for each new IME binding. The last one created is the one
     * deleteChar uses.
     */
    public InputConnection onCreateInputConnection(EditorInfo editorinfo) {
        inputConnection = super.onCreateInputConnection(editorinfo);
        return inputConnection;
    }

    public boolean onTextContextMenuItem(int i) {
        boolean flag = super.onTextContextMenuItem(i);
        // Pasted text arrives as plain text, so spans are rebuilt afterwards. The caret position
        // is saved beforehand because setText resets it.
        if (i == android.R.id.paste) {
            int j = getSelectionStart();
            CharSequence charsequence = SpannableStringUtil
                    .showSpannableText(this);
            setText(charsequence);
            setSelection(j);
        }
        return flag;
    }

}
