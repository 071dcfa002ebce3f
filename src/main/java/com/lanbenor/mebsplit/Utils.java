/*
 * Deletes a file by path and returns File.delete's result, false when nothing was removed.
 */
package com.lanbenor.mebsplit;

import java.io.File;

public class Utils {

	public static boolean deleteFile(String path) {
		return new File(path).delete();
	}
}
