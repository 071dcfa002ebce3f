/*
 * Checks the segmented byte streams from end to end: two bytes written to a BytesOutputStream come
 * back in order from a BytesInputStream built over it, and skipping past the end is a no-op.
 */
package com.framework.winsland.common.cache;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** A BytesOutputStream takes its segments from StreamCache; its BytesInputStream reads them back. */
public class BytesStreamTest {

	@Test
	public void writtenBytesReadBackAndSkipStopsAtTheEnd() throws Exception {
		BytesOutputStream out = new BytesOutputStream();
		out.write(7);
		out.write(8);
		// The input stream reads the bytes already written to out.
		BytesInputStream in = new BytesInputStream(out);
		assertEquals(7, in.read());
		assertEquals(8, in.read());
		// With both bytes read, a skip of 1 moves nothing and returns 0 rather than going past the
		// end.
		assertEquals(0, in.skip(1));
		assertEquals(-1, in.read());
		// The input stream is done with the segments before the output stream is closed.
		out.close();
	}
}
