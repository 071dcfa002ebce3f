/*
 * Application entry point: after the ZLAndroidApplication setup in super.onCreate, it obtains the
 * AireaderPrefs instance, then initializes AireaderPrefs and AireaderData with the application
 * context rather than an activity context.
 */
package com.lanbenor.android.fbreader;

import android.annotation.SuppressLint;

import com.lanbenor.aireader.AireaderData;
import com.lanbenor.aireader.AireaderPrefs;
import com.lanbenor.zlibrary.ui.android.library.ZLAndroidApplication;

@SuppressLint("NewApi")
public class FBReaderApplication extends ZLAndroidApplication {

	public static final boolean DEVELOPER_MODE = false;

	@Override
	public void onCreate() {
		super.onCreate();
		AireaderPrefs.getInstance();
		AireaderPrefs.init(this.getApplicationContext());
		AireaderData.getInstance().init(this.getApplicationContext());
	}
}
