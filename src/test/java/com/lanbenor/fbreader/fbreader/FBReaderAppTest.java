/*
 * Builds an encrypted chapter file the way the app stores them, opens it with
 * FBReaderApp.openBook, and checks the parsed model: paragraph count, text normalising, the
 * contents tree and cursor positioning.
 */
package com.lanbenor.fbreader.fbreader;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.lanbenor.fbreader.bookmodel.BookModel;
import com.lanbenor.fbreader.bookmodel.TOCTree;
import com.lanbenor.mebsplit.MebSplit;
import com.lanbenor.zlibrary.text.view.ZLTextWordCursor;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.GZIPOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FBReaderAppTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void opensChapterFileIntoParagraphsTocAndPositions() throws Exception {
		File gz = tmp.newFile("chap3.gz");
		GZIPOutputStream out = new GZIPOutputStream(new FileOutputStream(gz));
		out.write(("<html><head><title>T</title></head><body><h1>第一卷</h1><h2>第一章</h2>"
				+ "<p>Hello  big\n world</p><p>a &amp; b</p><h2>第二章</h2><p>end</p></body></html>").getBytes("UTF-8"));
		out.close();
		// Encryption writes chap3.cgz beside chap3.gz; openBook is given that .cgz path.
		MebSplit.yzl_CryptoXhtml(gz.getPath(), "CRYPTO_KEY_PLACEHOLDER".getBytes());

		FBReaderApp reader = new FBReaderApp(RuntimeEnvironment.getApplication());
		reader.openBook(7, new File(tmp.getRoot(), "chap3.cgz").getPath());
		BookModel model = reader.Model;
		assertEquals(7, model.Book.getId());
		// Six paragraphs: the h1, two h2 and three p elements in document order, which makes the
		// second h2 paragraph 4.
		assertEquals(6, model.getParagraphsNumber());
		// Runs of spaces and the newline inside the paragraph collapse to single spaces, and the
		// entity on the next paragraph is decoded.
		assertEquals("Hello big world", model.getParagraph(2));
		assertEquals("a & b", model.getParagraph(3));

		// The h1 becomes the top entry and both h2 chapters nest under it.
		TOCTree volume = model.TOCTree.subTrees().get(0);
		assertEquals("第一卷", volume.getText());
		assertEquals(2, volume.subTrees().size());
		assertEquals("第二章", volume.subTrees().get(1).getText());
		assertEquals(4, volume.subTrees().get(1).getReference().ParagraphIndex);

		// The start cursor must report the same paragraph, element and char that were given.
		reader.BookTextView.gotoPosition(2, 1, 2);
		ZLTextWordCursor cursor = reader.BookTextView.getStartCursor();
		assertEquals(2, cursor.getParagraphIndex());
		assertEquals(1, cursor.getElementIndex());
		assertEquals(2, cursor.getCharIndex());
	}
}
