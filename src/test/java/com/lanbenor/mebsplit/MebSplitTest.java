/*
 * Exercises MebSplit's file encryption. A chapter .gz becomes a .cgz that decrypts back to the
 * same XHTML, and decrypting with the wrong key raises IOException. A gzipped .meb converts to a
 * .yzl1 readable with the same key.
 */
package com.lanbenor.mebsplit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MebSplitTest {
	static final String XHTML = "<html><body><h1>第一章</h1><p>正文</p></body></html>";
	static final byte[] KEY = "CRYPTO_KEY_PLACEHOLDER".getBytes();

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Writes the fixed XHTML gzipped into the temporary folder and returns its path.
	 */
	private String gz(String name) throws IOException {
		File f = new File(tmp.getRoot(), name);
		GZIPOutputStream out = new GZIPOutputStream(new FileOutputStream(f));
		out.write(XHTML.getBytes("UTF-8"));
		out.close();
		return f.getPath();
	}

	@Test
	public void chapterRoundTripAndWrongKey() throws IOException {
		MebSplit.yzl_CryptoXhtml(gz("chap1.gz"), KEY);
		// The encrypted output sits beside the input, with .gz replaced by .cgz.
		String cgz = new File(tmp.getRoot(), "chap1.cgz").getPath();
		assertEquals(XHTML, MebSplit.yzl_DecryptXhtml(cgz, KEY));
		try {
			// Another key must throw IOException; reaching the empty catch is the passing path.
			MebSplit.yzl_DecryptXhtml(cgz, "other".getBytes());
			fail("wrong key must fail");
		} catch (IOException expected) {
		}
	}

	@Test
	public void mebBecomesReadableYzl1() throws IOException {
		String yzl1 = new File(tmp.getRoot(), "42.yzl1").getPath();
		MebSplit.yzl_TransMeb(gz("42.meb"), yzl1, KEY);
		// The converted file must be a whole number of 16-byte blocks.
		assertTrue(new File(yzl1).length() % 16 == 0);
		assertEquals(XHTML, MebSplit.yzl_DecryptXhtml(yzl1, KEY));
	}
}
