/*
 * Exercises the settings screen and the screens it opens against the stub servers. Each test gets
 * a fresh AppDriver set up as a SIM phone past its first entry, and reaches SetupActivity through
 * the shelf's settings button. It then clicks views and waits with until(), which fails the test
 * when the condition never holds. Requests a test sends itself report through the shared listener
 * into answered, which answer() reads and clears. ReaderServer's failNext and offeredVersion steer
 * the stub's next reply, and offeredVersion is always reset in a finally block so it cannot leak
 * into later tests.
 */
package com.lanbenor.aireader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.framework.winsland.R;
import com.framework.winsland.common.protocol.BaseProtocol;
import com.framework.winsland.common.protocol.OnProtocolResponseListener;
import com.lanbenor.aireader.protocol.AireaderRegister;
import com.lanbenor.aireader.protocol.PurchaseBook;
import com.lanbenor.aireader.protocol.UploadImage;
import com.lanbenor.aireader.protocol.bean.Register;
import com.lanbenor.aireader.services.NewVersionDownloadService;
import com.lanbenor.aireader.ui.AboutActivity;
import com.lanbenor.aireader.ui.BookShelfActivity;
import com.lanbenor.aireader.ui.BookshopBookdetailActivity;
import com.lanbenor.aireader.ui.FeedbackActivity;
import com.lanbenor.aireader.ui.PurchasedActivity;
import com.lanbenor.aireader.ui.RecommendAppActivity;
import com.lanbenor.aireader.ui.SetupActivity;
import com.lanbenor.fbreader.fbreader.ScrollingPreferences;
import com.lanbenor.stubserver.ReaderServer;
import com.lanbenor.zlibrary.core.view.ZLView;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Settings and the screens it opens: purchased books, feedback, about (issue 8, jobs 4-7). */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

	/**
	 * Tests delete this file first, so its length or existence afterwards proves a fresh save.
	 */
	private static final File AVATAR = new File("/data/data/com.lanbenor.zlibrary.ui.android/aireader/user.jpg");
	private AppDriver d;
	/**
	 * Set by the listener and cleared by answer(); volatile because the polling check reads it
	 * while the listener writes it.
	 */
	private volatile Object answered;
	private final OnProtocolResponseListener listener = new OnProtocolResponseListener() {
		public void onProtocolResponse(BaseProtocol from, int result, int errCode) {
			// Stores the result data whatever the result code; answer() waits only for it to
			// become non-null.
			answered = from.getResultData();
		}
	};

	@BeforeClass
	public static void servers() throws Exception {
		AppDriver.servers();
	}

	/** A phone with a SIM card (login mode 0, as AireaderData.init leaves it), past its first entry. */
	@Before
	public void simPhone() throws Exception {
		d = new AppDriver(true);
		AireaderData.getInstance().set_imsi("460011234567890");
		AireaderData.getInstance().set_loginMode(0);
		// Cleared so launch() goes to the shelf rather than the first-entry tips.
		AireaderPrefs.getInstance().setBoolean("first_enter", false);
	}

	/** Runs the main looper until the condition holds, for up to 20 s. */
	private static void until(BooleanSupplier done) throws Exception {
		// Failing here keeps a test from asserting on state the app never reached.
		assertTrue(AppDriver.idleUntil(done, 20000));
	}

	/** The answer to the request just sent, or null when it failed. */
	private Object answer() throws Exception {
		until(() -> answered != null);
		Object data = answered;
		answered = null;
		return data;
	}

	/** From the launcher to the shelf, then its settings button. */
	private SetupActivity settings() throws Exception {
		d.launch().findViewById(R.id.go_set_button).performClick();
		// settle() must yield the screen the click opened, hence the cast.
		return (SetupActivity) d.settle();
	}

	@Test
	public void buttonsOpenTheirScreens() throws Exception {
		SetupActivity setup = settings();
		// The two arrays are parallel: buttons[i] must open screens[i], so a new button needs its
		// screen at the same index.
		int[] buttons = { R.id.mybook, R.id.setbuylistbutton, R.id.set_letter_button, R.id.set_recommend_button, R.id.set_about_button };
		Class<?>[] screens = { BookShelfActivity.class, PurchasedActivity.class, FeedbackActivity.class, RecommendAppActivity.class,
				AboutActivity.class };
		for (int i = 0; i < buttons.length; i++) {
			setup.findViewById(buttons[i]).performClick();
			assertEquals(screens[i].getName(), d.next());
		}
	}

	/** A tap on the avatar, then on the popup's button (album or camera): the screen it starts. */
	private Intent avatarFrom(SetupActivity setup, int button) {
		// The avatar tap opens a popup; its button starts a screen for a result, whose intent the
		// tests hand back through receiveResult.
		setup.findViewById(R.id.setimageview1).performClick();
		d.popup(button).performClick();
		return shadowOf(setup).getNextStartedActivityForResult().intent;
	}

	@Test
	public void avatarPickedFromTheAlbumIsSavedShownAndUploaded() throws Exception {
		AVATAR.delete();
		SetupActivity setup = settings();
		Intent pick = avatarFrom(setup, R.id.setup_from_album);
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		// An absolute file URI, so the picture is read from disk.
		Uri picked = Uri.fromFile(new File("stubs/data/images/cover_1001.png").getAbsoluteFile());
		// Zeroed so the final wait proves the upload stored a fresh package number above zero.
		AireaderPrefs.getInstance().setLong("user_img_pkg", 0);
		ImageView shown = (ImageView) setup.findViewById(R.id.setimageview1);
		Drawable before = shown.getDrawable();
		// The result is delivered for the very intent the app started, so it reaches the app's
		// result handler.
		shadowOf(setup).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
		// Saving and display happen on delivery; only the upload completes later, so only the last
		// check waits.
		assertTrue(AVATAR.length() > 0);
		assertNotSame(before, shown.getDrawable());
		until(() -> AireaderPrefs.getInstance().getLong("user_img_pkg") > 0);
	}

	@Test
	public void avatarPickedFromADocumentsProviderIsSaved() throws Exception {
		AVATAR.delete();
		SetupActivity setup = settings();
		Intent pick = avatarFrom(setup, R.id.setup_from_album);
		// A documents-provider URI has no file path, so the bytes must come through the content
		// resolver.
		Uri picked = Uri.parse("content://com.android.providers.media.documents/document/image%3A1001");
		shadowOf(setup.getContentResolver()).registerInputStream(picked, new FileInputStream("stubs/data/images/cover_1001.png"));
		// a document's row names it (its display name), not a file path
		shadowOf(setup.getContentResolver()).setCursor(picked, new BaseCursor() {
			// The cursor acts as a single row: moveToFirst always succeeds and every column reads
			// as the display name.
			public boolean moveToFirst() {
				return true;
			}

			public String getString(int column) {
				return "cover_1001.png";
			}
		});
		shadowOf(setup).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
		assertTrue(AVATAR.length() > 0);
	}

	@Test
	public void cameraAnswerWithoutAPictureLeavesTheAvatar() throws Exception {
		SetupActivity setup = settings();
		Intent shot = avatarFrom(setup, R.id.setup_from_camera);
		Drawable before = ((ImageView) setup.findViewById(R.id.setimageview1)).getDrawable();
		// A camera reply with only an orientation extra and no data; the drawable must stay the
		// same object, proving nothing was swapped in.
		shadowOf(setup).receiveResult(shot, Activity.RESULT_OK, new Intent().putExtra("orientation", 0));
		assertSame(before, ((ImageView) setup.findViewById(R.id.setimageview1)).getDrawable());
	}

	/** A new install on the same phone: no tokens, the first-entry nick name and avatar package. */
	private static void reinstall() {
		// Without tokens the next launch signs in afresh, and the default nickname and package 0
		// let tests see server values replace them.
		AireaderData.getInstance().set_access_token(null);
		AireaderData.getInstance().set_device_token(null);
		AireaderPrefs.getInstance().setLong("user_img_pkg", 0);
		AireaderPrefs.getInstance().setString("user_nickname", "书糖用户");
	}

	@Test
	public void reinstalledPhoneGetsItsNickNameAndNewerAvatarFromTheServer() throws Exception {
		reinstall();
		// Launching signs in; the upload's answer is awaited so the server holds the new image
		// before the second reinstall.
		d.launch();
		byte[] image = Files.readAllBytes(new File("stubs/data/images/cover_1001.png").toPath());
		new UploadImage(10326, "image/jpeg", image, listener);
		answer();
		// Wiped again so the settings screen must fetch both the nickname and the avatar from the
		// server.
		reinstall();
		AVATAR.delete();
		SetupActivity setup = settings();
		assertFalse("书糖用户".equals(((TextView) setup.findViewById(R.id.settextview2)).getText().toString()));
		until(() -> AVATAR.exists());
		// Byte-for-byte equality shows the saved avatar is exactly the uploaded image.
		assertArrayEquals(image, Files.readAllBytes(AVATAR.toPath()));
	}

	@Test
	public void nickNameIsCheckedCutToSixAndSavedOnTheServer() throws Exception {
		reinstall();
		SetupActivity setup = settings();
		setup.findViewById(R.id.settextview3).performClick();
		EditText edit = (EditText) setup.findViewById(R.id.inputname_edittext);
		edit.performClick();
		View ok = setup.findViewById(R.id.setok_button);
		// Empty input must be refused with a toast before anything is saved.
		edit.setText("");
		ok.performClick();
		assertEquals("昵称内容不能为空", ShadowToast.getTextOfLatestToast());
		// The space makes this name fail the character check.
		edit.setText("a b");
		ok.performClick();
		assertEquals("昵称只支持中文、字母和数字，请重试", ShadowToast.getTextOfLatestToast());
		// Eight characters, four Chinese and four letters, are cut to the first six, dropping the
		// last two letters.
		edit.setText("书糖读者abcd");
		ok.performClick();
		// The saved name reaches the prefs later, so the test waits for it before reading the
		// label.
		until(() -> "书糖读者ab".equals(AireaderPrefs.getInstance().getString("user_nickname")));
		assertEquals("书糖读者ab", ((TextView) setup.findViewById(R.id.settextview2)).getText().toString());
		// A fresh register call reads the profile back from the server, proving the name was
		// stored there and not only locally.
		new AireaderRegister(10104, listener);
		assertEquals("书糖读者ab", ((Register) answer()).nick_name);
	}

	@Test
	public void pageTurnAnimationToggleIsSavedForTheReader() throws Exception {
		// Starts off so the first click turns it on; each click flips both the app pref and the
		// reader's animation, curl when on and slide when off.
		AireaderPrefs.getInstance().setBoolean("key_animation", false);
		SetupActivity setup = settings();
		setup.findViewById(R.id.set_anmi_layout).performClick();
		assertTrue(AireaderPrefs.getInstance().getBoolean("key_animation"));
		assertEquals(ZLView.Animation.curl, ScrollingPreferences.Instance().AnimationOption.getValue());
		setup.findViewById(R.id.set_anmi_layout).performClick();
		assertFalse(AireaderPrefs.getInstance().getBoolean("key_animation"));
		assertEquals(ZLView.Animation.slide, ScrollingPreferences.Instance().AnimationOption.getValue());
	}

	@Test
	public void wifiOnlyToggleHoldsDownloadsOffWifiAndRestartsThem() throws Exception {
		// Wi-Fi-only starts off and Wi-Fi is disabled, so the first click turns the toggle on
		// while the phone is off Wi-Fi.
		AireaderPrefs.getInstance().setBoolean("key_wifi", false);
		((WifiManager) d.app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
		SetupActivity setup = settings();
		setup.findViewById(R.id.set_net_layout).performClick();
		assertTrue(AireaderPrefs.getInstance().getBoolean("key_wifi"));
		File yzl = new File(BookShelfActivity.BookFilePath + "1103.yzl");
		// File and row of book 1103 are removed so the queued download starts from nothing and the
		// file's later appearance proves it ran.
		yzl.delete();
		AireaderData.getInstance().getMyDatabase().deleteBooks(AireaderData.getInstance().getMyDatabase().checkBookContent_id("1103"));
		BookDownload.Instance().setIntoDownBookList(d.app, "Letters from the Orbital Farm", "1103", 0, 0, "", 0, Jobs.bookUrl("1103"), 0, "",
				"Sun Qiao", 1);
		// Held off Wi-Fi, the download raises a dialog; its negative button declines downloading
		// now.
		until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
		// Real time for any background writer, so the file's absence shows the download was held.
		Thread.sleep(500);
		assertFalse(yzl.exists());
		// Turning the toggle off must restart the held download.
		setup.findViewById(R.id.set_net_layout).performClick();
		assertFalse(AireaderPrefs.getInstance().getBoolean("key_wifi"));
		until(() -> yzl.exists());
	}

	@Test
	public void updateCheckOffersTheNewVersionAndStartsItsDownload() throws Exception {
		SetupActivity setup = settings();
		// The stub offers 9.9 only while this check runs.
		ReaderServer.offeredVersion = "9.9";
		try {
			setup.findViewById(R.id.set_update_button).performClick();
			until(() -> shadowOf(d.app).getLatestPopupWindow() != null && d.popup(R.id.updateButtonOk) != null
					&& shadowOf(d.app).getLatestPopupWindow().isShowing());
		} finally {
			ReaderServer.offeredVersion = null;
		}
		d.popup(R.id.updateButtonOk).performClick();
		assertEquals(NewVersionDownloadService.class.getName(), shadowOf(d.app).getNextStartedService().getComponent().getClassName());
		assertEquals("已经开始下载新版本", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void updateCheckAnswersNewestOrFailure() throws Exception {
		SetupActivity setup = settings();
		setup.findViewById(R.id.set_update_button).performClick();
		// With no offered version the stub answers that the current version is the newest.
		until(() -> "已经是最新版本".equals(ShadowToast.getTextOfLatestToast()));
		// Only the next request to the version path fails.
		ReaderServer.failNext("/client/version");
		setup.findViewById(R.id.set_update_button).performClick();
		// A real second lets the background request fail, then 20 s of looper time run the
		// main-thread work it posts before the toast is read.
		Thread.sleep(1000);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
		assertEquals("检查失败", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void exitConfirmEndsTheApp() throws Exception {
		SetupActivity setup = settings();
		setup.findViewById(R.id.setexitbutton).performClick();
		d.popup(R.id.exitButtonOk).performClick();
		// Idling runs the posted exit work before isFinishing is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(setup.isFinishing());
	}

	/** A fresh row of the purchased list for that title, or null. */
	private static View row(ListView list, String title) {
		// The loop stops one short of the adapter's count, so the last entry is never inspected; a
		// null convert view makes getView build a new row each call, so each poll sees current
		// data.
		for (int i = 0; i < list.getAdapter().getCount() - 1; i++) {
			View v = list.getAdapter().getView(i, null, list);
			if (title.equals(((TextView) v.findViewById(R.id.already_buybook_title)).getText().toString()))
				return v;
		}
		return null;
	}

	@Test
	public void purchasedBooksAreListedWithDatesAndOfferTheirShopPage() throws Exception {
		d.launch();
		// Buying 1103 puts it in the server's order list; its local row is then removed, so the
		// book is purchased but not on the shelf.
		new PurchaseBook(12127, 1103, 0, 0, 1, listener);
		answer();
		AireaderData.getInstance().getMyDatabase().deleteBooks(AireaderData.getInstance().getMyDatabase().checkBookContent_id("1103"));
		settings().findViewById(R.id.setbuylistbutton).performClick();
		PurchasedActivity purchased = (PurchasedActivity) d.settle();
		ListView list = (ListView) purchased.findViewById(R.id.set_alreadybuybook_list);
		until(() -> row(list, "Letters from the Orbital Farm") != null);
		// the cover arrives in the background; then a row shows it
		until(() -> shadowOf(((ImageView) row(list, "Letters from the Orbital Farm").findViewById(R.id.already_buybook_cover))
				.getDrawable()).getCreatedFromResId() != R.drawable.listbook_normal);
		View row = row(list, "Letters from the Orbital Farm");
		// The label is today's date as year/month/day without leading zeros, after a fixed prefix,
		// since the purchase was just made.
		assertEquals("购于" + new SimpleDateFormat("yyyy/M/d").format(new Date()),
				((TextView) row.findViewById(R.id.alread_buybook_time)).getText().toString());
		// For a book not on the shelf, the row's button opens the shop detail page with the id as
		// a string extra.
		row.findViewById(R.id.already_buybook_down_button).performClick();
		Intent detail = shadowOf(d.app).getNextStartedActivity();
		assertEquals(BookshopBookdetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("1103", detail.getStringExtra("bookId"));
	}

	@Test
	public void purchasedListFailureOffersRetryAndClosesAfterTwentySeconds() throws Exception {
		SetupActivity setup = settings();
		ReaderServer.failNext("/users/me/ireader/order");
		setup.findViewById(R.id.setbuylistbutton).performClick();
		PurchasedActivity purchased = (PurchasedActivity) d.settle();
		TextView text = (TextView) purchased.findViewById(R.id.purchaseloading).findViewById(R.id.loading_txt);
		// The failure text appears in the loading view; 20 s of looper time then close the screen
		// and show a toast.
		until(() -> "获取数据失败，想重试就点我吧。".equals(text.getText().toString()));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
		assertTrue(purchased.isFinishing());
		assertEquals("加载失败", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void feedbackRefusesEmptyTextThenSendsAndThanks() throws Exception {
		settings().findViewById(R.id.set_letter_button).performClick();
		FeedbackActivity feedback = (FeedbackActivity) d.settle();
		View submit = feedback.findViewById(R.id.ideasbox_commit_button);
		// An empty submit is refused with a toast before any send.
		submit.performClick();
		assertEquals("意见内容不能为空", ShadowToast.getTextOfLatestToast());
		EditText text = (EditText) feedback.findViewById(R.id.ideasbox_edittext);
		text.setText("More serials, please.");
		submit.performClick();
		// A cleared field marks a successful send.
		until(() -> text.getText().length() == 0);
		assertEquals("我们收到了您的意见，已妥善保藏，感谢您的参与", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void feedbackServerFailureShowsItsMessage() throws Exception {
		settings().findViewById(R.id.set_letter_button).performClick();
		FeedbackActivity feedback = (FeedbackActivity) d.settle();
		EditText text = (EditText) feedback.findViewById(R.id.ideasbox_edittext);
		text.setText("Kept after a failure.");
		ReaderServer.failNext("/users/me/feedback");
		feedback.findViewById(R.id.ideasbox_commit_button).performClick();
		until(() -> "提交失败".equals(ShadowToast.getTextOfLatestToast()));
		// Text typed before a failed send is kept for another try.
		assertEquals("Kept after a failure.", text.getText().toString());
	}

	@Test
	public void aboutShowsTheAppVersion() throws Exception {
		settings().findViewById(R.id.set_about_button).performClick();
		AboutActivity about = (AboutActivity) d.settle();
		String version = d.app.getPackageManager().getPackageInfo(d.app.getPackageName(), 0).versionName;
		// The label is the installed package's version name prefixed with V.
		assertEquals("V" + version, ((TextView) about.findViewById(R.id.ver_text)).getText().toString());
	}
}
