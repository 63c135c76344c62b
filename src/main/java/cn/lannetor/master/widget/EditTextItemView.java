package cn.lannetor.master.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.lannetor.master.R;

/**
 * A white row with an optional title and one text field, set up from the CustomView attributes
 * (title, hint, inputType, editable). Without inputType the field hides what is typed, as for a
 * password.
 */
public class EditTextItemView extends FrameLayout {

	private EditText editText;

	public EditTextItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		inflate(context, R.layout.view_edittext_item, this);
		TextView titleText = (TextView) findViewById(R.id.titleText);
		editText = (EditText) findViewById(R.id.editText);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CustomView);
		String title = a.getString(R.styleable.CustomView_title);
		if (title != null) {
			titleText.setText(title);
		} else {
			titleText.setVisibility(View.GONE);
		}
		editText.setHint(a.getString(R.styleable.CustomView_hint));
		// Without the attribute, the layout's own input type stays.
		if (a.hasValue(R.styleable.CustomView_inputType)) {
			editText.setInputType(a.getInt(R.styleable.CustomView_inputType, 0));
		}
		// editable defaults to true; only an explicit false disables the field.
		if (!a.getBoolean(R.styleable.CustomView_editable, true)) {
			editText.setEnabled(false);
		}
		// Recycled after the last read; the array must not be used after this.
		a.recycle();
	}

	/** The text typed so far, never null. */
	public String getEditText() {
		return editText.getText().toString();
	}
}
