/*
 * Blocks the parent pager's touch interception for each gesture on the gallery, then hands control
 * back.
 */
package com.lanbenor.aireader.ui.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Gallery;

/**
 * The banner gallery inside a ViewPager page: while it is touched, the pager does not take its
 * horizontal swipes.
 */
public class PageGallery extends Gallery {
	private ViewPager mPager;

	public PageGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setmPager(ViewPager pager) {
		mPager = pager;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Until setmPager is called it behaves as a plain Gallery.
		if (mPager != null) {
			int action = event.getAction();
			// True on DOWN and MOVE keeps the pager out; UP or CANCEL passes false, so the next
			// swipe outside the gallery can page again.
			mPager.requestDisallowInterceptTouchEvent(action != MotionEvent.ACTION_UP
					&& action != MotionEvent.ACTION_CANCEL);
		}
		return super.onTouchEvent(event);
	}
}
