/*
 * Reads screen and telephony facts for the device from two system services that the constructor
 * looks up once. Each metrics getter fills a fresh DisplayMetrics from the stored Display, so it
 * reports the display as it is at call time. The identity getters go through the stored
 * TelephonyManager.
 */
package com.framework.lanbenor.common.util;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

public class SysInfoUtil
{
	private Display display;
	private TelephonyManager tm;
	/**
	 * The Context is used only here, to look up the window and telephony services, and is not
	 * kept.
	 */
	public SysInfoUtil(Context context)
	{
		display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
	}

	/** 获取手机屏幕宽度 */
	public int getWidth()
	{
		return display.getWidth();
	}

	/** 获取手机屏幕高度 */
	public int getHeight()
	{
		return display.getHeight();
	}

	/**
	 * 获取屏幕的密度比例(Density)
	 */
	public float getDensity()
	{
		DisplayMetrics dm = new DisplayMetrics();
		display.getMetrics(dm);
		return dm.density;
	}

	/**
	 * 获得字型比例
	 */
	public float getScaledDensity(){
		DisplayMetrics dm =new DisplayMetrics();
		display.getMetrics(dm);
		return dm.scaledDensity;
	}
	
	/**
	 * 获取X方向DPI值
	 */
	public float getXdpi(){
		DisplayMetrics dm =new DisplayMetrics();
		display.getMetrics(dm);
		return dm.xdpi;
		
	}
	
	/**
	 * 获取Y方向DPI值
	 */
	public float getYdpi(){
		DisplayMetrics dm =new DisplayMetrics();
		display.getMetrics(dm);
		return dm.ydpi;
	}
	
	/**
	 * 获取px密度
	 */
	public int getDensityDpi(){
		DisplayMetrics dm =new DisplayMetrics();
		display.getMetrics(dm);
		return dm.densityDpi;
	}
	
	/**
	 * 获取设备的长和宽
	 */
	public String getWHPiexl(){
		DisplayMetrics dm =new DisplayMetrics();
		display.getMetrics(dm);
		// The width comes first, so a 1080 by 1920 display gives "1080x1920".
		return dm.widthPixels +"x"+dm.heightPixels;
	}
	
	/**
	 * 获取IMSI号
	 */
	public String getIMSI(){
		// Returns null when the subscriber ID is unavailable or the phone-state permission is
		// missing.
		try {
			return tm.getSubscriberId();
		} catch (SecurityException e) {
			return null;
		}
	}
	
	/**
	 * Device ID counterpart of getIMSI, with the same null result on SecurityException.
	 */
	public String getIMEI(){
		try {
			return tm.getDeviceId();
		} catch (SecurityException e) {
			return null;
		}
	}

}
