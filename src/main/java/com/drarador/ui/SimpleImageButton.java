package com.drarador.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * Image button of the framework's layouts; a plain ImageButton.
 */
public class SimpleImageButton extends ImageButton {
	/**
	 * Only the layout-inflation constructor, so code must pass an AttributeSet.
	 */
	public SimpleImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
