package com.drarador.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * Text field of the framework's layouts; a plain EditText.
 */
public class EditTextView extends EditText {
	/**
	 * Only the layout-inflation constructor, so code must pass an AttributeSet.
	 */
	public EditTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
