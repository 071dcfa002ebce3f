/*
 * Wraps the default SharedPreferences of a Context with typed getters and setters that commit
 * synchronously. It adds accessors for the server address, image server address, first-run flag
 * and zone id. The server and image keys are read from ConfigReader when the class loads.
 */
package com.framework.winsland.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * 功能：设置项处理类
 */
public class Settings {
	/**
	 * The configured value itself serves as the preference key and as getServer's default. Until
	 * SetServer stores something, the configured address is returned.
	 */
	public static String SERVER_URI = ConfigReader.getInstance().getProperty(
			"SERVER_URI");
	public static String IMAGE_URI = ConfigReader.getInstance().getProperty(
			"IMAGE_URI");
	public static String ZONE_ID = "zoneid";

	private Context _context = null;
	private SharedPreferences _pref = null;

	public Settings(Context c) {
		assert (_context == null) : "plz do not set context more than once";

		_context = c;
		// Each setter commits synchronously and returns whether the write succeeded.
		_pref = PreferenceManager.getDefaultSharedPreferences(_context);
	}

	public void remove(String key) {
		assert (_context != null) : "plz call initialize first";
		assert (_pref != null) : "plz see above for more information ;)";
		_pref.edit().remove(key).commit();
	}

	public boolean setString(String key, String val) {
		assert (_context != null) : "plz call initialize first";
		assert (_pref != null) : "plz see above for more information ;)";
		return _pref.edit().putString(key, val).commit();
	}

	public boolean setBoolean(String key, Boolean val) {
		assert (_context != null) : "plz call initialize first";
		assert (_pref != null) : "plz see above for more information ;)";
		return _pref.edit().putBoolean(key, val).commit();
	}

	public boolean setInt(String key, int val) {
		assert (_context != null) : "plz call initialize first";
		assert (_pref != null) : "plz see above for more information ;)";
		return _pref.edit().putInt(key, val).commit();
	}

	public String getString(String key, String def) {
		assert (_context != null) : "plz call initialize first";
		assert (_pref != null) : "plz see above for more information ;)";
		return _pref.getString(key, def);
	}

	public Boolean getBoolean(String key, Boolean def) {
		assert (_context != null) : "plz call initialize first";
		assert (_pref != null) : "plz see above for more information ;)";
		return _pref.getBoolean(key, def);
	}

	public int getInt(String key, int def) {
		assert (_context != null) : "plz call initialize first";
		assert (_pref != null) : "plz see above for more information ;)";
		return _pref.getInt(key, def);
	}

	/** 设置地址 */
	public void SetServer(String server) {
		setString(SERVER_URI, server);
	}

	/** 获取地址 */
	public String getServer() {
		return getString(SERVER_URI, SERVER_URI);
	}

	/** 设置地址 */
	public void SetImageServer(String server) {
		setString(IMAGE_URI, server);
	}

	/** 获取地址 */
	public String getImageServer() {
		return getString(IMAGE_URI, IMAGE_URI);
	}

	/** 设置第一次 */
	public void SetIsFirst(boolean isfirst) {
		setBoolean("first", isfirst);
	}

	/** 判断是否第一次 */
	public Boolean getIsFirst() {
		// Defaults to true when nothing has been stored.
		return getBoolean("first", true);
	}

	/** 设置地区 */
	public void setZoneId(String id) {
		setString(ZONE_ID, id);
	}

	/** 获取地区 */
	public String getZoneId() {
		// "0" is returned when no zone has been stored.
		return getString(ZONE_ID, "0");
	}
}
