package com.drarador.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * Button of the framework's layouts; a plain Button.
 */
public class SimpleButton extends Button {
	/**
	 * Only the layout-inflation constructor, so code must pass an AttributeSet.
	 */
	public SimpleButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
