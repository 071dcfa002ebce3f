/*
 * Drives the shop screens under Robolectric. Each test enters the shop through enterShop, then
 * switches the ViewPager page or taps a row. It then asserts on the activity on top (d.current),
 * its header texts and its list rows. Every tap and page change is followed by d.settle() before
 * anything is checked. Conditions that depend on server answers are polled with until rather than
 * asserted at once. Some tests make ReaderServer fail a path, or hold its answers, to reach the
 * error and race paths.
 */
package com.lanbenor.aireader.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.framework.winsland.R;
import com.framework.winsland.common.http.HttpReqManager;
import com.lanbenor.aireader.protocol.bean.CategoryItem;
import com.lanbenor.aireader.ui.widget.PageGallery;
import com.lanbenor.aireader.ui.widget.PageIndicator;
import com.lanbenor.stubserver.ReaderServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** The shop's pages (issue 9, jobs 2-4): fine, categories, ranks, and the ranked lists they open. */
@RunWith(RobolectricTestRunner.class)
public class ShopPagesTest extends ShopJobs {

	/** Taps the row at position, as the list's own click does. */
	private void tap(AdapterView<?> list, int position) throws Exception {
		// getChildAt counts from the first visible row, not from the adapter's start, so the
		// adapter position is shifted. With row 3 first on screen, position 5 is child 2. A row
		// that is not laid out gives a null view here.
		list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, 0);
		d.settle();
	}

	/**
	 * Switches the shop's pager by index; the tests use 0 for the rank list and 2 for the category
	 * grid.
	 */
	private void page(int index) throws Exception {
		((ViewPager) view(R.id.viewpager)).setCurrentItem(index);
		d.settle();
	}

	@Test
	public void fineBannerAdvancesWithItsIndicatorAndImages() throws Exception {
		enterShop(false);
		PageGallery banner = view(R.id.viewFlow);
		PageIndicator dots = view(R.id.viewflowindic);
		until(() -> dots.getVisibility() == View.VISIBLE && banner.getSelectedView() != null
				&& shows((ImageView) banner.getSelectedView(), "gallery_pub.png")
				&& shows((ImageView) view(R.id.smallrecommend_imageview), "header_small.png"));
		// The indicator's private count field, read by reflection, shows the banner has two
		// entries.
		assertEquals(2, (int) (Integer) ReflectionHelpers.getField(dots, "count"));
		int at = banner.getSelectedItemPosition();
		until(() -> banner.getSelectedItemPosition() == at + 1);
		// The banner position keeps rising while the indicator wraps by its count. When the banner
		// moves from 1 to 2, the selected dot is (1 + 1) % 2 = 0.
		assertEquals((at + 1) % 2, (int) (Integer) ReflectionHelpers.getField(dots, "selected"));
	}

	@Test
	public void fineBookOpensItsDetailAndRankBannerItsList() throws Exception {
		enterShop(false);
		tap((ListView) view(R.id.listView_main), 1);
		assertEquals(BookshopBookdetailActivity.class, d.current.getClass());
		assertEquals("A Short Atlas of Winds", ((TextView) view(R.id.detail_name_txtview)).getText().toString());
		d.back();
		PageGallery banner = view(R.id.viewFlow);
		// Banner entries repeat every two positions and the rank banner sits at the odd ones, so
		// an even position is moved one step on: selected 4 clicks 5, selected 3 clicks 3.
		int rankItem = banner.getSelectedItemPosition() % 2 == 1 ? banner.getSelectedItemPosition() : banner.getSelectedItemPosition() + 1;
		// The view argument is null; only the position picks the banner entry.
		banner.performItemClick(null, rankItem, 0);
		d.settle();
		assertEquals(BookshopCategoryRankActivity.class, d.current.getClass());
		assertEquals("Publish: finest", ((TextView) view(R.id.sethead_textview)).getText().toString());
		assertEquals("The best rated publish books", ((TextView) view(R.id.recommend_head_textview)).getText().toString());
		assertEquals("A Short Atlas of Winds", book((ListView) view(R.id.categoryrank_listView), 1));
	}

	@Test
	public void fineHeaderTapOpensNothingAndFooterTapLoadsTheNextPageOnce() throws Exception {
		enterShop(true);
		ListView list = view(R.id.listView_main);
		until(() -> rows(list) == 10);
		// Position 0 is the list's header, so tapping it must leave the main activity on top.
		tap(list, 0);
		assertEquals(BookshopMainActivity.class, d.current.getClass());
		// The footer is the last adapter position and may have no laid-out child, so its view is
		// built from the adapter instead of going through tap.
		list.performItemClick(list.getAdapter().getView(list.getCount() - 1, null, list), list.getCount() - 1, 0);
		until(() -> rows(list) > 10);
		// Settling again after the rows grew, and still counting 11, shows the footer tap queued
		// one next page and not two.
		d.settle();
		assertEquals(11, rows(list));
	}

	@Test
	public void rankSwitchedWhileItsNextPageLoadsListsOnlyTheNewChoice() throws Exception {
		enterShop(true);
		page(0);
		ListView ranks = view(R.id.rank_listView);
		until(() -> rows(ranks) == 10);
		Spinner nav = first(Spinner.class);
		// Answers reach the app under the request manager's lock: held here, the next page stays in flight.
		synchronized (HttpReqManager.getInstance()) {
			// Inside the lock the next page is requested, the spinner switches to choice 0 and the
			// main looper runs that switch, while the page answer cannot be delivered yet.
			pull(ranks);
			nav.getOnItemSelectedListener().onItemSelected(nav, null, 0, 0);
			shadowOf(Looper.getMainLooper()).idle();
		}
		d.settle();
		// The stale page answer arrives only after the lock is released; four rows means it was
		// dropped rather than appended to the new choice's list.
		assertEquals(4, rows(ranks));
	}

	@Test
	public void categoryOpensItsRankedBooksPaged() throws Exception {
		enterShop(true);
		page(2);
		GridView grid = view(R.id.catalogGridview);
		until(() -> grid.getCount() > 0);
		assertEquals("Fantasy", ((CategoryItem) grid.getItemAtPosition(0)).getName());
		assertEquals("11本", ((TextView) grid.getChildAt(0).findViewById(R.id.catalog_book_num_textview)).getText().toString());
		tap(grid, 0);
		assertEquals("Fantasy", ((TextView) view(R.id.sethead_textview)).getText().toString());
		ListView list = view(R.id.categoryrank_listView);
		until(() -> rows(list) == 10);
		// Dragging up past the last row requests the next page, growing the list from 10 to 11
		// rows.
		dragUp(list);
		until(() -> rows(list) == 11);
	}

	@Test
	public void sortRankShowsCoversPagesAndOpensTheDetail() throws Exception {
		enterShop(true);
		page(0);
		ListView ranks = view(R.id.rank_listView);
		// Waits for the ten rows and the first row's cover together, so the assertions below see
		// both.
		until(() -> rows(ranks) == 10 && firstCover(ranks, "cover_1104.png"));
		assertEquals("The Quiet Blade of Qinghe", book(ranks, 0));
		dragUp(ranks);
		until(() -> rows(ranks) == 13);
		// After the drag the list has scrolled, so the first visible row is tapped; tap can only
		// reach rows that have a child view.
		tap(ranks, ranks.getFirstVisiblePosition());
		assertEquals(BookshopBookdetailActivity.class, d.current.getClass());
	}

	@Test
	public void failedListLoadIsRetriedByTappingItsText() throws Exception {
		enterShop(false);
		page(2);
		GridView grid = view(R.id.catalogGridview);
		until(() -> grid.getCount() > 0);
		// The next request to this collection path fails, so the category's first load shows the
		// error text.
		ReaderServer.failNext("/ireader/collection/2001");
		tap(grid, 0);
		TextView failed = (TextView) ((View) view(R.id.loading_at_LinearLayout)).findViewById(R.id.loading_txt);
		until(() -> failed.getText().toString().equals("获取数据失败，想重试就点我吧。"));
		failed.performClick();
		// Checked without until: the retry's rows are expected on the list as soon as performClick
		// returns.
		assertEquals("The Clockmaker's Garden", book((ListView) view(R.id.categoryrank_listView), 0));
	}

	@Test
	public void newAndHotButtonsOpenTheirRanks() throws Exception {
		enterShop(true);
		click(R.id.newbook_btn);
		assertEquals("新书", ((TextView) view(R.id.sethead_textview)).getText().toString());
		assertEquals("Lantern Cycle: The Last Wick", book((ListView) view(R.id.categoryrank_listView), 0));
		// d.back returns to the shop so the second button is tapped from the same screen as the
		// first.
		d.back();
		click(R.id.hotbook_btn);
		assertEquals("热销", ((TextView) view(R.id.sethead_textview)).getText().toString());
		assertEquals("Letters from the Orbital Farm", book((ListView) view(R.id.categoryrank_listView), 0));
	}
}
