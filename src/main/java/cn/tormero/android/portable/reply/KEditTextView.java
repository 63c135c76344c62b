/*
 * An EditText that keeps the InputConnection it hands to the IME, so callers can send key events
 * through it, and re-renders emotion text as spans after programmatic insertion and after paste.
 */
package cn.tormero.android.portable.reply;

import android.content.Context;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

import com.drarador.emotion.SpannableStringUtil;

public class KEditTextView extends EditText {

    private InputConnection inputConnection = null;

    public KEditTextView(Context context) {
        super(context);
    }

    public KEditTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public KEditTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public final InputConnection getInputConnection() {
        return inputConnection;
    }

    /**
     * Replaces the selection with s, re-renders spans, then places the cursor after the insert.
     * For "ab" with the cursor at 1 and s "[x]", the text becomes "a[x]b" and the cursor 3 + 1 =
     * 4.
     */
    public final void addChar(String s) {
        int start = getSelectionStart();
        int end = getSelectionEnd();
        StringBuffer text = new StringBuffer(getText());
        setText(text.substring(0, start) + s
                + text.substring(end, text.length()));
        setText(SpannableStringUtil.showSpannableText(this));
        setSelection(s.length() + start);
    }

    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        // Keeps the connection returned to the IME; it stays null until the first call.
        inputConnection = super.onCreateInputConnection(outAttrs);
        return inputConnection;
    }

    public boolean onTextContextMenuItem(int id) {
        boolean handled = super.onTextContextMenuItem(id);
        if (id == android.R.id.paste) {
            // The cursor is saved first because setText resets the selection.
            int selection = getSelectionStart();
            setText(SpannableStringUtil.showSpannableText(this));
            setSelection(selection);
        }
        return handled;
    }

}
