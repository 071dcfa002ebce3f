/*
 * Collects written bytes in a growing list of SEGMENT_LEN-byte arrays taken from StreamCache, and
 * exposes public fields that BytesInputStream reads. dataLen counts all bytes written, and
 * freeSize counts the room left in the newest segment.
 */
package com.framework.winsland.common.cache;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public final class BytesOutputStream extends OutputStream {

	public static final int SEGMENT_LEN = 4096;
	public int dataLen = 0;
	public List<byte[]> bufList;
	public int writeBufIndex;
	public int writeIndex;
	public int freeSize;
	private byte[] curBuf = null;

	public BytesOutputStream() {
		bufList = new ArrayList<byte[]>(StreamCache.bufSize);
		writeBufIndex = 0;
		writeIndex = 0;
		freeSize = 0;
	}

	@Override
	public void write(int oneByte) throws IOException {
		// A new segment is fetched only when the last one is full, and a null from the cache ends
		// the write with an IOException. For example, the 4097th byte takes a second segment and
		// leaves writeBufIndex 1 and writeIndex 1.
		if (freeSize < 1) {
			byte[] n = StreamCache.getInstance().getBuffer();
			if (n == null)
				throw new IOException();
			bufList.add(n);
			freeSize += SEGMENT_LEN;
			curBuf = n;
		}
		curBuf[writeIndex] = (byte) oneByte;
		writeIndex++;
		freeSize--;
		dataLen++;
		if (writeIndex == SEGMENT_LEN) {
			writeBufIndex++;
			writeIndex = 0;
		}
	}

	public void reset() throws IOException {
		int size = bufList.size();
		byte[] b;
		// Every segment goes back to StreamCache before the list is cleared.
		for (int i = 0; i < size; i++) {
			b = bufList.get(i);
			StreamCache.getInstance().putBuffer(b);
		}
		bufList.clear();
		dataLen = 0;
		writeBufIndex = 0;
		writeIndex = 0;
		freeSize = 0;
		curBuf = null;
	}

	public void close() throws IOException {
		reset();
		bufList = null;
	}


}
