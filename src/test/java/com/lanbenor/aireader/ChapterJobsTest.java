package com.lanbenor.aireader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.framework.winsland.R;
import com.framework.winsland.common.ObSender;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanbenor.aireader.alix.AlixDemo;
import com.lanbenor.aireader.service.PurchaseBook2SvrThread;
import com.lanbenor.aireader.ui.BookShelfActivity;
import com.lanbenor.aireader.ui.BookshopBookdetailActivity;
import com.lanbenor.aireader.ui.bean.BookItemInfo;
import com.lanbenor.aireader.ui.bean.DownChapterListFinish;
import com.lanbenor.aireader.ui.bean.FeeDownResult;
import com.lanbenor.android.fbreader.FBReader;
import com.lanbenor.stubserver.ReaderServer;

import java.io.File;
import java.io.FileReader;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Jobs 1 and 2: a chapter read or bought from the shop's detail and chapter list screens. */
@RunWith(RobolectricTestRunner.class)
public class ChapterJobsTest {
	static final String PAID = "resultStatus={9000};memo={};result={success=\"true\"&sign=\"s\"}";
	AppDriver driver;
	final List<Object> events = new CopyOnWriteArrayList<Object>();
	private final Observer recorder = new Observer() {
		public void update(Observable o, Object data) {
			events.add(data);
		}
	};

	@BeforeClass
	public static void servers() throws Exception {
		AppDriver.servers();
	}

	@Before
	public void start() throws Exception {
		driver = new AppDriver(true);
		driver.launch();
		ObSender.getInstance().addObserver(recorder);
		// The chapter-list fetch runs once per book and process; each test is a new process.
		AireaderData.getInstance().cancelDownChapterLst("1003");
		FileUtils.deleteFolderFile(BookShelfActivity.BookFilePath + "1003", true);
	}

	@After
	public void stop() {
		ObSender.getInstance().deleteObserver(recorder);
		AlixDemo.setResultForTest(null);
	}

	/** A book as the shop's lists hand it to the detail screen (the catalogue's fields). */
	static BookItemInfo listed(long bookId) throws Exception {
		for (JsonElement e : JsonParser.parseReader(new FileReader("stubs/data/catalogue.json")).getAsJsonObject()
				.getAsJsonArray("books")) {
			JsonObject b = e.getAsJsonObject();
			if (b.get("bookId").getAsLong() == bookId)
				return new BookItemInfo(bookId, b.get("charge_mode").getAsInt(), b.get("cp").getAsLong(),
						b.get("cooperation_model").getAsLong(), b.get("guid").getAsString(), 0, b.get("state").getAsInt(),
						b.get("image_pkg").getAsLong(), 0, b.get("title").getAsString(), b.get("comment_rating").getAsString(),
						b.get("price").getAsLong(), b.get("length").getAsLong(), b.get("author").getAsString(), "", null,
						b.get("charge_channel").getAsInt(), b.get("is_serial").getAsBoolean());
		}
		return null;
	}

	static Activity detail(AppDriver driver, long bookId) throws Exception {
		return driver.open(new Intent(driver.app, BookshopBookdetailActivity.class).putExtra("bookInfo", listed(bookId)));
	}

	/** From the detail screen to the chapter list, then a tap on the row with this text. */
	static void tapChapter(AppDriver driver, String title) throws Exception {
		driver.current.findViewById(R.id.detail_goto_chapterlist_btn).performClick();
		driver.settle();
		ListView list = (ListView) driver.current.findViewById(R.id.chapterlist_listView);
		int row = 0;
		while (!title.equals(((TextView) list.getChildAt(row).findViewById(R.id.chapter_name)).getText().toString()))
			row++;
		list.performItemClick(list.getChildAt(row), row, row);
		driver.settle();
	}

	/** Ticks the pay popup's choice (0 Alipay, 1 phone bill; the single check box otherwise) and confirms. */
	static void pay(AppDriver driver, int choice) throws Exception {
		View popup = shadowOf(driver.app).getLatestPopupWindow().getContentView();
		int[] ids = { R.id.pay_path_radio_check, R.id.pay_path_radio_alipay, R.id.pay_path_radio_cmread };
		for (int i = 0; i < ids.length; i++)
			if (popup.findViewById(ids[i]).isShown() && (i == 0 || i == choice + 1))
				((CompoundButton) popup.findViewById(ids[i])).setChecked(true);
		popup.findViewById(R.id.pay_path_button_ok).performClick();
		driver.settle();
	}

	FeeDownResult result() {
		for (Object e : events)
			if (e instanceof FeeDownResult)
				return (FeeDownResult) e;
		return null;
	}

	static String toast() {
		return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.buy_sucess_str)).getText().toString();
	}

	@Test
	public void freeChapterJoinsTheShelfWithItsListAndOpensInTheReader() throws Exception {
		detail(driver, 1003);
		driver.current.findViewById(R.id.detail_try_btn).performClick();
		driver.settle();
		assertTrue(new File(BookShelfActivity.BookFilePath + "1003/chap1.cgz").exists());
		long bookId = AireaderData.getInstance().getMyDatabase().checkBookContent_id("1003");
		assertEquals(1, AireaderData.getInstance().getMyDatabase().getBookKind(bookId));
		boolean listed = false;
		for (Object e : events)
			listed |= e instanceof DownChapterListFinish && ((DownChapterListFinish) e).getResult() == 0;
		assertTrue("chapter list fetched", listed);
		assertEquals(3, BookShelfActivity.getCurChapterList("1003", 3, false).size());

		tapChapter(driver, "Chapter 1 Why Air Moves");
		assertEquals(FBReader.class, driver.current.getClass());
		assertTrue(driver.texts().toString().contains("Why Air Moves"));
	}

	@Test
	public void paidChapterUnpaidIsCancelledAndLeavesTheShelfEmpty() throws Exception {
		detail(driver, 1102);
		driver.current.findViewById(R.id.detail_buy_btn).performClick();
		PopupWindow popup = shadowOf(driver.app).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		assertEquals("支付宝", ((TextView) popup.getContentView().findViewById(R.id.pay_path_radio_check)).getText().toString());
		pay(driver, 0);
		assertFalse(popup.isShowing());
		assertEquals(8, result().getResult());
		assertEquals(-1, AireaderData.getInstance().getMyDatabase().checkBookContent_id("1102"));
	}

	@Test
	public void paidChapterWhoseNoticeTheServerRefusesIsKeptAndReplayed() throws Exception {
		AlixDemo.setResultForTest(PAID);
		detail(driver, 1104);
		tapChapter(driver, "Chapter 2 The Bandits");
		pay(driver, 0);
		assertEquals(11, result().getResult());
		assertEquals("购买失败", toast());
		assertEquals(1, AireaderData.getInstance().getPurchaseBookRecordList().getPurchaseBookRecordList().size());

		ReaderServer.markPaid(1104, 110402);
		new PurchaseBook2SvrThread().join();
		assertEquals(0, AireaderData.getInstance().getPurchaseBookRecordList().getPurchaseBookRecordList().size());
	}

	@Test
	public void paidChapterWithPaymentIsBoughtAndRead() throws Exception {
		AlixDemo.setResultForTest(PAID);
		ReaderServer.markPaid(1101, 110103);
		detail(driver, 1101);
		tapChapter(driver, "Chapter 3 The Door");
		pay(driver, 0);
		assertEquals(0, result().getResult());
		assertEquals(FBReader.class, driver.current.getClass());
		assertTrue(driver.texts().toString().contains("keyhole"));
	}
}
