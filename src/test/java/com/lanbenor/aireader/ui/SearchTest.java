/*
 * Checks searching from the shop's action bar. Before each test, the shop is entered, the
 * SearchView is found in the window, and its button is pressed to reveal the text box. The box
 * suggests at most three titles while typing. A submitted query or a picked suggestion opens the
 * results screen, which pages its list, shows covers and asks again for a page that failed. An
 * empty query stays on the shop, and a query that matches nothing leaves the results empty with a
 * toast.
 */
package com.lanbenor.aireader.ui;

import static org.junit.Assert.assertEquals;

import android.widget.AutoCompleteTextView;
import android.widget.ListView;

import com.framework.winsland.R;
import com.framework.winsland.common.actionbarsherlock.widget.SearchView;
import com.lanbenor.stubserver.ReaderServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Searching from the shop's action bar (issue 9, job 5). */
@RunWith(RobolectricTestRunner.class)
public class SearchTest extends ShopJobs {

	private SearchView search;
	/**
	 * This is the box the search button revealed; the suggestions' adapter is read from it.
	 */
	private AutoCompleteTextView box;

	/** The search item's button opens the box (the view's children: hint icon, box, search button, close). */
	@Before
	public void openSearch() throws Exception {
		enterShop(false);
		search = first(SearchView.class);
		search.getChildAt(2).performClick();
		box = (AutoCompleteTextView) search.getChildAt(1);
	}

	/**
	 * Setting the text fires the box's suggestion lookup; settling lets the app run.
	 */
	private void type(String text) throws Exception {
		box.setText(text);
		d.settle();
	}

	/**
	 * The same button that opened the box sends the query once the box is open.
	 */
	private void submit() throws Exception {
		search.getChildAt(2).performClick();
		d.settle();
	}

	@Test
	public void typingShowsUpToThreeSuggestions() throws Exception {
		type("qiao");
		until(() -> box.getAdapter().getCount() > 0);
		// Three suggestions appear even though the query matches more books, so the list is
		// capped.
		assertEquals(3, box.getAdapter().getCount());
		assertEquals("Lanterns over Hollow Hill", box.getAdapter().getItem(0));
	}

	@Test
	public void pickingASuggestionOpensItsResults() throws Exception {
		type("river");
		until(() -> box.getAdapter().getCount() > 0);
		// The listener is called directly with no views, just position 0, the first suggestion.
		box.getOnItemClickListener().onItemClick(null, null, 0, 0);
		d.settle();
		assertEquals(SearchReturnActivity.class, d.current.getClass());
		ListView results = view(R.id.rank_listView);
		assertEquals("Notes on River Stones", book(results, 0));
		assertEquals(1, rows(results));
	}

	@Test
	public void submittedQueryShowsItsResultsPagedWithCovers() throws Exception {
		type("qiao");
		submit();
		assertEquals(SearchReturnActivity.class, d.current.getClass());
		ListView results = view(R.id.rank_listView);
		// The first page holds 10 results, and the first shown row must carry the server's cover,
		// not the placeholder.
		until(() -> rows(results) == 10 && firstCover(results, "cover_1101.png"));
		dragUp(results);
		until(() -> rows(results) == 11);
	}

	@Test
	public void aFailedNextPageIsAskedForAgain() throws Exception {
		type("qiao");
		submit();
		ListView results = view(R.id.rank_listView);
		until(() -> rows(results) == 10);
		// Only the next search request fails. The error toast appears, and a second drag must ask
		// for the same page again and add the missing row.
		ReaderServer.failNext("/search");
		dragUp(results);
		until(() -> "获取数据出错".equals(ShadowToast.getTextOfLatestToast()));
		dragUp(results);
		until(() -> rows(results) == 11);
	}

	@Test
	public void emptySubmitShowsItsToast() throws Exception {
		submit();
		assertEquals("请输入要搜索的内容", ShadowToast.getTextOfLatestToast());
		assertEquals(BookshopMainActivity.class, d.current.getClass());
	}

	@Test
	public void queryWithNoMatchShowsTheEmptyResult() throws Exception {
		type("zzz");
		submit();
		assertEquals(SearchReturnActivity.class, d.current.getClass());
		until(() -> "没有搜到结果".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, rows((ListView) view(R.id.rank_listView)));
	}
}
