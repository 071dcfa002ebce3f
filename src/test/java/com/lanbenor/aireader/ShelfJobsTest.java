/*
 * Checks the bookshelf: covers and badges, opening a book in the reader, deleting books, chapter
 * lists, the add-book slot, update offers and exit by Back. Tests write book rows straight into
 * the books database, launch the shelf, and find a book's grid cell by its index in BookDownload's
 * myBookList. item() scrolls to a position and idles so the cell exists as a child view. tap() and
 * longPress() then drive the grid's own listeners. Tests that leave files or rows behind call
 * Jobs.offShelf or delete them at the end, so later tests start from a clean shelf.
 */
package com.lanbenor.aireader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.framework.winsland.R;
import com.google.gson.Gson;
import com.lanbenor.aireader.protocol.bean.Chapter;
import com.lanbenor.aireader.services.NewVersionDownloadService;
import com.lanbenor.aireader.ui.BookShelfActivity;
import com.lanbenor.aireader.ui.BookshopBookdetailActivity;
import com.lanbenor.aireader.ui.BookshopMainActivity;
import com.lanbenor.aireader.ui.bean.BookItemInfo;
import com.lanbenor.aireader.ui.bean.ChapterLstInfo;
import com.lanbenor.android.fbreader.FBReader;
import com.lanbenor.android.fbreader.FBReaderTest;
import com.lanbenor.fbreader.fbreader.FBReaderApp;
import com.lanbenor.fbreader.library.Book;
import com.lanbenor.fbreader.library.Bookmark;
import com.lanbenor.fbreader.library.BooksDatabase;
import com.lanbenor.stubserver.ReaderServer;
import com.lanbenor.zlibrary.core.application.ZLApplication;
import com.lanbenor.zlibrary.text.view.ZLTextFixedPosition;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The shelf (issue 8, job 3). */
@RunWith(RobolectricTestRunner.class)
public class ShelfJobsTest {

	private final BooksDatabase db = AireaderData.getInstance().getMyDatabase();
	private AppDriver d;

	@BeforeClass
	public static void servers() throws Exception {
		AppDriver.servers();
	}

	@Before
	public void laterEntry() throws Exception {
		d = new AppDriver(true);
		AireaderPrefs.getInstance().setBoolean("first_enter", false);
	}

	/** A book row as a download leaves it, replacing an earlier one of that content id. */
	private long book(String contentId, long kind) {
		// Deleting by content id first keeps one row per id across tests; checkBookContent_id
		// gives -1 when no row exists, as the tests assert.
		db.deleteBooks(db.checkBookContent_id(contentId));
		// Returns the new row id; kind is passed through, and the tests use 0, 1 and 3, with 3
		// shown as waiting for download.
		return db.insertYzlBookInfo("Book " + contentId, contentId, kind, 0, "/files/images/cover_" + contentId + ".png", 0, "", 0,
				"Author " + contentId, "");
	}

	/**
	 * -1 when the id is not in the list, which tests use to show a book left the shelf.
	 */
	private int position(String contentId) {
		for (int i = 0; i < BookDownload.Instance().myBookList.size(); i++)
			if (BookDownload.Instance().myBookList.get(i).getContentId().equals(contentId))
				return i;
		return -1;
	}

	private GridView grid;

	private View item(int position) {
		// The grid keeps only visible cells as children, so after scrolling and 100 ms of layout
		// the child index is the position minus the first visible one.
		grid.setSelection(position);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		return grid.getChildAt(position - grid.getFirstVisiblePosition());
	}

	private void tap(String contentId) {
		int pos = position(contentId);
		// Two seconds of looper time let the click's popups or started screens appear before the
		// test looks.
		grid.performItemClick(item(pos), pos, pos);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}

	private void longPress(String contentId) {
		int pos = position(contentId);
		// The listener is called directly, since performItemClick only delivers a plain click.
		grid.getOnItemLongClickListener().onItemLongClick(grid, item(pos), pos, pos);
	}

	private BookShelfActivity shelf() throws Exception {
		BookShelfActivity shelf = (BookShelfActivity) d.launch();
		grid = (GridView) shelf.findViewById(R.id.bookShelf);
		return shelf;
	}

