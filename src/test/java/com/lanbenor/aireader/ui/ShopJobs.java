/*
 * Holds what the shop tests share. The servers start once per class, and enterShop makes a fresh
 * install's first start through the tips into the shop. until waits on a condition with a 60 s
 * limit, and closeScreens closes the driver after each test. The rest are helpers for looking at
 * the current screen's views and list rows, for a drag that scrolls a list to its end, and for
 * checking the reader intent, the pay popup and loaded covers. Every helper goes through d, which
 * only enterShop sets, so a subclass calls it first.
 */
package com.lanbenor.aireader.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.framework.winsland.R;
import com.lanbenor.android.fbreader.FBReader;
import com.lanbenor.aireader.AireaderPrefs;
import com.lanbenor.aireader.AppDriver;
import com.lanbenor.aireader.Jobs;
import com.lanbenor.aireader.ui.bean.BookItemInfo;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.BeforeClass;

/** What the shop job tests share: the stub servers, a first start into the shop, and looking at its views. */
public abstract class ShopJobs {

	/**
	 * Null until enterShop runs; closeScreens checks for that.
	 */
	protected AppDriver d;

	@BeforeClass
	public static void servers() throws Exception {
		AppDriver.servers();
	}

	/**
	 * A first start of a new install (the settings singleton outlives a test, so it is told so): the
	 * splash signs in as a new reader, the first-entry tips take the user's pick (original or
	 * publish), the shop opens.
	 */
	protected void enterShop(boolean original) throws Exception {
		Jobs.newInstall();
		AireaderPrefs.getInstance().setBoolean(AireaderPrefs.FIRST_ENTER, true);
		d = new AppDriver(true);
		d.launch();
		// The tips come after the splash's sign-in, which the servers answer at their own pace, so
		// the test waits instead of checking once.
		until(() -> d.current instanceof FirstEnterTipsActivity);
		d.current.findViewById(original ? R.id.native_image : R.id.publication_image).performClick();
		d.current.findViewById(R.id.FirstEnterReg_Button_Ok).performClick();
		// Settling lets the confirmation start the shop before its class is checked.
		d.settle();
		assertEquals(BookshopMainActivity.class, d.current.getClass());
		// The main list counts as loaded only past 2 entries, so callers find book rows in it.
		until(() -> ((ListView) view(R.id.listView_main)).getCount() > 2);
	}

	/** Lets the app run until cond holds (the servers answer at their own pace); fails after 60 s. */
	protected void until(BooleanSupplier cond) throws Exception {
		// d.until returns false when the time runs out. The failure then names the screen and its
		// texts.
		if (!d.until(cond, 60000))
			fail("still waiting on " + d.current.getClass().getSimpleName() + d.texts());
	}

	/** The screens end with the test: the shop's timers and observers stay out of the next one. */
	@After
	public void closeScreens() {
		// Null when the test failed before enterShop set the driver.
		if (d != null)
			d.close();
	}

	/** The book's detail screen, opened as a banner or the shelf opens it, once it shows the book. */
	protected void openDetail(long bookId, String name) throws Exception {
		// The book id goes in as a string extra, the form the detail screen receives.
		d.open(new Intent(d.current, BookshopBookdetailActivity.class).putExtra("bookId", "" + bookId).putExtra("bookName", name));
		// The scroll layout becomes visible once the screen has its book, so callers can read
		// fields straight after.
		until(() -> view(R.id.bookscrollviewlayout).getVisibility() == View.VISIBLE);
	}

	/** The name of the book at position in the list, once the list has it. */
	protected String book(AdapterView<?> list, int position) throws Exception {
		// Both checks matter: the position has to exist, and its item has to be a BookItemInfo
		// rather than another kind of row, before it is cast.
		until(() -> list.getCount() > position && list.getItemAtPosition(position) instanceof BookItemInfo);
		return ((BookItemInfo) list.getItemAtPosition(position)).getName();
	}

