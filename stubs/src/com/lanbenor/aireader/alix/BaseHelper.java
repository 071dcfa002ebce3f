package com.lanbenor.aireader.alix;

import android.app.AlertDialog;
import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Alipay payment SDK's helper: logging and a plain alert dialog.
 */
public class BaseHelper {

	public static void log(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void showDialog(Context context, String title, String msg, int icon) {
		new AlertDialog.Builder(context).setIcon(icon).setTitle(title).setMessage(msg)
				.setPositiveButton(android.R.string.ok, null).show();
	}
}
