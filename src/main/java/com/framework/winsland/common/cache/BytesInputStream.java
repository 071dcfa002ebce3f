/*
 * Reads back the bytes of a BytesOutputStream straight from its bufList of SEGMENT_LEN-byte
 * arrays. The position is tracked both as gReadIndex over all the data and as readBufIndex plus
 * readIndex within a segment. curBuf caches the current segment, and null means it is fetched
 * again on the next read. The end is os.dataLen, checked on each call.
 */
package com.framework.winsland.common.cache;

import java.io.IOException;
import java.io.InputStream;

public final class BytesInputStream extends InputStream {

	private BytesOutputStream os = null;

	private byte[] curBuf;
	private int readBufIndex;
	private int readIndex;
	private int gReadIndex;

	public BytesInputStream(BytesOutputStream os) {
		this.os = os;
		readBufIndex = 0;
		readIndex = 0;
		gReadIndex = 0;
		curBuf = null;
	}

	@Override
	public boolean markSupported() {
		return false;
	}

	@Override
	public int read(byte[] b) {
		return read(b, 0, b.length);
	}

	@Override
	public int read(byte[] b, int off, int length) {
		int readLen = 0, canReadLen = 0;
		// The request is cut to the bytes that remain. For example, at position 4000 asking for
		// 200 of 5000, it copies 96 bytes from segment 0, then 104 from segment 1, and returns
		// 200.
		canReadLen = os.dataLen - gReadIndex;
		if (canReadLen <= 0)
			return -1;
		if (canReadLen > length) {
			canReadLen = length;
		}
		for (;;) {
			if (curBuf == null) {
				curBuf = os.bufList.get(readBufIndex);
			}

			int notReadLenInBuf = BytesOutputStream.SEGMENT_LEN - readIndex;

			if (notReadLenInBuf > canReadLen) {
				notReadLenInBuf = canReadLen;
			}

			System.arraycopy(curBuf, readIndex, b, off, notReadLenInBuf);
			off += notReadLenInBuf;
			canReadLen -= notReadLenInBuf;
			readIndex += notReadLenInBuf;
			gReadIndex += notReadLenInBuf;
			readLen = readLen + notReadLenInBuf;

			if (readIndex >= BytesOutputStream.SEGMENT_LEN) {
				readIndex = 0;
				readBufIndex++;
				curBuf = null;
			}
			if (canReadLen <= 0)
				break;
		}
		return readLen;
	}

	public int read() throws IOException {

		if (gReadIndex >= os.dataLen)
			return -1;

		gReadIndex++;
		if (curBuf == null) {
			curBuf = os.bufList.get(readBufIndex);
		}
		int signedValue = curBuf[readIndex];
		// Masking maps a negative byte to 128–255, so -1 still means end of data.
		int ret = signedValue & 0xff;

		readIndex++;
		if (readIndex == BytesOutputStream.SEGMENT_LEN) {
			readIndex = 0;
			readBufIndex++;
			curBuf = null;
		}

		return ret;
	}

	public long skip(long n) throws IOException {

		long skipLen = 0;
		int tmpReadIndex = (int) (gReadIndex + n);
		int tmpBufIndex = readBufIndex;

		if (n > 0) {
			// never skip past the last byte, nor backwards
			if (tmpReadIndex >= os.dataLen) {
				tmpReadIndex = Math.max(gReadIndex, os.dataLen - 1);
			}
			skipLen = tmpReadIndex - gReadIndex;
			gReadIndex = tmpReadIndex;
			// Segment and offset are recomputed from the new global position. For example,
			// skipping 10000 from 0 with dataLen 5000 stops at 4999, which is segment 1, offset
			// 903, and returns 4999.
			readBufIndex = gReadIndex / BytesOutputStream.SEGMENT_LEN;
			readIndex = gReadIndex % BytesOutputStream.SEGMENT_LEN;
			if (tmpBufIndex != readBufIndex) {
				curBuf = null;
			}

		}
		return skipLen;
	}

	/**
	 * Rewinds to the first byte even though marks are unsupported.
	 */
	public void reset() throws IOException {
		readBufIndex = 0;
		readIndex = 0;
		gReadIndex = 0;
		curBuf = null;
	}

	public void close() throws IOException {
		curBuf = null;
		os = null;
	}

	public int available() {
		return os.dataLen - gReadIndex;
	}

}