	@SuppressWarnings("unchecked")
	protected <T extends View> T view(int id) {
		// The caller's variable picks T. An id whose view is of another type fails with
		// ClassCastException where the result is assigned.
		return (T) d.current.findViewById(id);
	}

	/** A tap on the view with this id, then the app runs. */
	protected void click(int id) throws Exception {
		view(id).performClick();
		d.settle();
	}

	/** The list's rows that are items (not its header or footer views). */
	protected static int rows(ListView list) {
		// Example: 12 comments with one footer give a count of 13 but 12 rows.
		return list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	protected <T extends View> T first(Class<T> c) {
		// This is the first view of that class in the current window, taken from the list
		// AppDriver.all fills; it fails if there is none.
		return AppDriver.all(d.current.getWindow().getDecorView(), c, new ArrayList<T>()).get(0);
	}

	/** A drag up (see pull), then the app runs. */
	protected void dragUp(View list) throws Exception {
		pull(list);
		d.settle();
	}

	/**
	 * A user's slow drag up the list by 3000 px (each move batches the one before it, as a touch
	 * stream does), held still, then let go: the list scrolls to its end and comes to rest.
	 */
	protected static void pull(View list) {
		long t = SystemClock.uptimeMillis();
		// The drag starts halfway across and 10 px above the list's bottom edge.
		int x = list.getWidth() / 2, y = list.getHeight() - 10;
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 20; i++) {
			// Move i is sent at t+100i with y-150i+75, and its batched point at t+100i+50 with
			// y-150i. After 20 moves the finger is 3000 px up at t+2050.
			MotionEvent move = MotionEvent.obtain(t, t + i * 100, MotionEvent.ACTION_MOVE, x, y - i * 150 + 75, 0);
			move.addBatch(t + i * 100 + 50, x, y - i * 150, 1, 1, 0);
			list.dispatchTouchEvent(move);
		}
		// The finger holds at y-3000 until t+3000, almost a second after the last move. Lifting
		// with no speed gives no fling, so the list stops where the drag left it.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 3000, MotionEvent.ACTION_MOVE, x, y - 3000, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 3000, MotionEvent.ACTION_UP, x, y - 3000, 0));
	}

	/** The app has just started the reader on the book file (path under the books folder). */
	protected void assertReaderStarted(String path) {
		// This takes the intent off the queue, so a second call sees the next start. It throws a
		// NullPointerException if nothing was started.
		Intent reader = shadowOf(d.app).getNextStartedActivity();
		assertEquals(FBReader.class.getName(), reader.getComponent().getClassName());
		assertEquals(BookShelfActivity.BookFilePath + path, reader.getStringExtra("BookPath"));
	}

	/** The pay popup is up, offering the named book. */
	protected void assertPaymentOffered(String book) {
		PopupWindow pay = shadowOf(d.app).getLatestPopupWindow();
		assertTrue(pay != null && pay.isShowing());
		String shown = "";
		for (TextView t : AppDriver.all(pay.getContentView(), TextView.class, new ArrayList<TextView>()))
			shown += t.getText();
		// The book's name is shown inside 《》 brackets. The assertion message prints all the
		// popup's text when it is missing.
		assertTrue(shown, shown.contains("《" + book + "》"));
	}

	/** Whether the list's first shown row has the server's cover file. */
	protected static boolean firstCover(ListView list, String file) {
		// False when the list has no rows yet, so it can be polled inside until.
		return list.getChildCount() > 0 && shows((ImageView) list.getChildAt(0).findViewById(R.id.book_cover), file);
	}

	/** Whether the image view shows the server's image file (not the placeholder it starts with). */
	protected static boolean shows(ImageView v, String file) {
		// The tag carries the image's address, checked by its ending. A drawable created from a
		// resource id is the placeholder; the server's image reports -1.
		return String.valueOf(v.getTag()).endsWith("/files/images/" + file) && shadowOf(v.getDrawable()).getCreatedFromResId() == -1;
	}
}
