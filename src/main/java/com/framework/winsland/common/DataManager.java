/*
 * Process-wide static holder for the Application, a string-keyed bitmap cache of soft references,
 * a first-run flag and package metadata lookups. setApplication must run before the package
 * getters. Otherwise they fail inside their try blocks and return defaults. destroy stops the file
 * loader and logger, then force-quits.
 */
package com.framework.winsland.common;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;

import com.framework.winsland.common.log.Logger;
import com.framework.winsland.common.util.AndroidUtil;

import java.lang.ref.SoftReference;
import java.util.LinkedHashMap;

/**
 * @type 进程级数据管理
 */
public class DataManager {
	private static Application application;
	/**
	 * Soft references let the VM reclaim bitmaps under memory pressure; the map itself is not
	 * synchronized.
	 */
	public static LinkedHashMap<String, SoftReference<Bitmap>> imageCache = new LinkedHashMap<String, SoftReference<Bitmap>>();
	
	
	/**
	 * Returns true only on the first call per install, because it immediately stores false.
	 */
	public static boolean isFirstRunning(Context context) {
		SharedPreferences sp = context.getSharedPreferences("CardActivity",
				Context.MODE_PRIVATE);
		boolean isFirstRunning = sp.getBoolean("isFirstRunning", true);
		if (isFirstRunning) {
			sp.edit().putBoolean("isFirstRunning", false).commit();
		}
		return isFirstRunning;
	}

	public static void setApplication(Application app) {
		application = app;
		application.getSharedPreferences("account", Context.MODE_PRIVATE);
	}

	public static Application getApplication() {
		return application;
	}

	public static String getVersionCode(){
		return getPackageCode() + "";
	}
	
	public static String getPackageVersion(){
		String version = "";
		try {
			PackageManager pm = application.getPackageManager();
			PackageInfo info = pm.getPackageInfo(application.getPackageName(), 0);
			version = info.versionName;
		} catch (Exception ex) {
			
		}
		return version;
	}
	
	public static String getPackageName(){
		String packageName = "";
		try {
			PackageManager pm = application.getPackageManager();
			PackageInfo info = pm.getPackageInfo(application.getPackageName(), 0);
			packageName = info.packageName;
		} catch (Exception ex) {
			
		}
		return packageName;
	}
	
	public static String getPackageCode(){
		// "1" is returned whenever the package lookup fails.
		String code = "1";
		try {
			PackageManager pm = application.getPackageManager();
			PackageInfo info = pm.getPackageInfo(application.getPackageName(), 0);
			code = info.versionCode + "";
		} catch (Exception ex) {
			
		}
		return code;
	}
	
	/**
	 * Clears application before stopping the logger, so later getter calls fall back to their
	 * defaults.
	 */
	static void destroy() {
		FileLoader.getInstance().exitRun();

		application = null;

		Logger.stop();
		AndroidUtil.forceQuit();
	}
}
