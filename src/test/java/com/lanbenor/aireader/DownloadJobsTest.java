/*
 * Exercises the whole-book download queue against ReaderServer. Free books are downloaded and
 * opened from the shelf. The Wi-Fi-only setting holds a book at kind 3 with no file until its
 * dialog or Wi-Fi's return lets it go. A resumed download must extend a partial .yzl.dwl file to
 * exactly the server's bytes, across a network drop too. A download that fails must not block the
 * one queued behind it. reset puts the static switches back after each test so none leaks into the
 * next.
 */
package com.lanbenor.aireader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.framework.winsland.R;
import com.lanbenor.aireader.ui.BookShelfActivity;
import com.lanbenor.aireader.ui.bean.WifiLimit;
import com.lanbenor.aireader.ui.widget.BuyPopWindow;
import com.lanbenor.android.fbreader.FBReader;
import com.lanbenor.stubserver.ReaderServer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Jobs 3 and 10: the whole-book download queue, the Wi-Fi-only setting and network changes. */
@RunWith(RobolectricTestRunner.class)
public class DownloadJobsTest extends Jobs.Case {
	/**
	 * Prefs, the shared dialog field and ReaderServer's switches are static and outlive a test, so
	 * each is put back here.
	 */
	@After
	public void reset() {
		AireaderPrefs.getInstance().setBoolean("key_wifi", false);
		BuyPopWindow.wifiLimitAlert = null;
		ReaderServer.hold(null);
		ReaderServer.wholeFiles = false;
	}

	private BooleanSupplier downloaded(final String cid) {
		// Kind 0 marks a completed download; the book is found through its row id.
		return () -> jobs.db.getBookKind(jobs.db.checkBookContent_id(cid)) == 0;
	}

	/** Wi-Fi-only downloads on, then the device leaves Wi-Fi for the mobile network; a free book is ordered. */
	private void heldOffWifi(String cid) throws Exception {
		jobs = new Jobs(true, cid);
		// key_wifi is set after Jobs is built and the device moves to mobile before the order, so
		// the order meets the limit.
		AireaderPrefs.getInstance().setBoolean("key_wifi", true);
		wifi(false);
		jobs.detail(Long.parseLong(cid));
		jobs.click(R.id.detail_buy_btn);
		assertTrue(jobs.event(WifiLimit.class) != null);
		// Kind 3 and no .yzl file: the book waits in the queue with nothing written.
		assertEquals(3, jobs.db.getBookKind(jobs.db.checkBookContent_id(cid)));
		assertFalse(new File(BookShelfActivity.BookFilePath + cid + ".yzl").exists());
	}

