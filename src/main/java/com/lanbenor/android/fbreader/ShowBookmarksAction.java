package com.lanbenor.android.fbreader;

import com.lanbenor.fbreader.fbreader.FBReaderApp;

/**
 * Opens BookmarksActivity; there is no behavior beyond RunActivityAction.
 */
class ShowBookmarksAction extends RunActivityAction {
	ShowBookmarksAction(FBReader baseActivity, FBReaderApp fbreader) {
		super(baseActivity, fbreader, BookmarksActivity.class);
	}
}
