/*
 * Binds this action to BookshopMainActivity, passing the reader activity and app on to
 * RunActivityAction.
 */
package com.lanbenor.android.fbreader;

import com.lanbenor.aireader.ui.BookshopMainActivity;
import com.lanbenor.fbreader.fbreader.FBReaderApp;

/**
 * Opens the book shop via RunActivityAction.
 */
class ShowNetworkLibraryAction extends RunActivityAction {
	ShowNetworkLibraryAction(FBReader baseActivity, FBReaderApp fbreader) {
		super(baseActivity, fbreader, BookshopMainActivity.class);
	}
}
