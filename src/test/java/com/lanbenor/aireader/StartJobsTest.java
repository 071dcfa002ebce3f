/*
 * Drives the app's start through AppDriver against the servers started once per class, and checks
 * where it lands: the first-entry tips or the shelf, with or without a network, and after a failed
 * or late sign-in. The failure and delay cases use ReaderServer.failNext and ReaderServer.hold.
 * They build LoadingActivity directly, so real time passes while the sign-in runs on its own
 * thread. One test seeds the books database, then waits for the background backup to send
 * positions and queued deletes, and reads them back with GetBackupBookmark. The settings singleton
 * outlives a test, so each test sets first_enter itself before launching.
 */
package com.lanbenor.aireader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.framework.winsland.R;
import com.framework.winsland.common.protocol.BaseProtocol;
import com.framework.winsland.common.protocol.OnProtocolResponseListener;
import com.lanbenor.aireader.protocol.GetBackupBookmark;
import com.lanbenor.aireader.protocol.bean.BookmarkList;
import com.lanbenor.aireader.service.CommonObserverService;
import com.lanbenor.aireader.ui.BookShelfActivity;
import com.lanbenor.aireader.ui.BookshopMainActivity;
import com.lanbenor.aireader.ui.FirstEnterTipsActivity;
import com.lanbenor.aireader.ui.LoadingActivity;
import com.lanbenor.fbreader.library.BooksDatabase;
import com.lanbenor.fbreader.library.Library;
import com.lanbenor.stubserver.ReaderServer;
import com.lanbenor.stubserver.StubServers;

