/*
 * Checks that each base class (activity, fragment activity, fragment, application, service) turns
 * a protocol reply that produced no data into a failed onEvent call that carries an error. One
 * helper sends the same empty reply to each listener and checks the single event it records. A
 * last test reads the version code through DataManager after giving it the application.
 */
package com.framework.winsland.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.framework.winsland.common.bean.LanbenorError;
import com.framework.winsland.common.bean.ResponseEntity;
import com.framework.winsland.common.protocol.BaseProtocol;
import com.framework.winsland.common.protocol.OnProtocolResponseListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The base classes hand a protocol reply to onEvent; DataManager reads the package. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FrameworkTest {
	/**
	 * Each onEvent call records {success, error}; JUnit builds a new test object per test, so the
	 * list starts empty each time.
	 */
	private final List<Object[]> events = new ArrayList<Object[]>();

	/** A reply that parsed to no data is a failure, and onEvent gets the error that says so. */
	private void replyWithoutData(OnProtocolResponseListener base) {
		// parseResponse reports success but never sets result data, which is the case under test.
		base.onProtocolResponse(new BaseProtocol() {
			protected boolean parseResponse(ResponseEntity rsp) {
				return true;
			}
		}, BaseProtocol.PROTOCOL_OK, 0);
		// Runs whatever is posted to the main looper, so the event arrives whether the base class
		// delivers it directly or posts it.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, events.size());
		// The success flag is false even though the protocol answered OK.
		assertFalse((Boolean) events.get(0)[0]);
		assertNotNull(events.get(0)[1]);
	}

	@Test
	public void activityGetsTheErrorOfAReplyWithoutData() {
		// Each test subclasses one base class and fills only the methods it must, recording the
		// event in the same way.
		replyWithoutData(new BaseActivity() {
			public void onUpdate(Observable o, Object arg) {}
			public void onEvent(int what, boolean bSuccess, Object data, LanbenorError err) {
				events.add(new Object[] {bSuccess, err});
			}
		});
	}

	@Test
	public void fragmentActivityGetsTheErrorOfAReplyWithoutData() {
		replyWithoutData(new BaseFragmentActivity() {
			public void initViews() {}
			public void onUpdate(Observable o, Object arg) {}
			public void onEvent(int what, boolean bSuccess, Object data, LanbenorError err) {
				events.add(new Object[] {bSuccess, err});
			}
		});
	}

	@Test
	public void fragmentGetsTheErrorOfAReplyWithoutData() {
		replyWithoutData(new BaseFragment() {
			public void onUpdate(Observable o, Object arg) {}
			public void onEvent(int what, boolean bSuccess, Object data, LanbenorError err) {
				events.add(new Object[] {bSuccess, err});
			}
		});
	}

	@Test
	public void applicationGetsTheErrorOfAReplyWithoutData() {
		replyWithoutData(new BaseApplication() {
			public void onDoCreate() {}
			public void onDoTerminate() {}
			public void onEvent(int msgType, boolean bSuccess, Object data, LanbenorError err) {
				events.add(new Object[] {bSuccess, err});
			}
		});
	}

	@Test
	public void serviceGetsTheErrorOfAReplyWithoutData() {
		replyWithoutData(new BaseService() {
			public android.os.IBinder onBind(android.content.Intent intent) {
				return null;
			}
			public void onUpdate(Observable o, Object data) {}
			public void onEvent(int msgType, boolean success, Object data, LanbenorError error) {
				events.add(new Object[] {success, error});
			}
		});
	}

	@Test
	public void versionCodeIsTheManifestsNumber() {
		// DataManager needs the application before it can read the package.
		DataManager.setApplication(RuntimeEnvironment.getApplication());
		// The version code comes back as text, so it is compared with the string "1".
		assertEquals("1", DataManager.getVersionCode());
	}
}
