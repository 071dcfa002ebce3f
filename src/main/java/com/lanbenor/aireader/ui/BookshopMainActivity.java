/*
 * Runs the bookshop screen as a three-page ViewPager of rank, fine and category pages, and
 * forwards shop messages to whichever page has focus. Each page's controller is created lazily
 * around its inflated view. Swiping stops the page being left and starts the page selected, and
 * curFocus and curPageView track which one receives traffic. When there is no access token,
 * onStart launches an auth thread, and the data for the focused page is started only once a
 * successful auth CommonMessage reaches onUpdate. Fee-range events and other CommonMessages go to
 * the fee handler registered under "BookshopMain" when one exists.
 */
package com.lanbenor.aireader.ui;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.PagerTitleStrip;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;

import com.framework.winsland.R;
import com.framework.winsland.common.ObSender;
import com.framework.winsland.common.bean.LanbenorError;
import com.lanbenor.aireader.AireaderData;
import com.lanbenor.aireader.MessageCode;
import com.lanbenor.aireader.service.AireaderAuthThread;
import com.lanbenor.aireader.ui.bean.CommonMessage;
import com.lanbenor.aireader.ui.bean.FeeDownResult;

import java.util.ArrayList;
import java.util.Observable;

public class BookshopMainActivity extends AireaderActionBarActivity {
	private static final String TAG = BookshopMainActivity.class
			.getSimpleName();
	private ViewPager mViewPager;
	private PagerTabStrip mPagerTabStrip;

	/**
	 * Page indices must match the order views and titles are added in createViewPager; PAGEMAX is
	 * the page count.
	 */
	private final int RANK = 0, FINE = 1, CATEGORY = 2, PAGEMAX = 3;
	/**
	 * One flag per page, sized PAGEMAX in onCreate; setPrimaryItem sets a page's flag the first
	 * time it becomes the primary item.
	 */
	private boolean bGetDataArr[];
	/**
	 * Index of the page that receives updates and events; it stays -1 until onCreate sets it, and
	 * getPageView maps -1 to null.
	 */
	private int curFocus = -1;

	private BookshopRankView rankPage;
	private BookshopFineView finePage;
	private BookshopCategoryView catalogPage;
	/**
	 * Shared scratch reference that startPageData, stopPageData, onUpdate and onEvent each
	 * overwrite with the page they act on.
	 */
	private BookshopPageView curPageView;

	private View rankView;
	private View fineView;
	private View catalogView;

