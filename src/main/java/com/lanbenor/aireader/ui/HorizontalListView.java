/*
 * Children are placed side by side starting at x = -mOffset, and mOffset is always kept between 0
 * and the total child width minus the view width. Touches go through a GestureDetector in
 * dispatchTouchEvent: a drag shifts the offset directly, while a fling runs a Scroller that
 * computeScroll reads on every frame. A data change rebuilds every child in the next onLayout,
 * with no view reuse.
 */
package com.lanbenor.aireader.ui;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ScrollView;
import android.widget.Scroller;

/**
 * A row of the adapter's items side by side that scrolls and flings horizontally. A tap reports
 * the item's position to the OnItemClickListener. While it is dragged sideways, the ScrollView
 * around it (setMyScrollView) does not take the touch. A data change lays the items out again.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {
	private ListAdapter mAdapter;
	private ScrollView myScrollView;
	/**
	 * Pixels scrolled past the left edge of the first item.
	 */
	private int mOffset = 0;
	/**
	 * Set by the observer and consumed by the next onLayout, so several changes lead to a single
	 * rebuild.
	 */
	private boolean mDataChanged = false;
	private Scroller mScroller;
	private GestureDetector mGesture;

	private DataSetObserver mObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			mDataChanged = true;
			requestLayout();
		}

		@Override
		public void onInvalidated() {
			onChanged();
		}
	};

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
		mGesture = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// Stops a running fling, so a touch catches the list. Returning true lets the
				// detector deliver the later scroll, fling and tap events.
				mScroller.forceFinished(true);
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// Only a mostly horizontal drag claims the touch from the outer ScrollView;
				// dispatchTouchEvent releases it on up or cancel.
				if (myScrollView != null && Math.abs(distanceX) > Math.abs(distanceY)) {
					myScrollView.requestDisallowInterceptTouchEvent(true);
				}
				// distanceX is positive when the finger moves left, so the offset grows and the
				// content follows the finger; for example, a 15-pixel move to the left turns
				// offset 40 into 55.
				setOffset(mOffset + (int) distanceX);
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// The velocity is negated because the offset moves opposite to the finger, and the
				// fling is bounded to the range 0 to maxOffset. invalidate leads to computeScroll,
				// which applies the fling.
				mScroller.fling(mOffset, 0, (int) -velocityX, 0, 0, maxOffset(), 0, 0);
				invalidate();
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				// Children hold the adapter items 0 to count-1 in order, so the child index is the
				// adapter position. Only the tap's x coordinate is tested.
				for (int i = 0; i < getChildCount(); i++) {
					View child = getChildAt(i);
					if (e.getX() >= child.getLeft() && e.getX() < child.getRight()) {
						performItemClick(child, i, mAdapter.getItemId(i));
						return true;
					}
				}
				return false;
			}
		});
	}

	public void setMyScrollView(ScrollView scrollView) {
		myScrollView = scrollView;
	}

	@Override
	public ListAdapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mObserver);
		}
		mAdapter = adapter;
		// adapter must not be null, since registering the observer on it would throw. A new
		// adapter scrolls back to the start and forces a rebuild.
		mAdapter.registerDataSetObserver(mObserver);
		mOffset = 0;
		mObserver.onChanged();
	}

	@Override
	public View getSelectedView() {
		return null;
	}

	@Override
	public void setSelection(int position) {
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (mAdapter == null) {
			return;
		}
		if (mDataChanged) {
			mDataChanged = false;
			removeAllViewsInLayout();
			// Every item's view is created fresh with a null convertView, all at once, whatever
			// the view's width.
			for (int i = 0; i < mAdapter.getCount(); i++) {
				View child = mAdapter.getView(i, null, this);
				LayoutParams params = child.getLayoutParams();
				if (params == null) {
					// Items without their own layout params wrap their width and fill the height.
					params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
				}
				addViewInLayout(child, -1, params, true);
				// The width is at most the view's width, and the height is exactly the view's
				// height.
				measureChild(child, MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.AT_MOST),
						MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY));
			}
		}
		// Reapplied even without a data change, so that the offset is clamped again after the
		// view's size changes.
		setOffset(mOffset);
	}

	/**
	 * Scrolls to offset pixels from the first item, kept between the first and the last item.
	 */
	private void setOffset(int offset) {
		// For example, three items 120 pixels wide in a 300-pixel view give a maxOffset of 60, so
		// setOffset(100) stores 60 and setOffset(-5) stores 0.
		mOffset = Math.max(0, Math.min(offset, maxOffset()));
		int x = -mOffset;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.layout(x, 0, x + child.getMeasuredWidth(), child.getMeasuredHeight());
			x += child.getMeasuredWidth();
		}
		invalidate();
	}

	private int maxOffset() {
		int width = 0;
		for (int i = 0; i < getChildCount(); i++) {
			width += getChildAt(i).getMeasuredWidth();
		}
		// Content narrower than the view gives 0, so it cannot scroll.
		return Math.max(0, width - getWidth());
	}

	@Override
	public void computeScroll() {
		// computeScrollOffset stays true while the fling runs; setOffset invalidates the view, so
		// computeScroll is called again on the next frame until the fling is done.
		if (mScroller.computeScrollOffset()) {
			setOffset(mScroller.getCurrX());
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// The detector sees every event first, and super still dispatches the event to the
		// children; the event counts as handled if either one handled it.
		boolean handled = mGesture.onTouchEvent(ev);
		int action = ev.getAction();
		if (myScrollView != null && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)) {
			// Ending the gesture gives the outer ScrollView back its right to intercept touches.
			myScrollView.requestDisallowInterceptTouchEvent(false);
		}
		return super.dispatchTouchEvent(ev) || handled;
	}
}
