/*
 * Base of the reader's button popups: a subclass builds myWindow in createControlPanel and fills
 * it with addButton, then show_ and hide_ toggle its visibility. Clicks go through
 * FBReaderApp.runAction, so a button works for any registered action id.
 */
package com.lanbenor.android.fbreader;

import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.lanbenor.fbreader.fbreader.FBReaderApp;

/**
 * A popup of image buttons; each runs the reader action of its id, and a close button hides the
 * popup afterwards.
 */
abstract class ButtonsPopupPanel {
	private final FBReaderApp myReader;
	/**
	 * Null until a subclass assigns it; addButton and show_ need it set, while hide_ and isShowing
	 * accept null.
	 */
	protected PopupWindow myWindow;

	ButtonsPopupPanel(FBReaderApp fbReader) {
		myReader = fbReader;
	}

	FBReaderApp getReader() {
		return myReader;
	}

	abstract String getId();

	abstract void createControlPanel(FBReader activity, RelativeLayout root);

	protected void addButton(final String actionId, final boolean isCloseButton, int drawableId) {
		final ImageButton button = new ImageButton(myWindow.getActivity());
		button.setImageResource(drawableId);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				myReader.runAction(actionId);
				if (isCloseButton) {
					hide_();
				}
			}
		});
		myWindow.addView(button);
	}

	void show_() {
		myWindow.setVisibility(View.VISIBLE);
	}

	protected void hide_() {
		if (myWindow != null) {
			myWindow.setVisibility(View.GONE);
		}
	}

	boolean isShowing() {
		return myWindow != null && myWindow.getVisibility() == View.VISIBLE;
	}
}
