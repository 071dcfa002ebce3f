/*
 * Covers the app store: its login, the list of recommended apps reached from settings, paging by
 * dragging past the last row, the app detail screen, and the download queue. Each test gets a new
 * AppDriver, an emptied folder of saved packages, and a receiver. The receiver records every
 * status the app broadcasts as the package name and the status. AppStoreServer.downloads sets two
 * stub flags, which the tests use to keep downloads pending or to make them break. release turns
 * both flags off and settles, so a held download does not carry into the next test.
 */
package com.lanbenor.aireader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.framework.winsland.R;
import com.framework.winsland.common.ObSender;
import com.lanbenor.aireader.service.AistoreAuthThread;
import com.lanbenor.aireader.ui.BookShelfActivity;
import com.lanbenor.aireader.ui.RecommendAppActivity;
import com.lanbenor.aireader.ui.SetupActivity;
import com.lanbenor.aireader.ui.bean.CommonMessage;
import com.lanbenor.stubserver.AppStoreServer;
import com.lanbenor.stubserver.StubServers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Issue 11: the app-store login, the recommended apps, their detail and their download. */
@RunWith(RobolectricTestRunner.class)
public class RecommendAppsTest {

	private AppDriver d;
	/**
	 * Statuses in the order received, for example "com.example.tides finish".
	 */
	private final List<String> sent = new ArrayList<String>();

	@BeforeClass
	public static void servers() throws Exception {
		AppDriver.servers();
	}