import java.time.Duration;
import java.util.Date;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The start (splash, sign-in, the screen reached, the background parts) and the first-entry tips (issue 8, jobs 1-2). */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {

	@BeforeClass
	public static void servers() throws Exception {
		AppDriver.servers();
	}

	@Test
	public void firstEntryOpensTheTipsAndStartsTheObserverService() throws Exception {
		AppDriver d = new AppDriver(true);
		// first_enter chooses the screen after the splash: true leads to the tips and false to the
		// shelf.
		AireaderPrefs.getInstance().setBoolean("first_enter", true);
		assertTrue(d.launch() instanceof FirstEnterTipsActivity);
		// The driver records started services by class name, so a non-null entry means the start
		// also launched the observer service.
		assertNotNull(d.services.get(CommonObserverService.class.getName()));
	}

	@Test
	public void laterEntryOpensTheShelf() throws Exception {
		AppDriver d = new AppDriver(true);
		AireaderPrefs.getInstance().setBoolean("first_enter", false);
		assertTrue(d.launch() instanceof BookShelfActivity);
	}

	@Test
	public void withoutNetworkTheShelfOpens() throws Exception {
		assertTrue(new AppDriver(false).launch() instanceof BookShelfActivity);
	}

	@Test
	public void signInRetriesOnceThenGivesUpForTheShelf() throws Exception {
		// The server's registration count is shared by every test in the run, so this test
		// compares against a baseline instead of an absolute number.
		int registered = StubServers.reader.registrations();
		// One failed token request: the sign-in retries once, that retry succeeds, and the count
		// grows by exactly one.
		ReaderServer.failNext("/oauth2/token");
		AppDriver d = new AppDriver(true);
		AireaderPrefs.getInstance().setBoolean("first_enter", true);
		// The activity is built directly instead of through launch, so real time can pass while
		// the sign-in thread talks to the server.
		Robolectric.buildActivity(LoadingActivity.class).setup();
		// the sign-in (with its retry) ends within the splash's 3 s, as on a device
		for (int i = 0; i < 100 && StubServers.reader.registrations() == registered; i++)
			Thread.sleep(50);
		// This runs after the count moves, or after 100 polls of 50 ms (about 5 s) if it never
		// does, and gives the sign-in time to finish its answer.
		Thread.sleep(500);
		assertTrue(d.settle() instanceof FirstEnterTipsActivity);
		assertEquals(registered + 1, StubServers.reader.registrations());
		// Two failures use up the first try and the one retry, so sign-in gives up and the start
		// falls back to the shelf even though first_enter is still true.
		ReaderServer.failNext("/oauth2/token");
		ReaderServer.failNext("/oauth2/token");
		assertTrue(new AppDriver(true).launch() instanceof BookShelfActivity);
	}

	@Test
	public void signInAnsweringAfterTheSplashOpensTheShelfOnce() throws Exception {
		AppDriver d = new AppDriver(true);
		AireaderPrefs.getInstance().setBoolean("first_enter", false);
		// a slow network: the splash's 3 s pass before the sign-in answers
		ReaderServer.hold("/");
		try {
			Robolectric.buildActivity(LoadingActivity.class).setup();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		} finally {
			ReaderServer.hold(null);
		}
		// The splash's own timer must already have started the shelf once.
		assertEquals(BookShelfActivity.class.getName(), d.next());
		// This waits up to 5 s for a second start caused by the late sign-in answer. If none
		// comes, the wait simply times out and the next line finds nothing queued.
		AppDriver.idleUntil(() -> shadowOf(d.app).peekNextStartedActivity() != null, 5000);
		assertNull(shadowOf(d.app).getNextStartedActivity());
	}

	@Test
	public void backupThreadSendsChangedPositionsAndQueuedDeletes() throws Exception {
		new AppDriver(true).launch();
		BooksDatabase db = AireaderData.getInstance().getMyDatabase();
		// Zero marks the upload time as unset, so the loop below can tell when the backup thread
		// has run.
		AireaderPrefs.getInstance().setLong("up_time", 0);
		// Any earlier copy of book 1002 left by another test is removed, so the book is inserted
		// fresh and its position is the one read back.
		db.deleteBooks(db.checkBookContent_id("1002"));
		long kept = db.insertYzlBookInfo("Notes on River Stones", "1002", 0, 0, "", 0, "", 0, "Ivo Brandt", "");
		db.storeYzlPosition(kept, 3, 1, 0, 0, 0);
		// Two bookmarks in two chapters.
		Library.Instance().addYzlBookMarks(kept, "a", new Date(), 0, 4, 0, 0, 100201, 1);
		// The assertions below show the order the server returns: the reading position comes
		// first, then the bookmarks in chapter order. Each bookmark's string leads with the last
		// argument (1, 2), then the 4 or 5 passed, then two zeros.
		Library.Instance().addYzlBookMarks(kept, "b", new Date(), 0, 5, 0, 0, 100202, 2);
		long gone = db.insertYzlBookInfo("A Short Atlas of Winds", "1003", 0, 0, "", 0, "", 0, "Ivo Brandt", "");
		// Queuing the delete before removing the row is what the thread must send. The loop waits
		// for the id to leave the queue, which shows the delete was sent and cleared.
		db.insertDelBook(gone, "1003", "", 0);
		db.deleteBooks(gone);
		// The loop polls every 200 ms for up to 30 s. It ends once up_time is set and the deleted
		// id has left the queue. The asserts after it report which part did not happen.
		for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end
				&& (AireaderPrefs.getInstance().getLong("up_time") == 0 || db.loadDelBookIds().contains(gone));)
			Thread.sleep(200);
		assertTrue(AireaderPrefs.getInstance().getLong("up_time") > 0);
		assertFalse(db.loadDelBookIds().contains(gone));
		final BookmarkList[] marks = new BookmarkList[1];
		// The listener only stores the result. The protocol answers asynchronously, so the test
		// idles the app for up to 4 s until the array slot is filled.
		new GetBackupBookmark(10350, "1002", -1, 0, 10, new OnProtocolResponseListener() {
			public void onProtocolResponse(BaseProtocol p, int result, int errCode) {
				marks[0] = (BookmarkList) p.getResultData();
			}
		});
		AppDriver.idleUntil(() -> marks[0] != null, 4000);
		assertEquals("0|3|1|0", marks[0].getItems().get(0).getPostion());
		assertEquals(100201, marks[0].getItems().get(1).getItemId());
		assertEquals("1|4|0|0", marks[0].getItems().get(1).getPostion());
		assertEquals(100202, marks[0].getItems().get(2).getItemId());
		assertEquals("2|5|0|0", marks[0].getItems().get(2).getPostion());
	}

	@Test
	public void tipsConfirmSavesTheChoiceAndOpensTheShop() throws Exception {
		AppDriver d = new AppDriver(true);
		AireaderPrefs.getInstance().setBoolean("first_enter", true);
		FirstEnterTipsActivity tips = (FirstEnterTipsActivity) d.launch();
		// native_image is the original choice, which is why the saved favourite below is
		// "original".
		tips.findViewById(R.id.native_image).performClick();
		tips.findViewById(R.id.FirstEnterReg_Button_Ok).performClick();
		assertEquals("original", AireaderPrefs.getInstance().getString("cur_favorite"));
		// Confirming also clears first_enter, so the next start skips the tips.
		assertTrue(!AireaderPrefs.getInstance().getBoolean("first_enter"));
		Intent next = shadowOf(d.app).getNextStartedActivity();
		assertEquals(BookshopMainActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void tipsCancelSavesNothing() throws Exception {
		AppDriver d = new AppDriver(true);
		AireaderPrefs.getInstance().setBoolean("first_enter", true);
		// The favourite is cleared first, so a null after cancelling proves the cancel stored
		// nothing, rather than showing a value left by an earlier test.
		AireaderPrefs.getInstance().setString("cur_favorite", null);
		FirstEnterTipsActivity tips = (FirstEnterTipsActivity) d.launch();
		tips.findViewById(R.id.publication_image).performClick();
		tips.findViewById(R.id.FirstEnterReg_Button_Cancel).performClick();
		assertTrue(tips.isFinishing());
		assertNull(AireaderPrefs.getInstance().getString("cur_favorite"));
		assertTrue(AireaderPrefs.getInstance().getBoolean("first_enter"));
	}
}
