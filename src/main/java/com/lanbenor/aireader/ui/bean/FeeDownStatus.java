/*
 * Immutable value; receivers compare getContext() with themselves to skip other screens'
 * downloads, and itemId and msg have no getters.
 */
package com.lanbenor.aireader.ui.bean;

import android.content.Context;

/**
 * Download state of a bought item, for the screen (context) that asked; status 1 means started.
 */
public class FeeDownStatus {
	Context context;
	int status;
	long itemId;
	String msg;

	public FeeDownStatus(Context context, int status, long itemId, String msg) {
		this.context = context;
		this.status = status;
		this.itemId = itemId;
		this.msg = msg;
	}

	public Context getContext() {
		return context;
	}

	public int getStatus() {
		return status;
	}
}
