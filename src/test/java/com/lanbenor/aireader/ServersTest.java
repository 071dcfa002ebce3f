/*
 * Drives the app's own request classes against the stub servers, which are started once for the
 * class. Every test begins signed in: the before-each step runs the splash screen and requires it
 * to hand off to the first-entry tips screen. Each request reports to the shared listener. That
 * listener records the result code and the answering protocol. answer() idles the main looper
 * until that record appears, returns the data only on success, and clears the record so the next
 * request in the same test waits for its own reply.
 */
package com.lanbenor.aireader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.framework.winsland.common.protocol.BaseProtocol;
import com.framework.winsland.common.protocol.OnProtocolResponseListener;
import com.lanbenor.aireader.cmreadprotocol.CmreadGetContentInfo;
import com.lanbenor.aireader.cmreadprotocol.bean.ContentInfo;
import com.lanbenor.aireader.cmreadprotocol.bean.GetContentInfoRsp;
import com.lanbenor.aireader.protocol.Search;
import com.lanbenor.aireader.protocol.bean.SearchResult;
import com.lanbenor.aireader.ui.FirstEnterTipsActivity;
import com.lanbenor.aireader.ui.LoadingActivity;
import com.lanbenor.stubserver.StubServers;

import java.time.Duration;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The app's own requests against the stub servers (issue 7). */
@RunWith(RobolectricTestRunner.class)
public class ServersTest {

	/**
	 * Non-null marks a reply not yet read; answer() resets it so waits never see a stale reply.
	 */
	private volatile BaseProtocol answered;
	private volatile int result;
	private final OnProtocolResponseListener listener = new OnProtocolResponseListener() {
		public void onProtocolResponse(BaseProtocol from, int ret, int errCode) {
			// The code is written before the protocol, and both fields are volatile, so once
			// answer() sees answered set the matching result is already visible.
			result = ret;
			answered = from;
		}
	};

	@BeforeClass
	public static void servers() throws Exception {
		StubServers.start();
	}

	@Before
	public void signIn() throws Exception {
		new AppDriver(true);
		assertEquals(FirstEnterTipsActivity.class.getName(), splash());
	}

	/** Runs the splash screen, which signs in, until it opens the next screen: that screen's class. */
	private String splash() throws Exception {
		LoadingActivity a = Robolectric.buildActivity(LoadingActivity.class).setup().get();
		// Three seconds of looper time pass first, so work the splash posts with a delay comes due
		// before the wait for a started screen begins.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		AppDriver.idleUntil(() -> shadowOf(a).peekNextStartedActivity() != null, 20000);
		Intent next = shadowOf(a).getNextStartedActivity();
		// Null when no screen started within the wait, which makes the caller's assertEquals fail
		// with both class names shown.
		return next == null ? null : next.getComponent().getClassName();
	}

	/** Waits for the request just sent: its result, or null when it failed. */
	private Object answer() throws Exception {
		AppDriver.idleUntil(() -> answered != null, 20000);
		assertNotNull("no answer", answered);
		// Any code other than PROTOCOL_OK maps to null, so a failed request surfaces as a failure
		// when the test reads the result.
		Object data = result == BaseProtocol.PROTOCOL_OK ? answered.getResultData() : null;
		answered = null;
		return data;
	}

	@Test
	public void signInStoresBothTokensAndLaterSkipsRegister() throws Exception {
		String access = AireaderPrefs.getInstance().getString("aireader_access_code");
		String device = AireaderPrefs.getInstance().getString("aireader_device_code");
		assertNotNull(access);
		assertNotNull(device);
		// A second splash run must not register again: the registration count and device code stay
		// the same, and only the access code is renewed.
		int registered = StubServers.reader.registrations();
		assertEquals(FirstEnterTipsActivity.class.getName(), splash());
		assertEquals(registered, StubServers.reader.registrations());
		assertEquals(device, AireaderPrefs.getInstance().getString("aireader_device_code"));
		assertNotEquals(access, AireaderPrefs.getInstance().getString("aireader_access_code"));
	}

	@Test
	public void searchPagesTheMatchesAndFindsNothingForNoMatch() throws Exception {
		// The stub holds two matches for this query; the reply's total counts both while its item
		// list carries only one.
		new Search(12324, "brandt", "ebook", 1, 1, listener);
		SearchResult found = (SearchResult) answer();
		assertEquals(2, found.getEbooks().getTotal());
		assertEquals(1, found.getEbooks().getItems().size());
		assertEquals("A Short Atlas of Winds", found.getEbooks().getItems().get(0).getTitle());
		// A query with no match still succeeds and reports a zero total rather than failing.
		new Search(12324, "no such book", "ebook", 0, 10, listener);
		assertEquals(0, ((SearchResult) answer()).getEbooks().getTotal());
	}

	@Test
	public void cmreadContentInfoGivesThePrice() throws Exception {
		new CmreadGetContentInfo("cm5001", 11540, listener);
		ContentInfo info = ((GetContentInfoRsp) answer()).getContentInfo();
		assertEquals(250, info.getPrice());
		assertEquals(1, info.getChargeMode());
	}
}
