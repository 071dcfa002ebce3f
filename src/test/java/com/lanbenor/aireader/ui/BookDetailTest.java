/*
 * Checks the shop's book detail screen. Each test enters the shop as a new install choosing the
 * publish side, opens a detail screen by book id, and waits on the views the server data fills.
 * The tests cover the book's fields, its cover, first chapters, guesses and comment count. They
 * also cover the description folding, jumping to a guessed book, the platform price, and a price
 * check refused once and then retried. The try, buy and download buttons are checked by the reader
 * intent, the pay popup, or the file they leave in the books folder.
 */
package com.lanbenor.aireader.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.framework.winsland.R;
import com.lanbenor.aireader.Jobs;
import com.lanbenor.aireader.protocol.bean.Chapter;
import com.lanbenor.aireader.ui.bean.GuessItemInfo;
import com.lanbenor.stubserver.CmreadServer;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A book's detail screen (issue 9, job 6). */
@RunWith(RobolectricTestRunner.class)
public class BookDetailTest extends ShopJobs {

	@Before
	public void shop() throws Exception {
		// false picks the publish side on the first-entry tips.
		enterShop(false);
	}

	/**
	 * Reads the text of a view on the current screen by id; the cast fails if the id is not a
	 * TextView.
	 */
	private String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	@Test
	public void detailShowsTheBookItsFirstChaptersGuessesAndComments() throws Exception {
		openDetail(1105, "Lantern Cycle: The Long Night Road");
		// The guesses and the comment count come from separate requests, so the test waits for
		// both before reading any field.
		until(() -> ((AdapterView<?>) view(R.id.horizontal_listview)).getAdapter().getCount() > 0 && text(R.id.detail_comment_count).equals("12"));
		assertEquals("Lantern Cycle: The Long Night Road", text(R.id.detail_name_txtview));
		assertEquals("Sun Qiao", text(R.id.detail_author_txtview));
		assertEquals("0.05", text(R.id.detail_price_txtview));
		assertEquals("元/章", text(R.id.price_unit_txtview));
		assertEquals(4.5f, ((RatingBar) view(R.id.ratingBar1)).getRating(), 0.01f);
		// Only the server's cover file counts here; the placeholder the view starts with does not
		// pass, because shows also requires a drawable that was not created from a resource.
		assertTrue(shows((ImageView) view(R.id.detail_cover), "cover_1101.png"));
		ListView chapters = view(R.id.detail_chapterlist);
		// The detail screen lists only the book's first chapters, four here, not the full list.
		assertEquals(4, chapters.getCount());
		assertEquals("Chapter 4", ((Chapter) chapters.getItemAtPosition(3)).getName());
		assertEquals("Lanterns over Hollow Hill", ((GuessItemInfo) ((AdapterView<?>) view(R.id.horizontal_listview)).getItemAtPosition(0)).getTitle());
	}

	@Test
	public void descriptionExpandsAndFolds() throws Exception {
		openDetail(1001, "The Lighthouse Keeper's Ledger");
		// The description is the first child of the introduce layout.
		TextView description = (TextView) ((LinearLayout) view(R.id.detail_introduce_layout)).getChildAt(0);
		assertTrue(description.getText().toString().startsWith("A keeper records"));
		// It starts folded at 3 lines. The expand control raises the limit to 20, and tapping the
		// text itself folds it back to 3.
		assertEquals(3, description.getMaxLines());
		click(R.id.detail_introduce_ext);
		assertEquals(20, description.getMaxLines());
		description.performClick();
		assertEquals(3, description.getMaxLines());
	}

	@Test
	public void guessLikeBookOpensItsDetail() throws Exception {
		openDetail(1105, "Lantern Cycle: The Long Night Road");
		AdapterView<?> guesses = view(R.id.horizontal_listview);
		until(() -> guesses.getAdapter().getCount() > 0);
		// Tapping a guess reloads the same detail screen with the new book, so the wait is on the
		// name changing, not on a new activity.
		guesses.performItemClick(guesses.getChildAt(0), 0, 0);
		until(() -> text(R.id.detail_name_txtview).equals("Lanterns over Hollow Hill"));
		assertEquals("Lanterns over Hollow Hill", text(R.id.sethead_textview));
		assertEquals("0.1", text(R.id.detail_price_txtview));
	}

	@Test
	public void cmreadBookShowsThePlatformPrice() throws Exception {
		openDetail(1104, "The Quiet Blade of Qinghe");
		// The platform price arrives after the screen shows, so the test waits for the value
		// instead of reading it once.
		until(() -> text(R.id.detail_price_txtview).equals("0.15"));
	}

	@Test
	public void chapterListAfterAFailedPriceCheckChecksAgainAndOpens() throws Exception {
		// The next content-info request is refused with that code, so the price check made while
		// the detail opens fails. Going to the chapter list then has to check again before it
		// opens.
		CmreadServer.refuseNext("getContentInfo", 2011);
		openDetail(1104, "The Quiet Blade of Qinghe");
		d.settle();
		click(R.id.detail_goto_chapterlist_btn);
		assertEquals(BookshopChapterlistActivity.class, d.current.getClass());
	}

	@Test
	public void tryReadDownloadsTheFreeChapterThenReadOpensTheReader() throws Exception {
		// Taking the book off the shelf makes the button offer the free trial instead of the read
		// action.
		Jobs.offShelf("1003");
		openDetail(1003, "A Short Atlas of Winds");
		assertEquals("免费试读", text(R.id.detail_try_btn));
		click(R.id.detail_try_btn);
		until(() -> text(R.id.detail_try_btn).equals("阅读"));
		// The trial chapter is stored under the books folder as <id>/chap1.cgz, the same path the
		// reader is then started on.
		assertTrue(new File(BookShelfActivity.BookFilePath + "1003/chap1.cgz").exists());
		// The tap is made without settling, so the reader intent is still the next started
		// activity when it is checked.
		view(R.id.detail_try_btn).performClick();
		assertReaderStarted("1003/chap1.cgz");
	}

	@Test
	public void buyingAPricedBookStartsThePayment() throws Exception {
		openDetail(1001, "The Lighthouse Keeper's Ledger");
		assertEquals("购买", text(R.id.detail_buy_btn));
		click(R.id.detail_buy_btn);
		assertPaymentOffered("The Lighthouse Keeper's Ledger");
	}

	@Test
	public void freeBookDownloads() throws Exception {
		// Off the shelf, a free book's buy button offers a download. It ends with the bought label
		// visible and a <id>.yzl file in the books folder.
		Jobs.offShelf("1002");
		openDetail(1002, "Notes on River Stones");
		assertEquals("下载", text(R.id.detail_buy_btn));
		click(R.id.detail_buy_btn);
		until(() -> view(R.id.detail_hadbuy_txtview).getVisibility() == View.VISIBLE);
		until(() -> new File(BookShelfActivity.BookFilePath + "1002.yzl").exists());
	}
}
