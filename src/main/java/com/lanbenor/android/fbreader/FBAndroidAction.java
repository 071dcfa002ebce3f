/*
 * Base for actions that need the reading screen as well as the reader model; subclasses supply
 * run.
 */
package com.lanbenor.android.fbreader;

import com.lanbenor.fbreader.fbreader.FBReaderApp;
import com.lanbenor.zlibrary.core.application.ZLApplication;

/**
 * A reader action, registered under an id with FBReaderApp.addAction and run from the reader's
 * menu, taps or popup buttons.
 */
abstract class FBAndroidAction extends ZLApplication.ZLAction {
	/**
	 * Typed as FBReader so actions can call its package methods, such as readerIntent.
	 */
	protected final FBReader BaseActivity;
	protected final FBReaderApp Reader;

	FBAndroidAction(FBReader baseActivity, FBReaderApp fbreader) {
		BaseActivity = baseActivity;
		Reader = fbreader;
	}
}