	/**
	 * Both the Wi-Fi switch and the active network change together; off leaves a connected mobile
	 * network, not none.
	 */
	private void wifi(boolean on) {
		((WifiManager) jobs.driver.app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(on);
		shadowOf((ConnectivityManager) jobs.driver.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, on ? ConnectivityManager.TYPE_WIFI
						: ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
	}

	/** What an interrupted run left: the first bytes of the book beside it. Gives the whole book. */
	private byte[] partlyOnDisk(String cid) throws Exception {
		// The whole book is fetched from the stub server first, as the bytes every resume is
		// compared with.
		byte[] whole = new URL(Jobs.bookUrl(cid)).openStream().readAllBytes();
		FileOutputStream part = new FileOutputStream(BookShelfActivity.BookFilePath + cid + ".yzl.dwl");
		// Exactly the first 100 bytes go into the .dwl file; a correct resume appends from byte
		// 100 and ends equal to whole.
		part.write(whole, 0, 100);
		// Closed before the app runs, so all 100 bytes are on disk.
		part.close();
		return whole;
	}

	/** The shelf's cover of this book. */
	private View cover(String cid) {
		GridView shelf = (GridView) jobs.driver.current.findViewById(R.id.bookShelf);
		// Relies on grid child i being the book at list index i.
		for (int i = 0; i < BookDownload.Instance().myBookList.size(); i++)
			if (BookDownload.Instance().myBookList.get(i).getContentId().equals(cid))
				return shelf.getChildAt(i);
		// null when the book is not on the list.
		return null;
	}

	@Test
	public void freeWholeBookIsDownloadedAndReadFromTheShelf() throws Exception {
		jobs = new Jobs(true, "1103");
		jobs.detail(1103);
		jobs.click(R.id.detail_buy_btn);
		jobs.until(downloaded("1103"));
		assertTrue(new File(BookShelfActivity.BookFilePath + "1103.yzl").exists());

		jobs.driver.open(new Intent(jobs.driver.app, BookShelfActivity.class));
		View cover = cover("1103");
		GridView shelf = (GridView) jobs.driver.current.findViewById(R.id.bookShelf);
		// Position from the grid's child index, id 0; settle then follows the reader screen the
		// click starts.
		shelf.performItemClick(cover, shelf.indexOfChild(cover), 0);
		jobs.driver.settle();
		assertEquals(FBReader.class, jobs.driver.current.getClass());
		assertTrue(jobs.driver.texts().toString().contains("Dear Mother"));
	}

	@Test
	public void wifiOnlyHoldsTheQueueUntilItsDialogLetsAnInterruptedDownloadResume() throws Exception {
		heldOffWifi("1002");
		byte[] whole = partlyOnDisk("1002");

		jobs.driver.open(new Intent(jobs.driver.app, BookShelfActivity.class));
		// The held book's cover shows the waiting text in its author field, with its progress bar
		// visible.
		assertEquals("等待下载", ((TextView) cover("1002").findViewById(R.id.textview_bookauthor)).getText().toString());
		assertEquals(View.VISIBLE, cover("1002").findViewById(R.id.book_down_progress).getVisibility());
		AlertDialog dialog = (AlertDialog) BuyPopWindow.wifiLimitAlert;
		// The positive button turns Wi-Fi-only off and lets the download resume from its 100
		// bytes.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		jobs.until(downloaded("1002"));
		assertFalse(AireaderPrefs.getInstance().getBoolean("key_wifi"));
		assertArrayEquals(whole, Files.readAllBytes(new File(BookShelfActivity.BookFilePath + "1002.yzl").toPath()));
	}

	@Test
	public void wifiOnlyDialogClosedWithBackComesAgainOnTheNextShelf() throws Exception {
		heldOffWifi("1002");
		jobs.driver.open(new Intent(jobs.driver.app, BookShelfActivity.class));
		Dialog first = BuyPopWindow.wifiLimitAlert;
		// Back dismisses it; the next shelf must build and show a new dialog, so the field no
		// longer holds first.
		first.onBackPressed();
		jobs.driver.open(new Intent(jobs.driver.app, BookShelfActivity.class));
		assertTrue(BuyPopWindow.wifiLimitAlert != first && BuyPopWindow.wifiLimitAlert.isShowing());
	}

	@Test
	public void downloadStoppedByTheNetworkDropResumesFromItsBytesWhenWifiReturns() throws Exception {
		jobs = new Jobs(true, "1106");
		// A book downloading: its first bytes are on disk and the server has not answered yet.
		byte[] whole = partlyOnDisk("1106");
		// Answers under /download/ are held back, so the download is still in flight when the
		// network drops.
		ReaderServer.hold("/download/");
		jobs.detail(1106);
		jobs.click(R.id.detail_buy_btn);
		assertTrue(BookDownload.Instance().IsDownloading());

		// No active network plus the connectivity broadcast makes the drop; status 2 is the
		// stopped state waited for.
		shadowOf((ConnectivityManager) jobs.driver.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		jobs.driver.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		jobs.until(() -> BookDownload.Instance().getDownStatus() == 2);
		// The late answer reaches the stopped download, which drops it.
		ReaderServer.hold(null);
		// One second for the released answer to arrive and be dropped before Wi-Fi returns.
		Thread.sleep(1000);
		wifi(true);
		jobs.driver.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		jobs.until(downloaded("1106"));
		assertArrayEquals(whole, Files.readAllBytes(new File(BookShelfActivity.BookFilePath + "1106.yzl").toPath()));
	}

	@Test
	public void resumedDownloadTheServerSendsWholeIsNotAppendedToItsBytes() throws Exception {
		jobs = new Jobs(true, "1110");
		byte[] whole = partlyOnDisk("1110");
		// The server answers the resume with the whole file; the result must still equal whole,
		// with the first 100 bytes not written twice.
		ReaderServer.wholeFiles = true;
		jobs.detail(1110);
		jobs.click(R.id.detail_buy_btn);
		jobs.until(downloaded("1110"));
		assertArrayEquals(whole, Files.readAllBytes(new File(BookShelfActivity.BookFilePath + "1110.yzl").toPath()));
	}

	@Test
	public void downloadTheServerFailsLetsTheBookQueuedBehindItDownload() throws Exception {
		jobs = new Jobs(true, "1108", "1109");
		// Both orders go in while answers are held, so 1109 queues behind 1108.
		ReaderServer.hold("/download/");
		jobs.detail(1108);
		jobs.click(R.id.detail_buy_btn);
		jobs.detail(1109);
		jobs.click(R.id.detail_buy_btn);
		// The first book's answer fails, and so do the downloader's three retries.
		for (int i = 0; i < 4; i++)
			ReaderServer.failNext("/users/me/ireader/1108/download/0");
		// The four failures are queued before the hold is lifted, so the held answer takes the
		// first.
		ReaderServer.hold(null);
		jobs.until(downloaded("1109"));
		assertTrue(new File(BookShelfActivity.BookFilePath + "1109.yzl").exists());
		// 1108 stays queued at kind 3 while 1109 completes.
		assertEquals(3, jobs.db.getBookKind(jobs.db.checkBookContent_id("1108")));
		Jobs.offShelf("1108"); // still queued: no later test's shelf resumes it
	}

	@Test
	public void connectivityChangeToWifiResumesTheHeldQueue() throws Exception {
		heldOffWifi("1103");
		wifi(true);
		// The broadcast follows the switch, so the app sees Wi-Fi as it reacts.
		jobs.driver.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		jobs.until(downloaded("1103"));
		assertTrue(new File(BookShelfActivity.BookFilePath + "1103.yzl").exists());
	}
}
