/*
 * Starts one fixed activity class, through FBReader.readerIntent, each time it runs.
 */
package com.lanbenor.android.fbreader;

import com.lanbenor.fbreader.fbreader.FBReaderApp;

/**
 * Starts an activity with the reader's extras (FBReader.bundle_key, FBReader.is_seri_key), which
 * the contents and bookmarks screen needs.
 */
class RunActivityAction extends FBAndroidAction {
	private final Class<?> myActivityClass;

	RunActivityAction(FBReader baseActivity, FBReaderApp fbreader, Class<?> activityClass) {
		super(baseActivity, fbreader);
		myActivityClass = activityClass;
	}

	@Override
	protected void run(Object... params) {
		// Passes false, so the started screen does not jump to the newest chapter; only the
		// reader's own chapter stepping asks for that.
		BaseActivity.startActivity(BaseActivity.readerIntent(myActivityClass, false));
	}
}
