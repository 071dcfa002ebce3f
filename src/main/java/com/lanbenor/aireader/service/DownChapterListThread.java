/*
 * Runs one blocking request per page on this thread and waits on a fresh ProtocolReply each time,
 * so pages are fetched strictly in order. The offset both chooses the next page and counts the
 * chapters stored so far, and the server's total decides when the loop stops.
 */
package com.lanbenor.aireader.service;

import android.util.Log;

import com.framework.winsland.common.ObSender;
import com.lanbenor.aireader.AireaderData;
import com.lanbenor.aireader.protocol.GetChapterList;
import com.lanbenor.aireader.protocol.bean.Chapters;
import com.lanbenor.aireader.ui.BookShelfActivity;
import com.lanbenor.aireader.ui.bean.DownChapterListFinish;

/**
 * Fetches a book's whole chapter list in pages of 30 from offset 0, stores each page in the
 * book's chaplstinfo and reports the progress to AireaderData. At the end it posts
 * DownChapterListFinish (result 0 when the list is complete, 1 when a page failed).
 */
public class DownChapterListThread extends Thread {
	private static final String TAG = DownChapterListThread.class.getSimpleName();
	private static final int PAGE_SIZE = 30;

	private String contentId;

	public DownChapterListThread(String contentId) {
		this.contentId = contentId;
	}

	@Override
	public void run() {
		// result stays 0 unless some page is missing.
		int result = 0;
		int offset = 0;
		long total = 0;
		// A do-while loop, because total is unknown until the first page arrives.
		do {
			ProtocolReply reply = new ProtocolReply();
			// 10214: bookshelf (200) + GetChapterList (14); the reply comes to this thread only.
			new GetChapterList(10214, contentId, offset, PAGE_SIZE, reply);
			Object data = reply.await();
			// A failed request makes await return null, which fails the instanceof check. An empty
			// page also ends the loop, because offset would not grow and the loop would otherwise
			// never finish. An empty first page therefore gives result 1.
			if (!(data instanceof Chapters) || ((Chapters) data).getItems() == null
					|| ((Chapters) data).getItems().size() == 0) {
				result = 1;
				break;
			}
			Chapters chapters = (Chapters) data;
			// total is taken from every page, so the latest reply decides where the loop ends.
			total = chapters.getTotal();
			BookShelfActivity.updateChapterLst(Long.parseLong(contentId), offset, chapters.getItems(), total);
			// Advances by the actual page size: with a total of 65, pages of 30, 30 and 5 give
			// offsets 30, 60 and 65, and the loop then stops.
			offset += chapters.getItems().size();
			AireaderData.getInstance().setDownChapterLstStatus(contentId, 1, offset, total);
		} while (offset < total);

		Log.i(TAG, "chapter list of " + contentId + ": " + offset + "/" + total + " result=" + result);
		ObSender.getInstance().SendObj(new DownChapterListFinish(result, contentId, 0, total));
	}
}
