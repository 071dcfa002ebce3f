/*
 * Does a blocking conversion, then a database update, then a notice, all on this thread. The
 * database step and MebTransOk run only when yzl_TransMeb returns without an IOException; any
 * other exception ends the thread without a notice.
 */
package com.lanbenor.aireader.service;

import android.util.Log;

import com.framework.winsland.common.ObSender;
import com.lanbenor.aireader.AireaderData;
import com.lanbenor.aireader.BookDownload;
import com.lanbenor.aireader.ui.BookShelfActivity;
import com.lanbenor.aireader.ui.bean.FileDownloaderResult;
import com.lanbenor.aireader.ui.bean.MebTransOk;
import com.lanbenor.fbreader.library.BooksDatabase;
import com.lanbenor.mebsplit.MebSplit;

import java.io.IOException;

/**
 * Converts a downloaded whole book "<contentId>.meb" in BookShelfActivity.BookFilePath into the
 * "<contentId>.yzl1" the reader opens, marks the book as a whole file (kind 0) and posts
 * MebTransOk. When the conversion fails, the book stays as it is and the download queue moves on.
 */
public class MebTransThread extends Thread {
	private static final String TAG = MebTransThread.class.getSimpleName();

	private String fileName;

	public MebTransThread(String fileName) {
		this.fileName = fileName;
	}

	@Override
	public void run() {
		// fileName must contain a dot: "123.meb" gives the contentId "123". Without a dot,
		// lastIndexOf returns -1 and substring throws.
		String contentId = fileName.substring(0, fileName.lastIndexOf('.'));
		try {
			// The paths are built by plain concatenation, so BookFilePath must end with a
			// separator. The key is the bytes of a fixed string in the platform default charset.
			MebSplit.yzl_TransMeb(BookShelfActivity.BookFilePath + fileName,
					BookShelfActivity.BookFilePath + contentId + ".yzl1", "CRYPTO_KEY_PLACEHOLDER".getBytes());
		} catch (IOException e) {
			Log.e(TAG, "yzl_TransMeb " + fileName + " failed: " + e);
			// The failure is reported as a FileDownloaderResult with result 1 for the queued book
			// that has this content id.
			ObSender.getInstance().SendObj(
					new FileDownloaderResult(BookDownload.Instance().findDownloadBook(contentId), 1));
			return;
		}
		BooksDatabase myDatabase = AireaderData.getInstance().getMyDatabase();
		// Looks up the book's database entry by its content id and sets its kind to 0.
		myDatabase.updateYzlBooksKind(myDatabase.checkBookContent_id(contentId), 0L);
		ObSender.getInstance().SendObj(new MebTransOk(contentId));
	}
}
