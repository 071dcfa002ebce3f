/*
 * Floating button panel for a text selection, with copy, share, translate, bookmark and clear
 * buttons. createControlPanel builds the window, then move places it above or below the selection
 * or centers it vertically, always centered horizontally.
 */
package com.lanbenor.android.fbreader;

import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.framework.winsland.R;
import com.lanbenor.fbreader.fbreader.FBReaderApp;

class SelectionPopup extends ButtonsPopupPanel {
	static final String ID = "SelectionPopup";

	SelectionPopup(FBReaderApp fbReader) {
		super(fbReader);
	}

	public String getId() {
		return ID;
	}

	public void createControlPanel(FBReader activity, RelativeLayout root) {
		// Builds the window only when none exists or the existing one belongs to another activity,
		// so repeated calls reuse the same buttons.
		if (myWindow == null || activity != myWindow.getActivity()) {
			myWindow = new PopupWindow(activity, root,
					PopupWindow.Location.Floating, false);

			addButton("selectionCopyToClipboard", true,
					R.drawable.selection_copy);
			addButton("selectionShare", true, R.drawable.selection_share);
			addButton("selectionTranslate", true, R.drawable.selection_translate);
			addButton("selectionBookmark", true, R.drawable.selection_bookmark);

			addButton("selectionClear", true, R.drawable.selection_close);

		}
	}

	public void move(int selectionStartY, int selectionEndY) {
		// Kept when the popup fits on neither side of the selection.
		int verticalPosition = RelativeLayout.CENTER_VERTICAL;
		if (myWindow != null) {
			final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			final int screenHeight = ((View) myWindow.getParent()).getHeight();
			final int spaceBelow = screenHeight - selectionEndY;
			final int spaceAbove = selectionStartY;
			// place the popup on the side with more room, if it fits there; otherwise center it
			if (spaceBelow > spaceAbove) {
				// Needs 20 pixels beyond the popup height: with a parent 1000 high, a selection
				// from 200 to 500 and a popup 250 high, below is 500 and exceeds 270, so the popup
				// goes to the bottom.
				if (spaceBelow > myWindow.getHeight() + 20) {
					verticalPosition = RelativeLayout.ALIGN_PARENT_BOTTOM;
				}
			} else if (spaceAbove > myWindow.getHeight() + 20) {
				verticalPosition = RelativeLayout.ALIGN_PARENT_TOP;
			}
			layoutParams.addRule(verticalPosition);
			myWindow.setLayoutParams(layoutParams);
		}
	}
}
