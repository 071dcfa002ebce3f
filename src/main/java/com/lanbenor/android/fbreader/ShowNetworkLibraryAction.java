package com.lanbenor.android.fbreader;

import com.lanbenor.android.fbreader.network.NetworkLibraryPrimaryActivity;
import com.lanbenor.fbreader.fbreader.FBReaderApp;

/**
 * Opens NetworkLibraryPrimaryActivity via RunActivityAction.
 */
class ShowNetworkLibraryAction extends RunActivityAction {
	ShowNetworkLibraryAction(FBReader baseActivity, FBReaderApp fbreader) {
		super(baseActivity, fbreader, NetworkLibraryPrimaryActivity.class);
	}
}
