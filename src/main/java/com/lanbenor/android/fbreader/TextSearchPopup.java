/*
 * Bottom button panel with previous, close and next buttons for stepping through search matches.
 * createControlPanel builds it once per activity. Hiding it first clears the text view's find
 * results and then runs the base hide, so results are dropped whenever the panel closes.
 */
package com.lanbenor.android.fbreader;

import android.widget.RelativeLayout;

import com.framework.winsland.R;
import com.lanbenor.fbreader.fbreader.FBReaderApp;

final class TextSearchPopup extends ButtonsPopupPanel {
	static final String ID = "TextSearchPopup";

	TextSearchPopup(FBReaderApp fbReader) {
		super(fbReader);
	}

	public String getId() {
		return ID;
	}

	@Override
	protected void hide_() {
		getReader().getTextView().clearFindResults();
		super.hide_();
	}

	public void createControlPanel(FBReader activity, RelativeLayout root) {
		if (myWindow == null || activity != myWindow.getActivity()) {
			myWindow =
				new PopupWindow(activity, root, PopupWindow.Location.Bottom, false);

			addButton("findPrevious", false, R.drawable.text_search_previous);
			addButton("clearFindResults", true, R.drawable.text_search_close);
			addButton("findNext", false, R.drawable.text_search_next);
		}
	}
}
