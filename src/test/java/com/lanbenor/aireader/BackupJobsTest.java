/*
 * Checks the backup round trip end to end. Three books are shelved, two are deleted from the shelf
 * and one is bought again. Book 1103 gets a bookmark at paragraph 4 and a stored position at
 * paragraph 5. The app is then relaunched until up_time reaches the change time and no deleted IDs
 * wait. After the local copies are taken away, the settings screen's sync must restore the
 * position and bookmark and keep the deleted book gone.
 */
package com.lanbenor.aireader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.GridView;

import com.framework.winsland.R;
import com.lanbenor.aireader.ui.BookShelfActivity;
import com.lanbenor.aireader.ui.SetupActivity;
import com.lanbenor.android.fbreader.FBReader;
import com.lanbenor.fbreader.fbreader.FBReaderApp;
import com.lanbenor.fbreader.library.Bookmark;
import com.lanbenor.fbreader.library.Library;
import com.lanbenor.zlibrary.core.application.ZLApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Job 9: the hourly backup of positions, bookmarks and deletes (not of books on the shelf again), and the settings sync that restores them. */
@RunWith(RobolectricTestRunner.class)
public class BackupJobsTest extends Jobs.Case {

	@Test
	public void hourlyBackupUploadsMarksAndDeletesAndTheSettingsSyncRestoresThem() throws Exception {
		jobs = new Jobs(true, "1103", "1002", "1107");
		long book = jobs.shelved("1103");
		long gone = jobs.shelved("1002");
		long again = jobs.shelved("1107");
		// Fills myBookList; the loop below takes list index i to be grid child i as well.
		BookDownload.Instance().initBookList(1, jobs.driver.app);
		jobs.driver.open(new Intent(jobs.driver.app, BookShelfActivity.class));
		GridView shelf = (GridView) jobs.driver.current.findViewById(R.id.bookShelf);
		// A long click on each of the two books selects it, with position and id both passed as i.
		for (int i = 0; i < BookDownload.Instance().myBookList.size(); i++)
			if (BookDownload.Instance().myBookList.get(i).getBookId() == gone || BookDownload.Instance().myBookList.get(i).getBookId() == again)
				shelf.getOnItemLongClickListener().onItemLongClick(shelf, shelf.getChildAt(i), i, i);
		jobs.click(R.id.button_bookdelete);
		// The popup's OK deletes both selected books at once.
		jobs.driver.popup(R.id.bookdel_popup_ok).performClick();
		// One of them is downloaded again from the shop before the backup (a new row for the same book).
		jobs.detail(1107);
		jobs.click(R.id.detail_buy_btn);
		// Kind 0 marks the new row as a completed download.
		jobs.until(() -> jobs.db.getBookKind(jobs.db.checkBookContent_id("1107")) == 0);

		ActivityController<FBReader> reader = Robolectric.buildActivity(FBReader.class, new Intent(Intent.ACTION_VIEW)
				.putExtra("BookPath", BookShelfActivity.BookFilePath + "1103.yzl").putExtra("BookDbId", book)).setup();
		FBReaderApp engine = (FBReaderApp) ZLApplication.Instance();
		// Paragraph 4 gets the bookmark, then the reader moves on to 5 before pause, so 5 is the
		// stored position the restore is checked against.
		engine.BookTextView.gotoPosition(4, 0, 0);
		engine.runAction("selectionBookmark");
		engine.BookTextView.gotoPosition(5, 0, 0);
		reader.pause();
		// Taken after pause: an up_time at or past it means a backup ran after the position was
		// saved.
		long changed = System.currentTimeMillis();
		jobs.driver.launch();
		// The timeout is 40 s from changed, less the time already spent.
		jobs.driver.until(() -> AireaderPrefs.getInstance().getLong("up_time") >= changed && jobs.db.loadDelBookIds().size() == 0,
				changed + 40000 - System.currentTimeMillis());
		assertTrue(AireaderPrefs.getInstance().getLong("up_time") >= changed);

		// A new phone: nothing of the book is left here; the settings' sync brings it back.
		Jobs.offShelf("1103", "1107");
		jobs.driver.open(new Intent(jobs.driver.app, SetupActivity.class));
		// Only the main looper runs while the sync's closing toast is awaited; a timeout is not
		// checked here, and the asserts below fail instead.
		AppDriver.idleUntil(() -> "同步完成".equals(ShadowToast.getTextOfLatestToast()), 30000);
		long restored = jobs.db.checkBookContent_id("1103");
		assertEquals(5, jobs.db.getStoredPosition(restored).getParagraphIndex());
		boolean marked = false;
		for (Bookmark b : Library.Instance().allBookmarks())
			marked |= b.getBookId() == restored && b.getParagraphIndex() == 4;
		assertTrue(marked);
		// -1 means no row: the deleted book stays off, while 1107, bought again, comes back.
		assertEquals(-1, jobs.db.checkBookContent_id("1002"));
		assertTrue(jobs.db.checkBookContent_id("1107") >= 0);
	}
}
