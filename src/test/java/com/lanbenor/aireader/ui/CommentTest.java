/*
 * Checks a book's comments, opened from its detail screen. The list shows the newest comment first
 * and loads the next page when dragged to its end. The tests check that a second pull while that
 * page is pending loads it only once, and that a new comment sent from the form is listed first on
 * return. They also check that a form missing its rating, text or title is refused with a toast
 * and stays open.
 */
package com.lanbenor.aireader.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.framework.winsland.R;
import com.lanbenor.aireader.protocol.bean.CommentItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** A book's comments (issue 9, job 8), opened from its detail screen. */
@RunWith(RobolectricTestRunner.class)
public class CommentTest extends ShopJobs {

	/**
	 * Set by openComments and read by title and the tests.
	 */
	private ListView list;

	@Before
	public void shop() throws Exception {
		enterShop(false);
	}

	private void openComments(long bookId, String name) throws Exception {
		openDetail(bookId, name);
		click(R.id.commentButton);
		assertEquals(GetBookCommentActivity.class, d.current.getClass());
		list = view(R.id.commentlistview);
	}

	private String title(int position) {
		return ((CommentItem) list.getItemAtPosition(position)).getComment_title();
	}

	/** The form for a new comment on a book without comments, from its comment list. */
	private void openForm() throws Exception {
		// Book 1102 starts without comments, so a comment written here is the only row on return.
		openComments(1102, "The Salt Road Detective");
		click(R.id.writebutton);
	}

	/** Fills the new comment's form and sends it. */
	private void write(float rating, String title, String content) throws Exception {
		((RatingBar) view(R.id.comment_rate_star)).setRating(rating);
		((EditText) view(R.id.comment_title)).setText(title);
		((EditText) view(R.id.comment_content)).setText(content);
		click(R.id.comment_commit_button);
	}

	@Test
	public void commentsAreListedNewestFirstAndPaged() throws Exception {
		openComments(1105, "Lantern Cycle: The Long Night Road");
		// The first page holds 10 of the book's 12 comments.
		until(() -> rows(list) == 10);
		assertEquals("12", ((TextView) view(R.id.bookcommentcount)).getText().toString());
		assertEquals("Night 12", title(0));
		// After the drags the second page arrives, and the oldest comment ends up last at row 11.
		dragUp(list);
		dragUp(list);
		until(() -> rows(list) == 12);
		assertEquals("Night 1", title(11));
	}

	@Test
	public void secondPullBeforeTheNextPageArrivesLoadsItOnce() throws Exception {
		openComments(1105, "Lantern Cycle: The Long Night Road");
		until(() -> rows(list) == 10);
		dragUp(list);
		// The two pulls are made with no settle between them, so the second comes while the next
		// page is still being asked for. Loading it twice would give 14 rows instead of 12.
		pull(list);
		pull(list);
		d.settle();
		assertEquals(12, rows(list));
	}

	@Test
	public void addedCommentIsStoredAndListedFirst() throws Exception {
		openForm();
		write(4, "Salt and ink", "A fair puzzle, fairly solved.");
		assertEquals("提交成功", ShadowToast.getTextOfLatestToast());
		// Going back returns to the comment list, which has to show the stored comment at the top.
		d.back();
		until(() -> rows(list) > 0);
		assertEquals("Salt and ink", title(0));
		assertEquals("A fair puzzle, fairly solved.", ((CommentItem) list.getItemAtPosition(0)).getComment_content());
	}

	@Test
	public void emptyOrHalfCommentIsRefused() throws Exception {
		openForm();
		// Each later call fills two of the three fields, and the toast names the one left out.
		// With no rating at all, the rating message comes first.
		write(0, "", "");
		assertEquals("请输入评分", ShadowToast.getTextOfLatestToast());
		write(3, "Only a title", "");
		assertEquals("请输入书评", ShadowToast.getTextOfLatestToast());
		write(3, "", "Only words");
		assertEquals("请输入标题", ShadowToast.getTextOfLatestToast());
		// The refusals leave the form open.
		assertFalse(d.current.isFinishing());
	}
}