	@Test
	public void booksShowCoversAndBadges() throws Exception {
		book("1001", 0);
		Files.copy(new File("stubs/data/images/cover_1001.png").toPath(), new File(BookShelfActivity.BookCoverPath + "1001.png").toPath(),
				StandardCopyOption.REPLACE_EXISTING);
		// Kind 1 plus the try-read flag marks 1102 as a trial, which must show the type badge.
		long trial = book("1102", 1);
		db.updateYzlBooksTryread(trial, 1);
		long waiting = book("1002", 3);
		shelf();
		assertNotNull(((BitmapDrawable) ((ImageView) item(position("1001")).findViewById(R.id.imageView1)).getDrawable()).getBitmap());
		assertEquals(View.VISIBLE, item(position("1102")).findViewById(R.id.imageview_booktype).getVisibility());
		View downloading = item(position("1002"));
		assertEquals("等待下载", ((TextView) downloading.findViewById(R.id.textview_bookauthor)).getText().toString());
		assertEquals(View.VISIBLE, downloading.findViewById(R.id.book_down_progress).getVisibility());
		db.deleteBooks(waiting);
	}

	@Test
	public void tapOpensTheReaderAtTheStoredChapterAndPosition() throws Exception {
		long id = book("1101", 1);
		// The stored position must send the reader to chap2 at paragraph index 1, the paragraph
		// with three.
		FBReaderTest.bookFile("1101/chap1", "<p>one</p>");
		FBReaderTest.bookFile("1101/chap2", "<p>two</p><p>three</p>");
		db.storeYzlPosition(id, 1, 0, 0, 0, 2);
		shelf();
		tap("1101");
		FBReader reader = (FBReader) d.settle();
		assertEquals(BookShelfActivity.BookFilePath + "1101/chap2.cgz", reader.getIntent().getStringExtra("BookPath"));
		assertEquals(1, ((FBReaderApp) ZLApplication.Instance()).BookTextView.getStartCursor().getParagraphIndex());
	}

