package com.lanbenor.android.fbreader;

import com.lanbenor.aireader.ui.BookTocMarkTabActivity;
import com.lanbenor.fbreader.fbreader.FBReaderApp;

/**
 * Opens the contents and bookmarks screen; there is no behavior beyond RunActivityAction.
 */
class ShowBookmarksAction extends RunActivityAction {
	ShowBookmarksAction(FBReader baseActivity, FBReaderApp fbreader) {
		super(baseActivity, fbreader, BookTocMarkTabActivity.class);
	}
}
