/*
 * Drives the cmread paths. The sign-in chain runs at launch and reports on the bus as a
 * CommonMessage with appid 1800: result 0 on success, 1 when a step is refused. The tests also
 * cover a free chapter shown in the reader, and a phone-bill order that fails with 9 until
 * CmreadServer marks it paid. A paid whole book must end as a decryptable .yzl1 file.
 */
package com.lanbenor.aireader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.framework.winsland.R;
import com.lanbenor.aireader.ui.BookShelfActivity;
import com.lanbenor.aireader.ui.bean.CommonMessage;
import com.lanbenor.aireader.ui.bean.MebTransOk;
import com.lanbenor.android.fbreader.FBReader;
import com.lanbenor.mebsplit.MebSplit;
import com.lanbenor.stubserver.CmreadServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 4: cmread books (sign-in, prices, free chapters in pages, phone-bill orders, whole .meb books). */
@RunWith(RobolectricTestRunner.class)
public class CmreadJobsTest extends Jobs.Case {

	/** The cmread sign-in's message on the bus (appid 1800), or null before it comes. */
	private CommonMessage signIn() {
		// Events are scanned in arrival order, so the first sign-in message wins; the tests clear
		// events before each relaunch so an old one is not found.
		for (Object e : jobs.events)
			if (e instanceof CommonMessage && ((CommonMessage) e).getAppid() == 1800)
				return (CommonMessage) e;
		return null;
	}

	@Test
	public void signInChainRunsOnStartAndRenewsAnExpiredSession() throws Exception {
		// The SIM and first_enter are set before Jobs is built, since the sign-in chain runs when
		// the app starts.
		Jobs.cmccSim();
		AireaderPrefs.getInstance().setBoolean("first_enter", false);
		jobs = new Jobs(true);
		jobs.until(() -> signIn() != null);
		assertEquals(0, signIn().getResult());
		// A successful chain leaves a non-empty registration code in the prefs.
		assertTrue(AireaderPrefs.getInstance().getString("cmread_regcode").length() > 0);

		// With the user's session expired, the relaunch must renew it and still report 0.
		CmreadServer.expire(CmreadData.getInstance().get_userid());
		jobs.events.clear();
		jobs.driver.launch();
		jobs.until(() -> signIn() != null);
		assertEquals(0, signIn().getResult());
	}

	@Test
	public void signInStepsTheServerRefusesEndTheChainWithAFailure() throws Exception {
		Jobs.cmccSim();
		AireaderPrefs.getInstance().setBoolean("first_enter", false);
		// Set before Jobs is built, so the first start's chain meets the refusal.
		CmreadServer.refuseNext("authenticate4", 2011);
		jobs = new Jobs(true);
		jobs.until(() -> signIn() != null);
		assertEquals(1, signIn().getResult());

		// Started again: the DRM registration, then (the session expired) the token refresh refused.
		assertEquals(1, signInAgainRefused("drmreg"));
		// Expired between the two relaunches, so the second start goes through the token refresh.
		CmreadServer.expire(CmreadData.getInstance().get_userid());
		assertEquals(1, signInAgainRefused("getToken"));
	}

	/** The app started again with this sign-in step refused: the sign-in's result. */
	private int signInAgainRefused(String step) throws Exception {
		CmreadServer.refuseNext(step, 2011);
		jobs.events.clear();
		jobs.driver.launch();
		jobs.until(() -> signIn() != null);
		return signIn().getResult();
	}

	@Test
	public void freeChapterComesInPagesThatAreJoinedSavedAndRead() throws Exception {
		jobs = new Jobs(true, "1004");
		jobs.detail(1004);
		assertTrue(jobs.driver.texts().contains("2.5"));
		jobs.tapChapter("Chapter 1 Seeds");
		assertEquals(FBReader.class, jobs.driver.current.getClass());
		String text = jobs.driver.texts().toString();
		// Text from across the chapter must show in the reader once its pages are joined.
		assertTrue(text.contains("Odile repaired") && text.contains("Customers learned"));
	}

	@Test
	public void phoneBillOrderIsRefusedUntilPaidThenTheChapterIsRead() throws Exception {
		Jobs.cmccSim();
		jobs = new Jobs(true, "1104");
		jobs.detail(1104);
		jobs.tapChapter("Chapter 2 The Bandits");
		// The pay popup's mode group is shown; pay(1) picks the second mode, the phone bill, which
		// is refused with 9 before the mark.
		assertTrue(jobs.driver.popup(R.id.pay_mode_select_radioGroup).isShown());
		jobs.pay(1);
		assertEquals(9, jobs.result());

		CmreadServer.markPaid("cm5002c2");
		jobs.events.clear();
		// The second try taps the row on the list already open, with events cleared so result()
		// reads this order's result.
		jobs.tapRow("Chapter 2 The Bandits");
		jobs.pay(1);
		assertEquals(0, jobs.result());
		assertEquals("购买成功", Jobs.toast());
		assertEquals(FBReader.class, jobs.driver.current.getClass());
		assertTrue(jobs.driver.texts().toString().contains("three men"));
	}

	@Test
	public void paidWholeBookComesAsMebAndIsTurnedIntoYzl1() throws Exception {
		Jobs.cmccSim();
		jobs = new Jobs(true, "1004");
		CmreadServer.markPaid("cm5001");
		jobs.detail(1004);
		jobs.click(R.id.detail_buy_btn);
		jobs.pay(0);
		// The conversion reports with MebTransOk; it must name 1004, and the book's kind becomes
		// 0.
		jobs.until(() -> jobs.event(MebTransOk.class) != null);
		assertEquals("1004", jobs.event(MebTransOk.class).getContentId());
		assertEquals(0, jobs.db.getBookKind(jobs.db.checkBookContent_id("1004")));
		assertTrue(MebSplit.yzl_DecryptXhtml(BookShelfActivity.BookFilePath + "1004.yzl1", "CRYPTO_KEY_PLACEHOLDER".getBytes())
				.contains("The Last Clock"));
	}
}
