package com.lanbenor.aireader.alix;

import android.content.Context;
import android.os.Handler;

/**
 * Stand-in for the Alipay payment SDK's client helper, which is not available. It is billing, so
 * it never pays: aLiPay answers the caller's Handler with what 2 (the payment did not complete)
 * and a text. Only a test may make it report a finished payment (what 1 with the result string it
 * sets through setResultForTest).
 */
public class AlixDemo {
	private static final String TAG = "AlixDemo";
	private static AlixDemo instance = null;
	private static String testResult = null;

	public static AlixDemo Instance(Context context) {
		if (instance == null) {
			instance = new AlixDemo();
		}
		return instance;
	}

	/**
	 * For tests only: the result string the next payments report; null restores "not paid".
	 */
	public static void setResultForTest(String result) {
		testResult = result;
	}

	public void aLiPay(Handler handler, String subject, String body, float price, String extra) {
		BaseHelper.log(TAG, "aLiPay " + subject + " " + price);
		if (testResult != null) {
			handler.obtainMessage(1, testResult).sendToTarget();
		} else {
			handler.obtainMessage(2, "支付未完成").sendToTarget();
		}
	}

	/**
	 * The stand-in opens no progress dialog, so there is nothing to close.
	 */
	public void closeProgress() {
	}
}
