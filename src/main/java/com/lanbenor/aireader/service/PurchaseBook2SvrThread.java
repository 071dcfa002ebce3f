/*
 * Each record costs one request, and the next request is sent only after the previous reply
 * arrives, so records go out one by one on this thread. A record counts as accepted when await
 * returns non-null, that is, when the protocol reported OK with result data. A failure or an
 * interrupt keeps the record for a later run.
 */
package com.lanbenor.aireader.service;

import android.util.Log;

import com.lanbenor.aireader.AireaderData;
import com.lanbenor.aireader.FileUtils;
import com.lanbenor.aireader.protocol.PurchaseBook;
import com.lanbenor.aireader.ui.BookShelfActivity;
import com.lanbenor.aireader.ui.adapter.PurchaseBookRecord;
import com.lanbenor.aireader.ui.adapter.PurchaseBookRecordList;

import java.util.ArrayList;
import java.util.List;

/**
 * Sends the purchases whose notice to the reader server failed (AireaderData's purchase records)
 * again with PurchaseBook, one after another. Records the server accepts leave the list, and the
 * list is saved again. The constructor starts the thread.
 */
public class PurchaseBook2SvrThread extends Thread {
	private static final String TAG = PurchaseBook2SvrThread.class.getSimpleName();

	/**
	 * Because the constructor starts the thread, create it and never call start() again, which
	 * would throw IllegalThreadStateException.
	 */
	public PurchaseBook2SvrThread() {
		start();
	}

	@Override
	public void run() {
		PurchaseBookRecordList recordList = AireaderData.getInstance().getPurchaseBookRecordList();
		// Iterates a copy, so records removed from recordList during the loop do not disturb it.
		List<PurchaseBookRecord> records = new ArrayList<PurchaseBookRecord>(recordList.getPurchaseBookRecordList());
		boolean changed = false;
		for (PurchaseBookRecord record : records) {
			ProtocolReply reply = new ProtocolReply();
			// 12127: MSG_BOOKSHO0P_FEE_PURCHASEBOOK, as FeeAndDownloadBook sends it.
			new PurchaseBook(12127, record.getBookId(), record.getItemId(), record.getPrice(),
					record.getSelectedFeeMode(), reply);
			boolean accepted = reply.await() != null;
			if (accepted) {
				recordList.remove(record.getBookId(), record.getItemId());
				changed = true;
			}
			Log.i(TAG, "purchase " + record.getBookId() + "/" + record.getItemId() + " accepted=" + accepted);
		}
		// The file is rewritten only when at least one record left the list.
		if (changed) {
			FileUtils.saveObject(BookShelfActivity.BookFilePath + "/purchased", recordList);
		}
	}
}
