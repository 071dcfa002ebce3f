/*
 * Covers the shop's chapter jobs. A free trial chapter must be saved, decrypt to its XHTML, join
 * the shelf with its list and open in the reader. Paid chapters and books go through the pay
 * popup; AlixDemo's test result and ReaderServer's paid marks decide each outcome. The job result
 * codes are compared with fixed values. One test drives AireaderData's keyed purchase jobs
 * directly.
 */
package com.lanbenor.aireader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.PopupWindow;
import android.widget.TextView;

import com.framework.winsland.R;
import com.lanbenor.aireader.alix.AlixDemo;
import com.lanbenor.aireader.service.PurchaseBook2SvrThread;
import com.lanbenor.aireader.ui.BookShelfActivity;
import com.lanbenor.aireader.ui.FeeAndDownloadBook;
import com.lanbenor.aireader.ui.bean.DownChapterListFinish;
import com.lanbenor.aireader.ui.bean.FeeDownResult;
import com.lanbenor.android.fbreader.FBReader;
import com.lanbenor.mebsplit.MebSplit;
import com.lanbenor.stubserver.ReaderServer;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 1 and 2: a chapter read or bought from the shop's detail and chapter list screens. */
@RunWith(RobolectricTestRunner.class)
public class ChapterJobsTest extends Jobs.Case {

	@Test
	public void freeChapterJoinsTheShelfWithItsListAndOpensInTheReader() throws Exception {
		jobs = new Jobs(true, "1003");
		jobs.detail(1003);
		jobs.click(R.id.detail_try_btn);
		// The chapter is saved under the book's own folder as chap1.cgz.
		assertTrue(new File(BookShelfActivity.BookFilePath + "1003/chap1.cgz").exists());
		assertTrue(MebSplit.yzl_DecryptXhtml(BookShelfActivity.BookFilePath + "1003/chap1.cgz", "CRYPTO_KEY_PLACEHOLDER".getBytes())
				.contains("<h1>Chapter 1 Why Air Moves</h1>"));
		// A book with only its trial chapter has kind 1, where a whole download has 0.
		assertEquals(1, jobs.db.getBookKind(jobs.db.checkBookContent_id("1003")));
		assertEquals(0, jobs.event(DownChapterListFinish.class).getResult());
		// The chapter list fetched for 1003 holds three chapters.
		assertEquals(3, BookShelfActivity.getCurChapterList("1003", 3, false).size());

		jobs.tapChapter("Chapter 1 Why Air Moves");
		assertEquals(FBReader.class, jobs.driver.current.getClass());
		assertTrue(jobs.driver.texts().toString().contains("Why Air Moves"));
	}

	/** The purchase job of a paid chapter of book 123, its pay dialog left out. */
	private FeeAndDownloadBook chapterJob(long itemId, long chapterIdx) {
		// Only chapterIdx and itemId differ between jobs; book 123 and the rest are fixed, so the
		// stored key rests on those two.
		FeeAndDownloadBook job = new FeeAndDownloadBook(jobs.driver.app, null, "b", 123, "", 10, 2, 0, 2, 0, 0,
				chapterIdx, itemId, "", 0, 10, "a", null, false, 1, false);
		job.disableShowDialog();
		return job;
	}

	@Test
	public void purchaseJobsOfChaptersWhoseIdsShareDigitsAreToldApart() throws Exception {
		jobs = new Jobs(true);
		// Item ids 45 and 4 share the digit 4: looking up 4 must give item4, and after 4 is
		// cleared, 45 must still give item45.
		FeeAndDownloadBook item45 = chapterJob(45, 2), item4 = chapterJob(4, 1);
		AireaderData.getInstance().setFeeAndDown("chapters", item45);
		AireaderData.getInstance().setFeeAndDown("chapters", item4);
		assertSame(item4, AireaderData.getInstance().getFeeAndDown("chapters", 123, 4));
		AireaderData.getInstance().clearFeeAndDown("chapters", 123, 4);
		assertSame(item45, AireaderData.getInstance().getFeeAndDown("chapters", 123, 45));
		// Clears every chapter job, so no later test finds these two.
		AireaderData.getInstance().clearFeeAndDown("chapters");
	}

	@Test
	public void freeChapterThatCannotBeSavedFailsItsDownload() throws Exception {
		jobs = new Jobs(true, "1003", "1004");
		for (long id : new long[] { 1003, 1004 }) {
			// A file where the book's folder goes: the chapter file cannot be created.
			new File(BookShelfActivity.BookFilePath + id).createNewFile();
			// Cleared per book so the wait below sees this book's result, not the one before.
			jobs.events.clear();
			jobs.detail(id);
			jobs.click(R.id.detail_try_btn);
			jobs.until(() -> jobs.event(FeeDownResult.class) != null);
			// Both books, whatever their source, must end with result 3.
			assertEquals(3, jobs.result());
		}
		Jobs.offShelf("1003", "1004");
	}

	@Test
	public void paidBookUnpaidIsCancelledAndLeavesTheShelfEmpty() throws Exception {
		jobs = new Jobs(true, "1102");
		jobs.detail(1102);
		jobs.click(R.id.detail_buy_btn);
		// The first pay path's label is checked in the popup the buy button opens.
		PopupWindow popup = shadowOf(jobs.driver.app).getLatestPopupWindow();
		assertEquals("支付宝", ((TextView) popup.getContentView().findViewById(R.id.pay_path_radio_check)).getText().toString());
		// No AlixDemo result is set here, so the payment does not go through: the popup closes,
		// result 8, and no shelf row is left.
		jobs.pay(0);
		assertFalse(popup.isShowing());
		assertEquals(8, jobs.result());
		assertEquals(-1, jobs.db.checkBookContent_id("1102"));
	}

	@Test
	public void paidChapterWhoseNoticeTheServerRefusesIsKeptAndReplayed() throws Exception {
		jobs = new Jobs(true, "1104");
		// The payment succeeds, but the server has no paid mark for 110402 yet, so the notice is
		// refused: result 11, the failure toast, and one record kept.
		AlixDemo.setResultForTest(Jobs.PAID);
		jobs.detail(1104);
		jobs.tapChapter("Chapter 2 The Bandits");
		jobs.pay(0);
		assertEquals(11, jobs.result());
		assertEquals("购买失败", Jobs.toast());
		assertEquals(1, AireaderData.getInstance().getPurchaseBookRecordList().getPurchaseBookRecordList().size());

		// With the mark set, the replay thread is joined, so the record list is checked after it
		// ends.
		ReaderServer.markPaid(1104, 110402);
		new PurchaseBook2SvrThread().join();
		assertEquals(0, AireaderData.getInstance().getPurchaseBookRecordList().getPurchaseBookRecordList().size());
	}

	@Test
	public void paidChapterWithPaymentIsBoughtAndRead() throws Exception {
		jobs = new Jobs(true, "1101");
		AlixDemo.setResultForTest(Jobs.PAID);
		// Marked paid before the tap, so the notice is accepted and the reader opens chapter 3.
		ReaderServer.markPaid(1101, 110103);
		jobs.detail(1101);
		jobs.tapChapter("Chapter 3 The Door");
		jobs.pay(0);
		assertEquals(0, jobs.result());
		assertEquals(FBReader.class, jobs.driver.current.getClass());
		assertTrue(jobs.driver.texts().toString().contains("keyhole"));
	}
}
