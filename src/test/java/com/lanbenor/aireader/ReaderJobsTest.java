/*
 * Drives the reader through the shared Jobs helpers. It opens a chapter book from its detail
 * screen or a whole book from the shelf, turns pages by tapping, and uses the contents and
 * bookmark tabs, the selection and search popups, and the whole-book purchase made from inside the
 * reader. The engine is reached through the static ZLApplication instance, and the chapter through
 * FBReader's static curChapIdx, so every check reads state shared with the app. Each test assigns
 * jobs first, so Case can close it afterwards.
 */
package com.lanbenor.aireader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TabHost;

import com.framework.winsland.R;
import com.framework.winsland.common.http.HttpReqManager;
import com.lanbenor.aireader.alix.AlixDemo;
import com.lanbenor.aireader.ui.BookShelfActivity;
import com.lanbenor.aireader.ui.BuyWholeBookActivity;
import com.lanbenor.android.fbreader.FBReader;
import com.lanbenor.android.fbreader.PopupWindow;
import com.lanbenor.fbreader.fbreader.FBReaderApp;
import com.lanbenor.fbreader.library.Bookmark;
import com.lanbenor.stubserver.ReaderServer;
import com.lanbenor.zlibrary.core.application.ZLApplication;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 5 to 8: reading, contents and bookmarks, selection and search, buying the whole book from the reader. */
@RunWith(RobolectricTestRunner.class)
public class ReaderJobsTest extends Jobs.Case {

	private static FBReaderApp engine() {
		// The single engine instance, which exists only while a book is open in the reader.
		return (FBReaderApp) ZLApplication.Instance();
	}

