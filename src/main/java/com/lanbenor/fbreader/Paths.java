/*
 * Gives the book folder path: the external storage root joined with "/Books".
 */
package com.lanbenor.fbreader;

import android.os.Environment;

public abstract class Paths {
	/** Root of the book files, without a trailing slash. */
	public static String mainBookDirectory() {
		return Environment.getExternalStorageDirectory().getPath() + "/Books";
	}
}