	@Test
	public void bookWhoseFileIsGoneOffersItsShopPage() throws Exception {
		long id = book("1102", 0);
		// A row whose book file is gone must lead, via a popup, to the shop page.
		new File(BookShelfActivity.BookFilePath + "1102.yzl").delete();
		shelf();
		tap("1102");
		d.popup(R.id.pay_path_button_ok).performClick();
		Intent detail = shadowOf(d.app).getNextStartedActivity();
		assertEquals(BookshopBookdetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("1102", detail.getStringExtra("bookId"));
		// Accepting also drops the row and records its id among deleted books.
		assertEquals(-1, db.checkBookContent_id("1102"));
		assertTrue(db.loadDelBookIds().contains(id));
	}

	@Test
	public void deleteModeRemovesTheSelectedBooksWithTheirStateAndMarks() throws Exception {
		long id = book("1003", 0);
		File yzl = new File(BookShelfActivity.BookFilePath + "1003.yzl");
		// A real book file at the .yzl path, so its removal can be checked.
		new File(FBReaderTest.bookFile("1003", "<p>text</p>")).renameTo(yzl);
		// A stored position and a bookmark, both of which the delete must clear; the sum below is
		// zero only if both are gone.
		db.storeYzlPosition(id, 1, 0, 0, 0, 0);
		new Bookmark(new Book(id, yzl), 0, 0, null, new ZLTextFixedPosition(1, 0, 0), "mark", true).save();
		book("1002", 0);
		BookShelfActivity shelf = shelf();
		// Long press enters delete mode with 1003 selected; tapping 1002 twice selects then
		// deselects it, so exactly one book goes, matching the message.
		longPress("1003");
		tap("1002");
		tap("1002");
		shelf.findViewById(R.id.button_bookdelete).performClick();
		assertEquals("1本图书将被删除。", ((TextView) d.popup(R.id.bookdel_popup_content)).getText().toString());
		d.popup(R.id.bookdel_popup_ok).performClick();
		assertFalse(yzl.exists());
		assertEquals(-1, db.checkBookContent_id("1003"));
		assertEquals(0, db.getBookStateSubChapter(id) + db.loadBookmarks(id, true).size());
		assertTrue(db.loadDelBookIds().contains(id));
		assertEquals(-1, position("1003"));
		assertTrue(position("1002") >= 0);
		assertEquals(View.GONE, shelf.findViewById(R.id.book_del_layout).getVisibility());
	}

	@Test
	public void deletingABookLeavesTheFilesOfABookWhoseIdStartsWithItsId() throws Exception {
		// Id 110 is a prefix of 1101, so deleting 110 must leave 1101's chapter file.
		long id = book("110", 0);
		File other = new File(FBReaderTest.bookFile("1101/chap1", "<p>one</p>"));
		BookShelfActivity shelf = shelf();
		longPress("110");
		shelf.findViewById(R.id.button_bookdelete).performClick();
		d.popup(R.id.bookdel_popup_ok).performClick();
		assertEquals(-1, db.checkBookContent_id("110"));
		assertTrue(other.exists());
		// No later backup sends the delete of a book the server never had, nor finds 1101's chapter.
		db.deleteDelBooks(id);
		Jobs.offShelf("1101");
	}

	@Test
	public void chapterListReadAfterTheBooksInfoIsItsOwn() throws Exception {
		// Each book gets a two-chapter list whose names carry its id, for example 9038/0.
		for (String cid : new String[] { "9037", "9038" }) {
			ChapterLstInfo info = new ChapterLstInfo(Long.parseLong(cid));
			for (int i = 0; i < 2; i++)
				info.addChapter(i, new Gson().fromJson("{name:'" + cid + "/" + i + "'}", Chapter.class));
			FileUtils.saveObject(BookShelfActivity.BookFilePath + cid + "/chaplstinfo", info);
		}
		// Reads 9037's list, then 9038's twice; the first name must be 9038/0, so a list read for
		// one book is never served for another.
		BookShelfActivity.getCurChapterList("9037", 1, false);
		BookShelfActivity.getCurChapterList("9038");
		assertEquals("9038/0", BookShelfActivity.getCurChapterList("9038", 1, false).get(0).getName());
		Jobs.offShelf("9037", "9038");
	}

	@Test
	public void deleteWithNothingSelectedHintsAndBackLeavesDeleteMode() throws Exception {
		book("1002", 0);
		BookShelfActivity shelf = shelf();
		longPress("1002");
		// Tapping the long-pressed book deselects it, leaving nothing selected.
		tap("1002");
		shelf.findViewById(R.id.button_bookdelete).performClick();
		assertEquals("亲，您还木有选中图书", ((TextView) d.popup(R.id.bookdel_popup_title)).getText().toString());
		// Return keeps delete mode; Back then leaves it, and no book was removed.
		d.popup(R.id.bookdel_popup_return).performClick();
		assertEquals(View.VISIBLE, shelf.findViewById(R.id.book_del_layout).getVisibility());
		shelf.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(View.GONE, shelf.findViewById(R.id.book_del_layout).getVisibility());
		assertTrue(db.checkBookContent_id("1002") >= 0);
	}

	@Test
	public void addBookSlotOpensTheShop() throws Exception {
		shelf();
		// The cell right after the last book is the add-book slot.
		int slot = BookDownload.Instance().myBookList.size();
		grid.performItemClick(item(slot), slot, slot);
		assertEquals(BookshopMainActivity.class.getName(), d.next());
	}

	@Test
	public void newVersionIsOfferedAndItsPackageDownloaded() throws Exception {
		File apk = new File(BookShelfActivity.AppSoftPath + "aireader.apk");
		apk.delete();
		ReaderServer.offeredVersion = "9.9";
		try {
			shelf();
		} finally {
			ReaderServer.offeredVersion = null;
		}
		d.popup(R.id.updateButtonOk).performClick();
		d.settle();
		Service service = d.services.get(NewVersionDownloadService.class.getName());
		// Polls up to 100 × 50 ms, five seconds of real time, for the service to stop itself,
		// since the download runs outside the main looper.
		for (int i = 0; i < 100 && !shadowOf(service).isStoppedBySelf(); i++)
			Thread.sleep(50);
		assertTrue(shadowOf(service).isStoppedBySelf());
		// The saved package must equal the stub's file byte for byte.
		assertArrayEquals(Files.readAllBytes(new File("stubs/data/app.apk").toPath()), Files.readAllBytes(apk.toPath()));
	}

	@Test
	public void secondBackExits() throws Exception {
		BookShelfActivity shelf = shelf();
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// The first Back only shows a toast; the second finishes the shelf.
		shelf.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(shelf.isFinishing());
		assertEquals("再按一次退出书糖", ShadowToast.getTextOfLatestToast());
		shelf.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shelf.isFinishing());
	}

	@Test
	public void serialBookWithMoreChaptersOnTheServerGetsTheBadge() throws Exception {
		long id = book("1101", 1);
		FBReaderTest.bookFile("1101/chap1", "<p>one</p>");
		FileUtils.saveObject(BookShelfActivity.BookFilePath + "1101/bookinfo", new BookItemInfo(1101, 2, 3, 2, "", 0, 1, 105, 0,
				"Lanterns over Hollow Hill", null, 10, 3600, "Sun Qiao", null, null, 1, true));
		// With a new-chapter record stored and the saved book info, the shelf must show the badge;
		// opening the book then records chapter 3.
		db.StoreBookNewChapter(id, -1, 2);
		shelf();
		assertEquals(View.VISIBLE, item(position("1101")).findViewById(R.id.imageview_booktype).getVisibility());
		tap("1101");
		assertEquals(3, db.getBookNewChapter_id(id));
	}
}
