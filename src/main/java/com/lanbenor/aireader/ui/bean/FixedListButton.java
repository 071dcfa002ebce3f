/*
 * A Button that will not show a pressed state while its parent view is pressed, so pressing the
 * containing view does not also highlight the button.
 */
package com.lanbenor.aireader.ui.bean;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

public class FixedListButton extends Button {

	public FixedListButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public FixedListButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FixedListButton(Context context) {
		super(context);
	}

	/**
	 * Only pressed=true is blocked; releasing always passes through, and a parent that is not a
	 * View never blocks.
	 */
	@Override
	public void setPressed(boolean pressed) {

		// If the parent is pressed, do not set to pressed.
		if (pressed
				&& (getParent() instanceof View && ((View) getParent())
						.isPressed())) {
			return;
		}
		super.setPressed(pressed);
	}
}
