/*
 * Plain JUnit tests of FileUtils in a temporary folder: saveObject must create missing folders and
 * read a list back, and deleteFolderFile must empty a folder tree, also removing the folder itself
 * when its flag is true.
 */
package com.lanbenor.aireader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileUtilsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void saveObjectCreatesFoldersAndReadsBack() {
		String path = tmp.getRoot() + "/Books/42/bookinfo";
		// A path with nothing saved reads as null.
		assertNull(FileUtils.readObject(path));
		assertTrue(FileUtils.saveObject(path, new ArrayList<String>(Arrays.asList("a", "b"))));
		assertEquals(Arrays.asList("a", "b"), FileUtils.readObject(path));
	}

	@Test
	public void deleteFolderFileKeepsOrDropsTheFolder() throws IOException {
		File book = new File(tmp.getRoot(), "42");
		// The nested sub folder is created on the way; the false call below leaves 42 with no
		// entries, so sub goes too.
		FileUtils.writeBuf2File(book + "/sub/chap1.cgz", new byte[] { 1 });
		FileUtils.deleteFolderFile(book.getPath(), false);
		assertTrue(book.isDirectory());
		assertEquals(0, book.list().length);
		FileUtils.deleteFolderFile(book.getPath(), true);
		assertFalse(book.exists());
	}
}
