/*
 * Gives the job tests one driver over the app and a record of everything posted on the ObSender
 * bus. A test builds a Jobs, which does four things in order: it clears the named books from the
 * database and the disk, resets the sign-in values, starts an AppDriver, and registers itself as
 * an observer before launching. The helpers drive whatever screen driver.current holds and call
 * driver.settle after each touch, so the app's answers have run before the next step reads the
 * screen. close, run by Case after each test, unhooks the observer, destroys the driver's services
 * and clears the stubbed payment result.
 */
package com.lanbenor.aireader;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.app.Service;
import android.content.Intent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.framework.winsland.R;
import com.framework.winsland.common.ObSender;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanbenor.aireader.alix.AlixDemo;
import com.lanbenor.aireader.ui.BookShelfActivity;
import com.lanbenor.aireader.ui.BookshopBookdetailActivity;
import com.lanbenor.aireader.ui.bean.BookItemInfo;
import com.lanbenor.aireader.ui.bean.FeeDownResult;
import com.lanbenor.fbreader.library.BooksDatabase;

import java.io.File;
import java.io.FileReader;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.BeforeClass;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The user's steps the job tests share, and what the app posts on its bus meanwhile. */
public class Jobs implements Observer {
	/** A job test class: the stub servers for the JVM, and each test's app closed after it. */
	public abstract static class Case {
		Jobs jobs;

		@BeforeClass
		public static void servers() throws Exception {
			// Runs once per test class, before any Jobs exists, because the AppDriver built in the
			// Jobs constructor talks to these servers.
			AppDriver.servers();
		}

		@After
		public void close() {
			jobs.close();
		}
	}

	/**
	 * Handed to AlixDemo.setResultForTest so that the next payment reports success; close sets the
	 * result back to null.
	 */
	static final String PAID = "resultStatus={9000};memo={};result={success=\"true\"&sign=\"s\"}";
	final AppDriver driver;
	/**
	 * Copy-on-write so update can append while event iterates without a
	 * ConcurrentModificationException. The list only grows until a test clears it, so event
	 * returns the earliest match.
	 */
	final List<Object> events = new CopyOnWriteArrayList<Object>();
	/**
	 * Fetched once at construction; offShelf fetches its own because it is static.
	 */
	final BooksDatabase db = AireaderData.getInstance().getMyDatabase();

	/**
	 * Signs in on the device (Wi-Fi or not) and listens on the bus. The database and book files
	 * outlive a test in this JVM, so the given books are first taken off the shelf and the disk.
	 */
	Jobs(boolean wifi, String... fresh) throws Exception {
		// Must run before the driver launches, or a book left by an earlier test in this JVM would
		// already be on the shelf.
		offShelf(fresh);
		newInstall();
		driver = new AppDriver(wifi);
		// Registered before launch so that events posted while the app starts are recorded too.
		ObSender.getInstance().addObserver(this);
		driver.launch();
	}

	/** A new install: the device signs in as a new reader (the servers keep their users for the JVM). */
	public static void newInstall() {
		// With both tokens null the app has nothing to sign in with and must register again; the
		// user id and registration code go as well, so the device counts as a new reader.
		AireaderData.getInstance().set_access_token(null);
		AireaderData.getInstance().set_device_token(null);
		CmreadData.getInstance().set_userid(null);
		CmreadData.getInstance().set_regcode(null);
	}

	/** Takes the books off the shelf and the disk (the database and book files outlive a test in this JVM). */
	public static void offShelf(String... cids) throws Exception {
		BooksDatabase db = AireaderData.getInstance().getMyDatabase();
		for (String cid : cids) {
			// Each delete looks the local book id up again from the content id, so marks, state
			// and the book row are all removed for the same book.
			db.deleteYzlBookMark(db.checkBookContent_id(cid));
			db.deleteYzlBookState(db.checkBookContent_id(cid));
			db.deleteBooks(db.checkBookContent_id(cid));
			// A chapter book is stored as a folder named by the content id, and a whole book as a
			// single file with one of these endings. Both forms are removed, whichever one the
			// book used.
			FileUtils.deleteFolderFile(BookShelfActivity.BookFilePath + cid, true);
			for (String ext : new String[] { ".yzl", ".yzl1", ".meb" })
				new File(BookShelfActivity.BookFilePath + cid + ext).delete();
			// Also drops any chapter downloads still queued for this content id.
			AireaderData.getInstance().cancelDownChapterLst(cid);
		}
	}

	public void update(Observable o, Object data) {
		// Records every object posted on the bus, whatever its type, in arrival order.
		events.add(data);
	}

	/** Ends the test's app: its services stop, payments are unpaid again. */
	void close() {
		ObSender.getInstance().deleteObserver(this);
		// Only the services the driver started are destroyed, by calling onDestroy directly rather
		// than through a controller.
		for (Service s : driver.services.values())
			s.onDestroy();
		AlixDemo.setResultForTest(null);
	}

