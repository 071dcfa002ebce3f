/*
 * Opens the same contents screen as the bookmarks action, but is offered only when a loaded book
 * model has table-of-contents entries.
 */
package com.lanbenor.android.fbreader;

import com.lanbenor.aireader.ui.BookTocMarkTabActivity;
import com.lanbenor.fbreader.fbreader.FBReaderApp;

class ShowTOCAction extends RunActivityAction {
	ShowTOCAction(FBReader baseActivity, FBReaderApp fbreader) {
		super(baseActivity, fbreader, BookTocMarkTabActivity.class);
	}

	@Override
	public boolean isVisible() {
		return (Reader.Model != null) && Reader.Model.TOCTree.hasChildren();
	}
}