	@Before
	public void device() throws Exception {
		d = new AppDriver(true);
		// Packages saved by earlier tests are removed, because a package already on disk makes its
		// row offer install; the folder must exist, or listFiles returns null.
		for (File f : new File(BookShelfActivity.AppSoftPath).listFiles())
			f.delete();
		d.app.registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context c, Intent i) {
				sent.add(i.getStringExtra("package_name") + " " + i.getStringExtra("status"));
			}
		}, new IntentFilter(RecommendAppActivity.ACTION_SEND));
	}

	@After
	public void release() throws Exception {
		AppStoreServer.downloads(false, false);
		d.settle();
	}

	/** Settings, then 精选应用: the list screen. */
	private ListView list() throws Exception {
		d.open(new Intent(d.app, SetupActivity.class));
		// The settings button opens the recommended list, which becomes driver.current.
		d.current.findViewById(R.id.set_recommend_button).performClick();
		d.settle();
		return (ListView) d.current.findViewById(R.id.set_recommendapp_list);
	}

	private static View row(ListView l, String title) {
		// Searches only the rows laid out as children, and throws an AssertionError naming the
		// title when none matches.
		for (int i = 0; i < l.getChildCount(); i++) {
			TextView name = (TextView) l.getChildAt(i).findViewById(R.id.recommend_app_name);
			if (name != null && name.getText().toString().equals(title))
				return l.getChildAt(i);
		}
		throw new AssertionError(title + " is not shown");
	}

	private static Button button(ListView l, String title) {
		return (Button) row(l, title).findViewById(R.id.recommend_app_down);
	}

	private void tap(ListView l, String title) throws Exception {
		View row = row(l, title);
		// The position is looked up from the row view itself; the id passed is 0.
		l.performItemClick(row, l.getPositionForView(row), 0);
		d.settle();
	}

	/** A finger drags over v from fromY to toY, then lifts; the app runs. */
	private void drag(View v, int fromY, int toY) throws Exception {
		pull(v, fromY, toY);
		d.settle();
	}

	/** A finger drags over v from fromY to toY, then lifts, with the app not run meanwhile (its answers wait). */
	private static void pull(View v, int fromY, int toY) {
		long t = SystemClock.uptimeMillis();
		// A single move carries ten samples 30 ms apart, stepping evenly from fromY to toY: from
		// 400 to 10 they are 361, 322, and so on down to 10.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, fromY, 0));
		MotionEvent move = MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 100, fromY, 0);
		for (int i = 1; i <= 10; i++)
			move.addBatch(t + 10 + i * 30, 100, fromY + (toY - fromY) * i / 10, 1, 1, 0);
		v.dispatchTouchEvent(move);
		// The finger lifts at toY, a second after it went down.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 100, toY, 0));
	}

	/** Drags the list to its end until its loading footer shows (the next page armed): the footer. */
	private View footer(ListView l) throws Exception {
		View footer = l.findViewById(R.id.loading_inside_view);
		// At most eight drags up from y 400 to 10; the footer's parent row is returned, because
		// that is the list item.
		for (int i = 0; i < 8 && !footer.isShown(); i++)
			drag(l, 400, 10);
		assertTrue(footer.isShown());
		return (View) footer.getParent();
	}

	private static byte[] apk(String packageName) throws Exception {
		// The stub server's package bytes, read from the working directory, are used to compare
		// against what the app saved.
		return Files.readAllBytes(new File("stubs/data/apps/" + packageName + ".apk").toPath());
	}

	/** Runs the app-store login until it says something. */
	private static void login(List<Object> said) throws Exception {
		// Runs the real login thread and waits up to 20 s for its first message on the bus.
		new AistoreAuthThread(0).start();
		AppDriver.idleUntil(() -> !said.isEmpty(), 20000);
	}

	@Test
	public void appStoreLoginStoresItsTokensSaysSoAndLaterSkipsRegister() throws Exception {
		final List<Object> said = new ArrayList<Object>();
		Observer heard = new Observer() {
			public void update(Observable o, Object data) {
				said.add(data);
			}
		};
		ObSender.getInstance().addObserver(heard);
		try {
			// The registration count is taken before the first login. Both logins together must
			// raise it by exactly one, and the second must keep the device code while getting a
			// new access code.
			int registered = StubServers.appStore.registrations();
			login(said);
			CommonMessage done = (CommonMessage) said.get(0);
			// A finished login posts appid 2000 with result 0.
			assertEquals(2000, done.getAppid());
			assertEquals(0, done.getResult());
			String access = AireaderPrefs.getInstance().getString("aistore_access_code");
			String device = AireaderPrefs.getInstance().getString("aistore_device_code");
			assertNotNull(access);
			assertNotNull(device);
			assertEquals(registered + 1, StubServers.appStore.registrations());
			said.clear();
			login(said);
			assertEquals(2000, ((CommonMessage) said.get(0)).getAppid());
			assertEquals(registered + 1, StubServers.appStore.registrations());
			assertEquals(device, AireaderPrefs.getInstance().getString("aistore_device_code"));
			assertNotEquals(access, AireaderPrefs.getInstance().getString("aistore_access_code"));
		} finally {
			ObSender.getInstance().deleteObserver(heard);
		}
	}

	@Test
	public void listShowsEachAppWithItsIconAndState() throws Exception {
		// Tide Tables is installed, Pocket Dictionary's package is saved under an unrelated file
		// name, downloads are held pending, and Bus Times is left untouched, so the four buttons
		// show four states.
		PackageInfo tides = new PackageInfo();
		tides.packageName = "com.example.tides";
		tides.applicationInfo = new ApplicationInfo();
		tides.applicationInfo.packageName = tides.packageName;
		shadowOf(d.app.getPackageManager()).installPackage(tides);
		Files.write(new File(BookShelfActivity.AppSoftPath, "saved.apk").toPath(), apk("com.example.pocketdict"));
		AppStoreServer.downloads(true, false);
		ListView l = list();
		button(l, "Night Sky Notes").performClick();
		d.settle();
		assertEquals("Night Sky Notes  开始下载", ShadowToast.getTextOfLatestToast());
		assertEquals("安  装", button(l, "Pocket Dictionary").getText().toString());
		assertEquals("已安装", button(l, "Tide Tables").getText().toString());
		assertEquals("下载中", button(l, "Night Sky Notes").getText().toString());
		assertEquals("下  载", button(l, "Bus Times").getText().toString());
		ImageView served = (ImageView) row(l, "Pocket Dictionary").findViewById(R.id.recommend_item_imageview);
		ImageView none = (ImageView) row(l, "Bus Times").findViewById(R.id.recommend_item_imageview);
		// Pocket Dictionary's icon comes from the server, while Bus Times falls back to the
		// default drawable.
		assertNotEquals(R.drawable.app_default_icon, shadowOf(served.getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.app_default_icon, shadowOf(none.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void pullingUpPastTheLastRowLoadsTheNextPage() throws Exception {
		ListView l = list();
		// Ten apps plus the loading footer.
		assertEquals(10 + 1, l.getCount());
		// Drags up at most eight times, stopping once the count changes; the next page adds one
		// app.
		for (int i = 0; i < 8 && l.getCount() == 11; i++)
			drag(l, 400, 10);
		assertEquals(11 + 1, l.getCount());
		assertEquals("下  载", button(l, "Quiet Hours").getText().toString());
	}

	@Test
	public void tappingTheLoadingFooterOpensNothing() throws Exception {
		ListView l = list();
		// The footer row is clicked at the last position; the list screen must stay current.
		l.performItemClick(footer(l), l.getCount() - 1, 0);
		d.settle();
		assertEquals(RecommendAppActivity.class, d.current.getClass());
	}

	@Test
	public void pullingUpTwiceBeforeTheAnswerLoadsTheNextPageOnce() throws Exception {
		ListView l = list();
		footer(l);
		// Two pulls with no settle in between, so the second comes before the first request's
		// answer; still only one row is added.
		pull(l, 400, 10);
		pull(l, 400, 10);
		d.settle();
		assertEquals(11 + 1, l.getCount());
	}

	@Test
	public void detailShowsTheAppDownloadsItAndOffersTheInstall() throws Exception {
		tap(list(), "Tide Tables");
		List<String> texts = d.texts();
		assertTrue(texts.toString(), texts.containsAll(Arrays.asList("应用详情", "Tide Tables", "Travel", "0.0M",
				"Tide times for the coast, updated daily.", "下  载")));
		// Two screenshots, and one indicator dot for each.
		assertEquals(2, ((Gallery) d.current.findViewById(R.id.appdetail_gallery)).getCount());
		assertEquals(2, ((LinearLayout) d.current.findViewById(R.id.ll_point)).getChildCount());
		Button action = (Button) d.current.findViewById(R.id.detail_app_status);
		// The first click downloads, the button then offers install, and the saved file must match
		// the stub's bytes. The second click starts the package installer with the file's URI and
		// the package MIME type.
		action.performClick();
		d.settle();
		assertEquals("安  装", action.getText().toString());
		File saved = new File(BookShelfActivity.AppSoftPath, "com.example.tides.apk");
		assertArrayEquals(apk("com.example.tides"), Files.readAllBytes(saved.toPath()));
		action.performClick();
		Intent install = shadowOf(d.app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(Uri.fromFile(saved), install.getData());
		assertEquals("application/vnd.android.package-archive", install.getType());
	}

	@Test
	public void downloadsQueueAndTheRunningOneCanBeStopped() throws Exception {
		AppStoreServer.downloads(true, false);
		ListView l = list();
		// Both downloads are started while the server holds them, so pocketdict starts and tides
		// waits. Stopping pocketdict from its detail screen and then releasing the server lets
		// tides start and finish.
		button(l, "Pocket Dictionary").performClick();
		button(l, "Tide Tables").performClick();
		d.settle();
		assertEquals("下载中", button(l, "Tide Tables").getText().toString());
		tap(l, "Pocket Dictionary");
		Button action = (Button) d.current.findViewById(R.id.detail_app_status);
		assertEquals("下载中", action.getText().toString());
		action.performClick();
		AppStoreServer.downloads(false, false);
		d.settle();
		assertEquals("下  载", action.getText().toString());
		assertEquals(Arrays.asList("com.example.pocketdict start", "com.example.tides wait", "com.example.pocketdict stop",
				"com.example.tides start", "com.example.tides finish"), sent);
		assertEquals("下  载", button(l, "Pocket Dictionary").getText().toString());
		assertEquals("安  装", button(l, "Tide Tables").getText().toString());
	}

	@Test
	public void aDownloadStartingBeforeTheDetailCameShowsOnItsButton() throws Exception {
		AppStoreServer.downloads(true, false);
		// Tide Tables' detail request fails once, so its screen opens while its download is still
		// queued; the button must still show install once that download completes.
		AppStoreServer.failNext("/content/details/9002");
		ListView l = list();
		button(l, "Pocket Dictionary").performClick();
		button(l, "Tide Tables").performClick();
		tap(l, "Tide Tables");
		Button action = (Button) d.current.findViewById(R.id.detail_app_status);
		AppStoreServer.downloads(false, false);
		d.settle();
		assertEquals("安  装", action.getText().toString());
	}

	@Test
	public void aBrokenDownloadIsReportedAndLeavesNoPackage() throws Exception {
		// Broken downloads: the app must broadcast an error, show the retry toast, offer download
		// again and leave no package file.
		AppStoreServer.downloads(false, true);
		ListView l = list();
		button(l, "Pocket Dictionary").performClick();
		d.settle();
		assertEquals(Arrays.asList("com.example.pocketdict start", "com.example.pocketdict error"), sent);
		assertEquals("下载异常，请稍候重试！", ShadowToast.getTextOfLatestToast());
		assertEquals("下  载", button(l, "Pocket Dictionary").getText().toString());
		assertFalse(new File(BookShelfActivity.AppSoftPath, "com.example.pocketdict.apk").exists());
	}
}