	/** A tap on the page at this fraction of its width (left third back, right third on, middle the menu). */
	private void tap(float x) throws Exception {
		// Down and up 40 ms apart at y 100 make a short tap, not a long press; x scales the page
		// width, so 0.9 lands in the right third.
		View page = engine().BookTextView;
		long t = SystemClock.uptimeMillis();
		page.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, page.getWidth() * x, 100, 0));
		page.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, page.getWidth() * x, 100, 0));
		jobs.driver.settle();
	}

	/** Turns pages forward until the reader shows this chapter (or stops moving). */
	private void readOnTo(long chapter) throws Exception {
		// Gives up after 30 taps, so a chapter that never comes fails the caller's assertion
		// instead of looping forever.
		for (int i = 0; i < 30 && FBReader.curChapIdx != chapter; i++)
			tap(0.9f);
	}

	/** The reader menu's entry at this index (0 contents, 4 search). */
	private void menu(int index) throws Exception {
		shadowOf(jobs.driver.current).clickMenuItem(index);
		jobs.driver.settle();
	}

	/** A free whole book on the shelf as the download queue leaves it, opened from the shelf. */
	private long openWholeBook(String cid) throws Exception {
		jobs = new Jobs(true, cid);
		// The file and its database row must exist before initBookList reads the shelf.
		long id = jobs.shelved(cid);
		BookDownload.Instance().initBookList(1, jobs.driver.app);
		jobs.driver.open(new Intent(jobs.driver.app, BookShelfActivity.class));
		GridView shelf = (GridView) jobs.driver.current.findViewById(R.id.bookShelf);
		// Shelf cells follow the order of myBookList, so the book's index in that list is its
		// position in the grid.
		for (int i = 0; i < BookDownload.Instance().myBookList.size(); i++)
			if (BookDownload.Instance().myBookList.get(i).getBookId() == id)
				shelf.performItemClick(shelf.getChildAt(i), i, i);
		jobs.driver.settle();
		// Tapping the cell must have opened the reader.
		assertEquals(FBReader.class, jobs.driver.current.getClass());
		return id;
	}

	/** The reader's popup panel that is showing: its buttons. */
	private ViewGroup popup() {
		// The reader's popups are sibling views of the page inside the same parent, not windows.
		// The first one shown is returned, or null when none is.
		ViewGroup root = (ViewGroup) engine().BookTextView.getParent();
		for (int i = 0; i < root.getChildCount(); i++)
			if (root.getChildAt(i) instanceof PopupWindow && root.getChildAt(i).isShown())
				return (ViewGroup) root.getChildAt(i);
		return null;
	}

	@Test
	public void readingMovesThroughChaptersFetchingTheMissingOnesAndReopensWhereItStopped() throws Exception {
		jobs = new Jobs(true, "1101");
		jobs.detail(1101);
		jobs.tapChapter("Chapter 1 The First Lantern");
		readOnTo(2);
		// Chapter 2 is not stored until reading reaches it; it is then fetched into the book's
		// folder as chap2.cgz.
		assertTrue(new File(BookShelfActivity.BookFilePath + "1101/chap2.cgz").exists());
		assertTrue(jobs.driver.texts().toString().contains("Wen followed"));
		tap(0.1f);
		// From the start of chapter 2, a left-third tap goes back into chapter 1.
		assertEquals(1, FBReader.curChapIdx);
		readOnTo(3);
		// Reading on toward chapter 3 stops at chapter 2 with a popup window showing, so the step
		// past chapter 2 is held at that popup.
		assertEquals(2, FBReader.curChapIdx);
		assertTrue(shadowOf(jobs.driver.app).getLatestPopupWindow().isShowing());

		// The reader is closed and the book is reopened from the first shelf cell, to check that
		// it resumes in the chapter where reading stopped.
		jobs.driver.current.finish();
		jobs.driver.open(new Intent(jobs.driver.app, BookShelfActivity.class));
		GridView shelf = (GridView) jobs.driver.current.findViewById(R.id.bookShelf);
		shelf.performItemClick(shelf.getChildAt(0), 0, 0);
		jobs.driver.settle();
		assertEquals(2, FBReader.curChapIdx);
	}

	@Test
	public void contentsOfAChapterBookOpenOrFetchTheTappedChapter() throws Exception {
		jobs = new Jobs(true, "1101");
		jobs.detail(1101);
		jobs.tapChapter("Chapter 1 The First Lantern");
		menu(0);
		ListView toc = (ListView) jobs.driver.current.findViewById(R.id.lv_chap_tab);
		toc.performItemClick(toc.getChildAt(1), 1, 1);
		jobs.driver.settle();
		// The wait dialog shown while chapter 2 was fetched must be gone once it arrives.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(FBReader.class, jobs.driver.current.getClass());
		assertEquals(2, FBReader.curChapIdx);
		menu(0);
		toc = (ListView) jobs.driver.current.findViewById(R.id.lv_chap_tab);
		toc.performItemClick(toc.getChildAt(0), 0, 0);
		jobs.driver.settle();
		assertEquals(1, FBReader.curChapIdx);
	}

	@Test
	public void contentsLeftWhileTheirChapterIsFetchedCloseTheWaitDialog() throws Exception {
		jobs = new Jobs(true, "1004");
		jobs.detail(1004);
		jobs.tapChapter("Chapter 1 Seeds");
		// Chapter 1's file is deleted, so tapping it in the contents has to fetch it again.
		new File(BookShelfActivity.BookFilePath + "1004/chap1.cgz").delete();
		menu(0);
		ListView toc = (ListView) jobs.driver.current.findViewById(R.id.lv_chap_tab);
		Dialog wait;
		// Answers reach the app under the request manager's lock: held here, the chapter stays in flight.
		synchronized (HttpReqManager.getInstance()) {
			// While the lock is held the wait dialog must be up; back then leaves the contents
			// before the chapter's answer can arrive.
			toc.performItemClick(toc.getChildAt(0), 0, 0);
			wait = ShadowDialog.getLatestDialog();
			assertTrue(wait.isShowing());
			jobs.driver.back();
		}
		// Leaving the contents must have dismissed the wait dialog.
		assertFalse(wait.isShowing());
	}

	@Test
	public void contentsOfAWholeBookJumpAndItsBookmarksAreListedJumpedToAndDeleted() throws Exception {
		long id = openWholeBook("1103");
		// Bookmarks go at paragraphs 3 and 6, and the view then returns to the start, so the jumps
		// below are seen to move the page.
		engine().BookTextView.gotoPosition(3, 0, 0);
		engine().runAction("selectionBookmark");
		engine().BookTextView.gotoPosition(6, 0, 0);
		engine().runAction("selectionBookmark");
		engine().BookTextView.gotoPosition(0, 0, 0);
		menu(0);
		ListView toc = (ListView) jobs.driver.current.findViewById(R.id.lv_chap_tab);
		// Row 2 is the third chapter; the contents screen finishes itself and the page then starts
		// at that chapter's heading.
		toc.performItemClick(toc.getChildAt(2), 2, 2);
		assertTrue(jobs.driver.current.isFinishing());
		assertEquals(engine().Model.getParagraph(engine().BookTextView.getStartCursor().getParagraphIndex()), "Chapter 3 Bread");

		menu(0);
		((TabHost) jobs.driver.current.findViewById(R.id.tabhost1)).setCurrentTab(1);
		ListView marks = (ListView) jobs.driver.current.findViewById(R.id.lv_mark_tab);
		assertEquals(2, marks.getCount());
		Bookmark first = (Bookmark) marks.getItemAtPosition(0);
		marks.performItemClick(marks.getChildAt(0), 0, 0);
		assertEquals(first.getParagraphIndex(), engine().BookTextView.getStartCursor().getParagraphIndex());

		menu(0);
		((TabHost) jobs.driver.current.findViewById(R.id.tabhost1)).setCurrentTab(1);
		marks = (ListView) jobs.driver.current.findViewById(R.id.lv_mark_tab);
		// The second mark is long-pressed and tapped, deleted, and the deletion is confirmed. One
		// mark should remain, both in the list and in the database.
		marks.getOnItemLongClickListener().onItemLongClick(marks, marks.getChildAt(1), 1, 1);
		marks.performItemClick(marks.getChildAt(1), 1, 1);
		jobs.click(R.id.button_bookmarkdelete_tab);
		jobs.driver.popup(R.id.bookdel_popup_ok).performClick();
		assertEquals(1, marks.getCount());
		assertEquals(1, jobs.db.loadBookmarks(id, true).size());
	}

	@Test
	public void selectionPopupBookmarksAParagraphAndSearchPopupStepsThroughMatches() throws Exception {
		long id = openWholeBook("1103");
		View page = engine().BookTextView;
		long t = SystemClock.uptimeMillis();
		// A press held for a second near the top left is a long press and brings up the selection
		// popup. Its fourth button bookmarks the paragraph and closes the popup.
		page.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 5, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		page.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 50, 5, 0));
		popup().getChildAt(3).performClick();
		assertEquals(1, jobs.db.loadBookmarks(id, true).size());
		assertEquals(null, popup());

		menu(4);
		AlertDialog search = (AlertDialog) ShadowDialog.getLatestDialog();
		// The search dialog's only text field is found by walking its view tree.
		AppDriver.all(search.getWindow().getDecorView(), EditText.class, new ArrayList<EditText>()).get(0).setText("bread");
		search.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		jobs.driver.settle();
		int first = engine().BookTextView.getStartCursor().getParagraphIndex();
		// In the search popup, child 2 moves to a later match, child 0 returns to the first one,
		// and child 1 closes the popup.
		popup().getChildAt(2).performClick();
		jobs.driver.settle();
		assertTrue(engine().BookTextView.getStartCursor().getParagraphIndex() > first);
		popup().getChildAt(0).performClick();
		jobs.driver.settle();
		assertEquals(first, engine().BookTextView.getStartCursor().getParagraphIndex());
		popup().getChildAt(1).performClick();
		assertEquals(null, popup());
	}

	@Test
	public void wholeBookBoughtFromTheReaderReplacesItsChapters() throws Exception {
		jobs = new Jobs(true, "1001");
		jobs.detail(1001);
		jobs.tapChapter("Chapter 1 The Rock");
		// A chapter book open in the reader shows the bar that offers the whole book.
		assertEquals(View.VISIBLE, FBReader.mylayout.getVisibility());
		FBReader.mylayout.performClick();
		jobs.driver.settle();
		assertEquals(BuyWholeBookActivity.class, jobs.driver.current.getClass());
		// Cleared before each purchase, so result reads this purchase's own FeeDownResult.
		jobs.events.clear();
		jobs.click(R.id.buywhole_button);
		// With no stubbed payment result the purchase reports 8, and the buy screen stays open.
		jobs.pay(0);
		assertEquals(8, jobs.result());
		assertFalse(jobs.driver.current.isFinishing());

		// The payment is now stubbed to succeed, and the stub server records book 1001 as bought.
		AlixDemo.setResultForTest(Jobs.PAID);
		ReaderServer.markPaid(1001, 0);
		jobs.events.clear();
		jobs.click(R.id.buywhole_button);
		jobs.pay(0);
		assertEquals(0, jobs.result());
		assertEquals("购买成功", Jobs.toast());
		// The chapter folder is removed, and the app returns to the shelf. The whole book arrives
		// later through the download queue as 1001.yzl, with kind 0.
		assertFalse(new File(BookShelfActivity.BookFilePath + "1001").exists());
		assertEquals(BookShelfActivity.class, jobs.driver.current.getClass());
		jobs.until(() -> jobs.db.getBookKind(jobs.db.checkBookContent_id("1001")) == 0);
		assertTrue(new File(BookShelfActivity.BookFilePath + "1001.yzl").exists());
	}
}
