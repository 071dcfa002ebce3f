/*
 * Stand-in for the vendored e-book engine's Application: sets up the engine's preferences before
 * the app's own start-up runs.
 */
package com.lanbenor.zlibrary.ui.android.library;

import android.app.Application;

import com.lanbenor.fbreader.fbreader.ScrollingPreferences;

public class ZLAndroidApplication extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
		new ScrollingPreferences(this);
	}
}
