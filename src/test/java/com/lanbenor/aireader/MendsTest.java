/*
 * Checks four app behaviours, each against a fresh AppDriver. They are: a connectivity broadcast
 * becoming a NetStateChanged on the bus; NetCheck's net mode under shadowed connectivity state;
 * the purchased list arming its next page; and the settings screen restoring a bought book onto
 * the shelf. These tests do not use Jobs. The first registers and removes its own bus observer,
 * and the others drive screens through AppDriver directly.
 */
package com.lanbenor.aireader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.framework.winsland.R;
import com.framework.winsland.common.ObSender;
import com.google.gson.Gson;
import com.lanbenor.aireader.protocol.PurchaseBook;
import com.lanbenor.aireader.protocol.bean.OrderList;
import com.lanbenor.aireader.service.CommonObserverService;
import com.lanbenor.aireader.ui.PurchasedActivity;
import com.lanbenor.aireader.ui.SetupActivity;
import com.lanbenor.aireader.ui.bean.NetStateChanged;

import java.util.Observable;
import java.util.Observer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** The parts the first commit never started: network-change notices and the net mode, the purchased list's next page, the shelf sync. */
@RunWith(RobolectricTestRunner.class)
public class MendsTest {

	@BeforeClass
	public static void servers() throws Exception {
		// Runs once for the class, before any AppDriver talks to the servers.
		AppDriver.servers();
	}

	@Test
	public void connectivityChangeReachesTheObserverServiceAsWifi() throws Exception {
		AppDriver d = new AppDriver(true);
		// A one-element array, so the anonymous observer can store the notice and the test can
		// read it afterwards.
		final NetStateChanged[] seen = new NetStateChanged[1];
		Observer observer = new Observer() {
			public void update(Observable o, Object arg) {
				if (arg instanceof NetStateChanged)
					seen[0] = (NetStateChanged) arg;
			}
		};
		ObSender.getInstance().addObserver(observer);
		// The service is created before the broadcast, because the test expects the service to
		// turn that broadcast into the NetStateChanged.
		ServiceController<CommonObserverService> service = Robolectric.buildService(CommonObserverService.class).create();
		d.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// Broadcasts are delivered on the main looper, so the looper is idled before the service
		// is torn down and the result is read.
		shadowOf(Looper.getMainLooper()).idle();
		service.destroy();
		ObSender.getInstance().deleteObserver(observer);
		assertTrue(seen[0] != null && seen[0].isConnected());
		// The driver was built with Wi-Fi on, and 1 is the value the test expects getWhich to
		// report for that.
		assertEquals(1, seen[0].getWhich());
	}

	@Test
	public void netModeIsWifiOnlyWhileWifiIsConnected() throws Exception {
		AppDriver d = new AppDriver(true);
		ConnectivityManager cm = (ConnectivityManager) d.app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The Wi-Fi radio on but joined to no network; the phone on its carrier's WAP access point.
		NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
		// The WAP extra info is set on the mobile connection for which the assertion below expects
		// NET_MODE_MOBI_WAP.
		shadowOf(mobile).setExtraInfo("cmwap");
		shadowOf(cm).setActiveNetworkInfo(mobile);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		// A new NetCheck is built after each change, so each assertion reads the state as it was
		// just set.
		assertEquals(NetCheck.NET_MODE_MOBI_WAP, new NetCheck(d.app, "aireader").getCurrNetMode());
		// No mobile radio, and the Wi-Fi switched off.
		shadowOf(cm).setActiveNetworkInfo(null);
		((WifiManager) d.app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
		assertEquals(NetCheck.NET_MODE_NONE, new NetCheck(d.app, "aireader").getCurrNetMode());
	}

	@Test
	public void purchasedListAsksForTheNextPageAtTheFooter() throws Exception {
		new AppDriver(true);
		PurchasedActivity a = Robolectric.buildActivity(PurchasedActivity.class).setup().get();
		StringBuilder items = new StringBuilder();
		// Ten orders with ids 2000 to 2009, against a total of 25, so the list still has more to
		// fetch.
		for (int i = 0; i < 10; i++)
			items.append(",{bookId:" + (2000 + i) + ",title:'t',createdOn:'20240101120000'}");
		// The page is handed straight to the activity's answer handler as event 10420, with no
		// server round trip.
		a.onEvent(10420, true, new Gson().fromJson("{total:25,items:[" + items.substring(1) + "]}", OrderList.class), null);
		ListView list = (ListView) a.findViewById(R.id.set_alreadybuybook_list);
		// Measured and laid out 8000 px tall so that every row, the footer included, is a child
		// and counts as visible.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 8000);
		// The idle scroll state is fired by hand; this is the point at which the list checks
		// whether its end is in view.
		shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		// The footer is the adapter's last item, and its loading view being visible means the next
		// page was requested.
		View footer = list.getAdapter().getView(list.getCount() - 1, null, list);
		assertEquals(View.VISIBLE, footer.findViewById(R.id.loading_inside_view).getVisibility());
	}

	@Test
	public void settingsRestoreTheShelfFromTheServerBackup() throws Exception {
		AppDriver d = new AppDriver(true);
		d.launch();
		// The sleep that follows gives this purchase a second to be recorded before the settings
		// screen runs its sync.
		new PurchaseBook(12127, 1002, 0, 0, 1, null);
		Thread.sleep(1000);
		d.open(new Intent(d.app, SetupActivity.class));
		// Waits up to 20 s for the toast that the sync finishes with.
		AppDriver.idleUntil(() -> "同步完成".equals(ShadowToast.getTextOfLatestToast()), 20000);
		long id = AireaderData.getInstance().getMyDatabase().checkBookContent_id("1002");
		assertTrue(id > 0);
		// Kind 0 is also the value the reader test waits for once a whole book has been bought.
		assertEquals(0, AireaderData.getInstance().getMyDatabase().getBookKind(id));
	}
}
