/*
 * Hands a FeeAndDownloadBook and its tag to AireaderData.setFeeAndDown on a separate thread, so
 * that call runs off the caller's thread.
 */
package com.lanbenor.aireader.service;

import com.lanbenor.aireader.AireaderData;
import com.lanbenor.aireader.ui.FeeAndDownloadBook;

public class BackgroundGetChapterThread extends Thread {
	private String Tag;
	private FeeAndDownloadBook feeAndDown;
	
	public BackgroundGetChapterThread(String tag, FeeAndDownloadBook feeAndDown) {
		this.Tag = tag;
		this.feeAndDown = feeAndDown;
	}

	@Override
	public void run() {
		AireaderData.getInstance().setFeeAndDown(Tag, feeAndDown);
	}
}
