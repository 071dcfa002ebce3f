/*
 * One instance serves a single request, because replied is never reset. Both methods lock the
 * instance, so the data written in the callback is visible to the thread waiting in await.
 */
package com.lanbenor.aireader.service;

import com.framework.winsland.common.protocol.BaseProtocol;
import com.framework.winsland.common.protocol.OnProtocolResponseListener;

/**
 * Protocol listener that lets a worker thread wait for the reply: await() returns the reply's
 * data, or null when the request failed.
 */
class ProtocolReply implements OnProtocolResponseListener {
	private boolean replied = false;
	private Object data = null;

	public synchronized void onProtocolResponse(BaseProtocol fromProt, int result, int err_code) {
		if (result == BaseProtocol.PROTOCOL_OK) {
			data = fromProt.getResultData();
		}
		// replied is set even when the request fails, so a waiter always wakes, and data stays
		// null in that case.
		replied = true;
		notifyAll();
	}

	synchronized Object await() {
		// The loop guards against spurious wakeups, and it skips waiting entirely when the reply
		// arrived before await was called.
		while (!replied) {
			try {
				wait();
			} catch (InterruptedException e) {
				// An interrupt ends the wait as a failure does, by returning null; catching the
				// exception clears the thread's interrupt flag.
				return null;
			}
		}
		return data;
	}
}