	/**
	 * Set in onStart when no token exists, and cleared by the next CommonMessage in onUpdate
	 * whatever its content.
	 */
	private boolean waitAuth = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, TAG + " onCreate");

		bGetDataArr = new boolean[PAGEMAX];
		for (int i = 0; i < PAGEMAX; i++) {
			bGetDataArr[i] = false;
		}

		// The views must be inflated here before anything calls instantiateView, because the page
		// controllers wrap rankView, fineView and catalogView.
		createViewPager();

		curFocus = FINE;
		mViewPager.setCurrentItem(curFocus);

		// Registration lets ObSender deliver to onUpdate; onDestroy removes it again.
		ObSender.getInstance().addObserver(this);
	}

	protected void onPause() {
		super.onPause();
	}

	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStart() {
		Log.d(TAG, TAG + " onStart");
		String access_token = AireaderData.getInstance().get_access_token();
		// A null or empty token starts authentication, and page data is then started from onUpdate
		// rather than here.
		if (access_token == null || access_token.length() == 0) {
			waitAuth = true;
			(new AireaderAuthThread(AireaderData.getInstance().get_loginMode()))
					.start();
		}

		super.onStart();
	}

	@Override
	protected void onDestroy() {
		Log.d(TAG, TAG + " onDestroy");
		ObSender.getInstance().deleteObserver(this);
		// Drop the shared fee handler, then stop each page; stopPageData passes over pages that
		// were never instantiated.
		AireaderData.getInstance().clearFeeAndDown("BookshopMain");

		for (int i = 0; i < PAGEMAX; i++) {
			stopPageData(i);
		}

		super.onDestroy();
	}

	/**
	 * Returns null for an index outside 0..2 or for a page whose controller has not been created
	 * yet.
	 */
	private BookshopPageView getPageView(int pageNum) {
		BookshopPageView curPageView = null;
		switch (pageNum) {
		case RANK:
			curPageView = rankPage;
			break;
		case FINE:
			curPageView = finePage;
			break;
		case CATEGORY:
			curPageView = catalogPage;
			break;
		default:
			break;
		}
		return curPageView;
	}

	/**
	 * An unknown index leaves curPageView unchanged.
	 */
	private void setPageView(int pageNum) {
		switch (pageNum) {
		case RANK:
			curPageView = rankPage;
			break;
		case FINE:
			curPageView = finePage;
			break;
		case CATEGORY:
			curPageView = catalogPage;
			break;
		default:
			break;
		}
	}

	/**
	 * Creates each controller at most once, so repeated calls from the adapter reuse the existing
	 * object. Only the fine page also receives the pager.
	 */
	private void instantiateView(int pageNum) {
		switch (pageNum) {
		case RANK:
			if (rankPage == null) {
				rankPage = new BookshopRankView(this, rankView);
			}
			break;
		case FINE:
			if (finePage == null) {
				finePage = new BookshopFineView(this, fineView, mViewPager);
			}
			break;
		case CATEGORY:
			if (catalogPage == null) {
				catalogPage = new BookshopCategoryView(this, catalogView);
			}
			break;
		}

		setPageView(pageNum);
	}

	@SuppressWarnings("unused")
	private void freeView(int pageNum) {
		switch (pageNum) {
		case RANK:
			if (rankPage != null)
				rankPage = null;
			break;
		case FINE:
			if (finePage != null)
				finePage = null;
			break;
		case CATEGORY:
			if (catalogPage != null)
				catalogPage = null;
			break;
		}
	}

	private void startPageData(int curPage) {
		curPageView = getPageView(curPage);
		if (curPageView == null) {
			instantiateView(curPage);
		}

		// Looked up again because instantiateView may have just created the page.
		curPageView = getPageView(curPage);
		if (curPageView != null)
			curPageView.onStart();
	}

	private void stopPageData(int curPage) {
		curPageView = getPageView(curPage);
		// Only onDestory is called and the reference is kept, so a later startPageData restarts
		// the same controller.
		if (curPageView != null)
			curPageView.onDestory();
	}

	private void createViewPager() {

		mViewPager = (ViewPager) findViewById(R.id.viewpager);
		mPagerTabStrip = (PagerTabStrip) findViewById(R.id.pagertitle);
		mPagerTabStrip.setTabIndicatorColor(Color.rgb(91, 183, 73));
		LayoutInflater mLi = LayoutInflater.from(this);
		rankView = mLi.inflate(R.layout.ar_bookshop_rank, null);
		fineView = mLi.inflate(R.layout.ar_bookshop_fine, null);
		catalogView = mLi.inflate(R.layout.ar_bookshop_category, null);
		final ArrayList<View> views = new ArrayList<View>();
		views.add(rankView);
		views.add(fineView);
		views.add(catalogView);

		final ArrayList<String> titles = new ArrayList<String>();
		titles.add(getString(R.string.sort_txt));
		titles.add(getString(R.string.fine_txt));
		titles.add(getString(R.string.type_txt));
		// The strip is fetched again by the same id, since PagerTabStrip is a PagerTitleStrip.
		PagerTitleStrip pager_title_strip = (PagerTitleStrip) findViewById(R.id.pagertitle);
		pager_title_strip.dispatchSetSelected(true);
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) {
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
				// Example: swiping from FINE (1) to CATEGORY (2) calls stopPageData(1), sets
				// curFocus to 2, then calls startPageData(2).
				stopPageData(curFocus);
				curFocus = position;
				startPageData(curFocus);
			}
		});

		PagerAdapter mPagerAdapter = new PagerAdapter() {
			@Override
			public int getCount() {
				return views.size();
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			@Override
			public void destroyItem(View container, int position, Object object) {
				((ViewPager) container).removeView(views.get(position));
			}

			@Override
			public CharSequence getPageTitle(int position) {
				return titles.get(position);
			}

			@Override
			public Object instantiateItem(View container, int position) {
				// The controller is created before its view is attached, and the view itself is
				// the key object matched by identity in isViewFromObject.
				instantiateView(position);
				((ViewPager) container).addView(views.get(position));

				return views.get(position);
			}

			@Override
			public void setPrimaryItem(View container, int position,
					Object object) {
				// Guards the flag array against positions beyond PAGEMAX.
				if (position >= 0 && position < PAGEMAX) {
					if (bGetDataArr[position] == false) {
						bGetDataArr[position] = true;
					}
				}
			}
		};
		mViewPager.setAdapter(mPagerAdapter);
	}

	public void onUpdate(Observable observable, Object data) {
		Log.d(TAG, TAG + " onUpdate observable:" + observable + " data:" + data);
		if (data instanceof CommonMessage) {
			// The first CommonMessage after an auth request ends the wait. Only an auth-app result
			// of 0 starts the focused page and stops routing there; any other message falls
			// through to the fee handler.
			if (waitAuth == true) {
				waitAuth = false;
				CommonMessage cm = (CommonMessage) data;
				if (cm.getAppid() == MessageCode.APP_ID_AIREADERAUTH && cm.getResult() == 0) {
					Log.d(TAG, "setPrimaryItem curFocus=" + curFocus);
					startPageData(curFocus);
					return;
				}
			}

			if (AireaderData.getInstance().getFeeAndDown("BookshopMain") != null)
				AireaderData.getInstance().getFeeAndDown("BookshopMain")
						.onUpdate(observable, data);
		} else {
			if (data instanceof FeeDownResult) {
				FeeDownResult fdresult = (FeeDownResult) data;
				// Only results whose context is this activity clear their fee entry; every
				// non-CommonMessage then reaches the focused page.
				if (fdresult.getContext() == this) {
					AireaderData.getInstance().clearFeeAndDown(
							TAG,
							fdresult.getContentId(),
							fdresult.getItemId());
				}

			}

			curPageView = getPageView(curFocus);
			if (curPageView != null)
				curPageView.onUpdate(observable, data);
		}
	}

	@Override
	public void onEvent(int msgCode, boolean success, Object data, LanbenorError error) {
		// Codes strictly between the fee base and max go to the fee handler. If none is
		// registered, the code is logged and still passed to the focused page.
		if (msgCode > MessageCode.MSG_BOOKSHO0P_FEE_BASE) {
			if (msgCode < MessageCode.MSG_BOOKSHO0P_FEE_MAX) {
				if (AireaderData.getInstance().getFeeAndDown("BookshopMain") != null) {
					AireaderData.getInstance().getFeeAndDown("BookshopMain")
							.onEvent(msgCode, success, data, error);
					return;
				} else {
					Log.e(TAG, TAG + " onEvent MSG_BOOKSHO0P_FEE_ " + msgCode);
				}
			}
		}

		curPageView = getPageView(curFocus);
		if (curPageView != null)
			curPageView.onEvent(msgCode, success, data, error);
	}

	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean ret = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// On the fine page, searchViewGoback gets the back key first, and a true result keeps
			// this activity open. Otherwise the activity closes and the bookshelf opens.
			if (curFocus == FINE) {
				if (!searchViewGoback()) {
					finish();
					Intent aIntent = new Intent(this, BookShelfActivity.class);
					startActivity(aIntent);
				}
			} else {
				finish();
				Intent aIntent = new Intent(this, BookShelfActivity.class);
				startActivity(aIntent);
			}
			break;
		default:
			// Back always returns true, while other keys take the superclass result.
			ret = super.onKeyUp(keyCode, event);
			break;
		}
		return ret;
	}
}