	<T> T event(Class<T> type) {
		// Returns the first recorded event of the type, or null when there is none. Tests clear
		// events before an action so that the first match belongs to that action.
		for (Object e : events)
			if (type.isInstance(e))
				return type.cast(e);
		return null;
	}

	int result() {
		// Throws a NullPointerException when no FeeDownResult was posted, so a test that calls
		// this fails instead of reading a default value.
		return event(FeeDownResult.class).getResult();
	}

	/** Runs the app until the condition holds (20 s at most). */
	void until(BooleanSupplier done) throws Exception {
		// Limit of 20000 ms; the driver keeps running the app until done returns true.
		driver.until(done, 20000);
	}

	/**
	 * A China Mobile SIM in the phone, as the app reads it when it starts (its device-info helper
	 * outlives the test's Application in this JVM, so the values are handed over here).
	 */
	static void cmccSim() {
		String imsi = "460001234567890";
		Application app = RuntimeEnvironment.getApplication();
		// The permission is granted so that the app's read of the subscriber id is allowed.
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSubscriberId(imsi);
		// The same id is also set on both data holders, which outlive the Application and would
		// otherwise keep a stale value.
		AireaderData.getInstance().set_imsi(imsi);
		CmreadData.getInstance().set_imsi(imsi);
		AireaderData.getInstance().set_loginMode(0);
	}

	/** A book as the shop's lists hand it to the detail screen (the catalogue's fields). */
	static BookItemInfo listed(long bookId) throws Exception {
		// Reads the stub servers' catalogue from a path relative to the working directory and
		// builds the item from the entry whose bookId matches. Fields the catalogue does not hold
		// are passed as 0, an empty string or null. An unknown id returns null.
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

	Activity detail(long bookId) throws Exception {
		// The detail screen receives the book as its bookInfo extra, the same way a shop list
		// passes it.
		return driver.open(new Intent(driver.app, BookshopBookdetailActivity.class).putExtra("bookInfo", listed(bookId)));
	}

	void click(int id) throws Exception {
		// The view is looked up on the current screen; settle then lets the app handle the click's
		// effects before returning.
		driver.current.findViewById(id).performClick();
		driver.settle();
	}

	/** From the detail screen to the chapter list, then a tap on the row with this title. */
	void tapChapter(String title) throws Exception {
		click(R.id.detail_goto_chapterlist_btn);
		tapRow(title);
	}

	/** A tap on the chapter list's row with this title. */
	void tapRow(String title) throws Exception {
		ListView list = (ListView) driver.current.findViewById(R.id.chapterlist_listView);
		int row = 0;
		// The title must be on a row already laid out as a child: the search counts up from 0 with
		// no bound, so a missing title runs off the end into a null row.
		while (!title.equals(((TextView) list.getChildAt(row).findViewById(R.id.chapter_name)).getText().toString()))
			row++;
		// The row's index is passed as both its position and its id.
		list.performItemClick(list.getChildAt(row), row, row);
		driver.settle();
	}

	/** Ticks the pay popup's choice (0 Alipay, 1 phone bill; its single check box otherwise) and confirms. */
	void pay(int choice) throws Exception {
		View popup = shadowOf(driver.app).getLatestPopupWindow().getContentView();
		// Index 0 is the lone check box; choice 0 ticks ids[1] and choice 1 ticks ids[2], which is
		// why the loop below compares i with choice + 1.
		int[] ids = { R.id.pay_path_radio_check, R.id.pay_path_radio_alipay, R.id.pay_path_radio_cmread };
		for (int i = 0; i < ids.length; i++)
			if (popup.findViewById(ids[i]).isShown() && (i == 0 || i == choice + 1))
				((CompoundButton) popup.findViewById(ids[i])).setChecked(true);
		popup.findViewById(R.id.pay_path_button_ok).performClick();
		driver.settle();
	}

	/** A free whole book fetched as the download queue does (the server shelves it), on the local shelf. */
	long shelved(String cid) throws Exception {
		// Fetched from the stub server with the current tokens, so this must be called after the
		// driver has signed in.
		byte[] book = new URL(bookUrl(cid)).openStream().readAllBytes();
		Files.write(new File(BookShelfActivity.BookFilePath + cid + ".yzl").toPath(), book);
		// Adds the file to the database as content id cid with the title "b" + cid, and returns
		// the new local book id.
		return db.insertYzlBookInfo("b" + cid, cid, 0, 0, "", 0, "", 0, "a", null);
	}

	/** The whole book's download address, as the download queue is given it for the signed-in device. */
	static String bookUrl(String cid) {
		// Built from the tokens the device holds at call time.
		return AireaderProtocol.BASE_URL + "/users/me/ireader/" + cid + "/download/0?access_token="
				+ AireaderData.getInstance().get_access_token() + "&device_token=" + AireaderData.getInstance().get_device_token();
	}

	/** The text of the latest purchase-result toast. */
	static String toast() {
		// Reads the text field of the custom toast view; this fails if the latest toast has no
		// such view.
		return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.buy_sucess_str)).getText().toString();
	}
}
