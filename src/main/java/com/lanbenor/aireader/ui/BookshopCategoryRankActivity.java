/*
 * Shows one book rank or category as a paged list. onCreate reads the rank id, title and
 * description from the Intent, builds a list with an optional description header and a loading
 * footer, and asks for the first page with GetRank. Replies come back through onEvent, which
 * appends each page of books, sends one GetImage request for that page's covers, and fills in each
 * book's image URL when that reply returns. More pages are requested by scrolling to the footer,
 * by tapping it, or by tapping the full-screen loading text after a failure. GetLstOff guards all
 * of these, so at most one rank request is pending at a time. Tapping a book logs an analytics
 * event and opens the detail screen.
 */
package com.lanbenor.aireader.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.framework.winsland.R;
import com.framework.winsland.common.BaseActivity;
import com.framework.winsland.common.bean.LanbenorError;
import com.framework.lanbenor.common.media.LoadingImage;
import com.framework.winsland.common.protocol.ProtRecycle;
import com.umeng.analytics.MobclickAgent;
import com.lanbenor.aireader.AireaderData;
import com.lanbenor.aireader.AireaderPrefs;
import com.lanbenor.aireader.MessageCode;
import com.lanbenor.aireader.bitmapfun.util.DownLoadImgCache;
import com.lanbenor.aireader.protocol.GetImage;
import com.lanbenor.aireader.protocol.GetRank;
import com.lanbenor.aireader.protocol.bean.BookInfo;
import com.lanbenor.aireader.protocol.bean.ImageResInd;
import com.lanbenor.aireader.protocol.bean.Rank;
import com.lanbenor.aireader.ui.adapter.BookListAdapter;
import com.lanbenor.aireader.ui.bean.BookItemInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Set;

/**
 * Extends BaseActivity, whose onEvent and onUpdate callbacks receive the results of the requests
 * created here with this as the listener.
 */
public class BookshopCategoryRankActivity extends BaseActivity {

	private static final String TAG = BookshopCategoryRankActivity.class
			.getSimpleName();

	private LoadingImage loadCoverIcon;
	private ArrayList<BookItemInfo> bookItemList;

	/**
	 * Cover size in pixels, read once at class load from the AireaderData singleton for the
	 * book_icon key; both the image cache and every GetImage request use it.
	 */
	static final int ITEM_W = AireaderData.getInstance().getImageFixWidth(GetImage.book_icon);
	static final int ITEM_H = AireaderData.getInstance().getImageFixHeight(GetImage.book_icon);

	private ListView listView;
	/**
	 * Maps each book's image_pkg, as a string, to its list entry, so the GetImage reply, keyed the
	 * same way, can set the cover URL on the right item.
	 */
	private HashMap<String, BookItemInfo> reqBookMap;

	private String RankId = null;
	/**
	 * Offset of the page to request next; it becomes the adapter count when the footer scrolls
	 * into view.
	 */
	private int LstOff = 0;
	/**
	 * Number of books asked for per GetRank request.
	 */
	private int PageItems = 10;
	/**
	 * Total books in the rank, as reported by the last reply; once the list holds this many, the
	 * footer is removed.
	 */
	private int bookLstTotal = 0;
	private String CategoryTitle;
	private String recommendDescription;
	private TextView titleView;
	private ImageButton backBtn;
	private View footerView;
	private View headerView;
	private TextView recommendHeaderTextview;
	private RotateAnimation mAnimation;
	private BookListAdapter booklistAdapter;

	private Context mycontext;

	/**
	 * Requests PageItems books starting at LstOff. The request is registered under TAG so
	 * onDestroy can remove it, and its reply reaches onEvent with the GETRANK code.
	 */
	private void getRank() {
		new GetRank(MessageCode.MSG_BOOKSHO0P_CATEGORYRANK_GETRANK, RankId, LstOff,
				PageItems, this).AddRecycle(TAG);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.ar_bookshop_categoryrank);
		mycontext = this;
		Intent intent = this.getIntent();
		RankId = intent.getStringExtra("catagroyid");
		CategoryTitle = intent.getStringExtra("catagroyname");
		// An empty description hides the header below.
		recommendDescription = intent.getStringExtra("description");

		titleView = (TextView) findViewById(R.id.sethead_textview);
		titleView.setText(CategoryTitle);
		backBtn = (ImageButton) findViewById(R.id.sethead_return_button);
		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// One spinner animation shared by the footer and full-screen loading images: a linear 0 to
		// 359 degree turn about the view centre, 800 ms per turn, repeating until cleared.
		mAnimation = new RotateAnimation(0, +359,
				Animation.RELATIVE_TO_SELF, (float) 0.5,
				Animation.RELATIVE_TO_SELF, (float) 0.5);
		mAnimation.setInterpolator(new LinearInterpolator());
		mAnimation.setRepeatCount(Animation.INFINITE);
		mAnimation.setDuration(800);
		mAnimation.setFillAfter(true);
		listView_at_LinearLayout = (LinearLayout) findViewById(R.id.listView_at_LinearLayout);
		loading_at_LinearLayout = (LinearLayout) findViewById(R.id.loading_at_LinearLayout);
		loadingImage_new = (ImageView) findViewById(R.id.loading_image);
		loadingTxt_new = (TextView) findViewById(R.id.loading_txt);
		// Starts with the full-screen loading layout shown and the list hidden; these flags track
		// which one is visible, so later code only updates the views on screen.
		listView_at_LinearLayout_Visible = false;
		loading_at_LinearLayout_Visible = true;

		loadingTxt_new.setClickable(true);
		loadingTxt_new.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Retries only when no rank request is pending; GetLstOff is reset to -1 after
				// each rank reply, success or failure.
				if (GetLstOff < 0) {
					GetLstOff = LstOff;
					getRank();
					loadingImage_new.clearAnimation();
					loadingImage_new.startAnimation(mAnimation);
					loadingTxt_new.setText("加载中 ...");
				}

			}
		});

		LayoutInflater inflater = LayoutInflater.from(this);
		headerView = inflater.inflate(R.layout.recommend_header_layout, null);
		recommendHeaderTextview = (TextView) headerView
				.findViewById(R.id.recommend_head_textview);
		if (recommendDescription.equalsIgnoreCase("")) {
			headerView.setVisibility(View.GONE);
		} else {
			headerView.setVisibility(View.VISIBLE);
			recommendHeaderTextview.setText(recommendDescription);
			headerView.setClickable(false);
		}

		footerView = inflater.inflate(R.layout.ar_list_footer, null);
		footerLoadingImage = (ImageView) footerView
				.findViewById(R.id.loading_image);
		footerLoadingTxt = (TextView) footerView
				.findViewById(R.id.loading_txt);

		bookItemList = new ArrayList<BookItemInfo>();
		reqBookMap = new HashMap<String, BookItemInfo>();
		loadCoverIcon = new DownLoadImgCache(this,
				R.drawable.listbook_normal, "iReader", ITEM_W, ITEM_H);

		listView = (ListView) findViewById(R.id.categoryrank_listView);

		// Header and footer are added before the real adapter is set, which older ListView
		// versions require; the header is only added when there is a description.
		listView.setAdapter(null);
		listView.addFooterView(footerView);
		if (!recommendDescription.equalsIgnoreCase("")) {
			listView.addHeaderView(headerView);
		}
		booklistAdapter = new BookListAdapter(this, loadCoverIcon, bookItemList);
		listView.setAdapter(booklistAdapter);


		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				int lastIndex = booklistAdapter.getCount();
				Log.d(TAG, "onScrollStateChanged lastIndex= " + lastIndex
						+ " ?= " + visibleLast + " bookLstTotal="
						+ bookLstTotal);
				// Row positions count the header. visibleLast - 1 is the position of the last
				// visible row, so after subtracting headers it equals the item count only when
				// that row is the footer. Example: one header, 10 books, footer at position 11:
				// visibleLast is 12, and 12 - 1 - 1 = 10.
				if (scrollState == SCROLL_STATE_IDLE
						|| scrollState == SCROLL_STATE_FLING) {
					// the footer is the last visible row: load the next page
					if (visibleLast - 1 - listView.getHeaderViewsCount() == lastIndex) {
						LstOff = lastIndex;
						// No request is made once all bookLstTotal books are listed.
						if (bookLstTotal > lastIndex) {
							if (GetLstOff < 0) {
								GetLstOff = LstOff;
								getRank();
								footerLoadingImage.clearAnimation();
								footerLoadingImage
										.startAnimation(mAnimation);
								footerLoadingTxt.setText("加载中 ...");
							} else {
								// A request is already pending, so this scroll is ignored.
								Log.e(TAG, TAG + " GetLstOff=" + GetLstOff);
							}
						}
					}
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				visibleCount = visibleItemCount;
				// Saved for onScrollStateChanged, which receives no positions itself.
				visibleLast = firstVisibleItem + visibleItemCount;
			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Tapping the footer loads the next page from LstOff, or retries, under the same
				// pending-request guard; tapping the header does nothing.
				if (view == footerView) {
					Log.i(TAG, "click footerView");
					if (GetLstOff < 0) {
						GetLstOff = LstOff;
						getRank();
						footerLoadingImage.clearAnimation();
						footerLoadingImage.startAnimation(mAnimation);
						footerLoadingTxt.setText("加载中 ...");
					}
				} else if (view == headerView) {
				} else {
					// position counts the header row, so the header count is subtracted before the
					// bounds check against the loaded books.
					if (bookItemList.size() <= position - listView.getHeaderViewsCount()) {
						Log.e(TAG, "bookItemList.size() error "
								+ bookItemList.size() + "<=" + position);
					} else {
						// getItemAtPosition takes the raw position, because ListView accounts for
						// its own header rows.
						BookItemInfo bookItemInfo = (BookItemInfo) listView
								.getItemAtPosition(position);
						Log.d("BookshopFineView",
								"onItemClick bookItemInfo: "
										+ bookItemInfo.getBookId() + " arg2= "
										+ position + " arg3= " + id);
						// Four fixed rank ids each send their own event with the book name. Any
						// other id sends a category event keyed by CategoryTitle, whose name is
						// chosen by the curFavoriteOrg preference.
						if (RankId != null) {
							if (RankId.equals("1008")) {
								MobclickAgent.onEvent(mycontext,
										"Original_new_book_touch",
										bookItemInfo.getName());

							} else if (RankId.equals("1004")) {
								MobclickAgent.onEvent(mycontext,
										"Publish_new_book_touch",
										bookItemInfo.getName());
							} else if (RankId.equals("1009")) {
								MobclickAgent.onEvent(mycontext,
										"Original_hot_sell_touch",
										bookItemInfo.getName());
							} else if (RankId.equals("1005")) {
								MobclickAgent.onEvent(mycontext,
										"Publish_hot_sell_touch",
										bookItemInfo.getName());
							} else {
								HashMap<String, String> eventParams = new HashMap<String, String>();
								eventParams.put(CategoryTitle,
										bookItemInfo.getName());
								if (AireaderPrefs.getInstance()
										.curFavoriteOrg()) {
									MobclickAgent
											.onEvent(
													mycontext,
													"Original_category_book_touch",
													eventParams);
								} else {
									MobclickAgent
											.onEvent(
													mycontext,
													"Publish_category_book_touch",
													eventParams);
								}

							}
						}
						// The chosen entry is passed to the detail screen as a Serializable extra
						// under bookInfo.
						Intent intent = new Intent(
								BookshopCategoryRankActivity.this,
								BookshopBookdetailActivity.class);
						Bundle bundle = new Bundle();
						bundle.putSerializable("bookInfo", bookItemInfo);
						intent.putExtras(bundle);
						startActivity(intent);
					}
				}
			}
		});

		// Marks the first page as pending before requesting it, so footer and retry taps are
		// ignored until the reply arrives.
		GetLstOff = LstOff;
		getRank();

	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// onPause clears the spinners, so while a rank request is still pending, the visible
		// spinner is restarted along with its loading text.
		if (GetLstOff >= 0) {
			if (listView_at_LinearLayout_Visible) {
				footerLoadingImage.clearAnimation();
				footerLoadingImage
						.startAnimation(mAnimation);
				footerLoadingTxt.setText("加载中 ...");
			}
			if (loading_at_LinearLayout_Visible) {
				loadingImage_new.clearAnimation();
				loadingImage_new.startAnimation(mAnimation);
				loadingTxt_new.setText("加载中 ...");
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		if (listView_at_LinearLayout_Visible) {
			footerLoadingImage.clearAnimation();
		}
		if (loading_at_LinearLayout_Visible) {
			loadingImage_new.clearAnimation();
		}
	}

	@Override
	protected void onDestroy() {
		Log.d(TAG, TAG + " onDestroy begin");
		// Removes what AddRecycle registered under TAG, then releases the list and the cover
		// cache.
		ProtRecycle.getInstance().remove(TAG);
		bookItemList.clear();
		loadCoverIcon.destroy();
		super.onDestroy();
		Log.d(TAG, TAG + " onDestroy end");
	}

	@Override
	public void onUpdate(Observable observable, Object data) {
		Log.d(TAG, TAG + " onUpdate observable:" + observable + " data:" + data);
	}

	@Override
	public void onEvent(int msgCode, boolean success, Object data,
			LanbenorError error) {
		// Any rank reply ends the pending request. On failure, the visible loading text becomes a
		// tap-to-retry prompt, which the footer and loadingTxt_new click handlers act on.
		if (msgCode == MessageCode.MSG_BOOKSHO0P_CATEGORYRANK_GETRANK) {
			GetLstOff = -1;
			if (!success) {
				if (listView_at_LinearLayout_Visible) {
					footerLoadingImage.clearAnimation();
					footerLoadingTxt.setText("获取数据失败，想重试就点我吧。");
				}
				if (loading_at_LinearLayout_Visible) {
					loadingImage_new.clearAnimation();
					loadingTxt_new.setText("获取数据失败，想重试就点我吧。");
				}
			}
		}
		// Failed image replies change nothing, so the books' image URLs stay unset.
		if (!success) {
			return;
		}
		StringBuilder sb = new StringBuilder();
		switch (msgCode) {
		case MessageCode.MSG_BOOKSHO0P_CATEGORYRANK_GETIMAGE:
			// The reply maps image_pkg strings to image resources. Each one is matched to its book
			// through reqBookMap, then the list is redrawn once.
			if (data instanceof Map<?, ?>) {
				Map<String, ImageResInd> imgUrlMap = (Map<String, ImageResInd>) data;
				Set<String> set = imgUrlMap.keySet();
				Iterator<String> it = set.iterator();
				while (it.hasNext()) {
					Object key = it.next();
					ImageResInd imgRes = imgUrlMap.get(key);
					BookItemInfo bookItemInfo = reqBookMap.get(key);
					bookItemInfo.setImgUrl(imgRes.getUri());
				}
				booklistAdapter.notifyDataSetChanged();
			} else {
				Log.e(TAG, "onEvent instance error msgCode=" + msgCode);
			}
			break;
		case MessageCode.MSG_BOOKSHO0P_CATEGORYRANK_GETRANK:
			if (data instanceof Rank) {
				Rank rank = (Rank) data;
				List<BookInfo> listBooks = rank.items;
				// total is the full rank size, cast to int, and is refreshed with every page.
				bookLstTotal = (int) rank.total;
				// An empty page removes the footer or hides the full-screen loading layout,
				// whichever is shown, and shows a short toast.
				if (listBooks.size() <= 0) {
					if (listView_at_LinearLayout_Visible) {
						footerLoadingImage.clearAnimation();
						listView.removeFooterView(footerView);
					}
					if (loading_at_LinearLayout_Visible) {
						loading_at_LinearLayout.setVisibility(View.GONE);
						loading_at_LinearLayout_Visible = false;
					}
					Toast.makeText(this, "无图书", Toast.LENGTH_SHORT).show();
					return;
				}
				// The first non-empty page swaps the loading layout for the list.
				if (!listView_at_LinearLayout_Visible) {
					listView_at_LinearLayout.setVisibility(View.VISIBLE);
					listView_at_LinearLayout_Visible = true;
				}

				if (loading_at_LinearLayout_Visible) {
					loading_at_LinearLayout.setVisibility(View.GONE);
					loading_at_LinearLayout_Visible = false;
				}

				for (int i = 0; i < listBooks.size(); i++) {
					BookInfo info = listBooks.get(i);
					// Null entries are logged and skipped, so they get no list row and no cover
					// request.
					if (info == null) {
						Log.e(TAG,
								"MSG_BOOKSHO0P_CATEGORYRANK_GETRANK bookInfo is null i="
										+ i);
					} else {
						BookItemInfo bookItemInfo = new BookItemInfo(
								info.getBookId(), info.getCharge_mode(),
								info.getCp(), info.getCooperation_model(),
								info.getGuid(), info.getStatus(),
								info.getState(), info.getImage_pkg(), 0,
								info.getTitle(),
								info.getComment_rating() + "",
								info.getPrice(), info.getLength(),
								info.getAuthor(), info.getDescription(), null,
								info.getCharge_channel(), info.isIs_serial());
						// The new entry is added to the list and indexed by its image_pkg, for the
						// cover reply.
						bookItemList.add(bookItemInfo);
						reqBookMap.put(info.getImage_pkg() + "",
								bookItemList.get(bookItemList.size() - 1));
						// Builds a comma-separated list of this page's image_pkg values; for
						// example, packages 12, 15 and 20 give 12,15,20.
						if (sb.length() != 0) {
							sb.append(',');
						}
						sb.append(info.getImage_pkg());
					}
				}
				// Once the list holds the reported total, the footer is removed. This also stops
				// further scroll loads, because without the footer the last visible position minus
				// headers is at most count - 1.
				if (bookLstTotal <= bookItemList.size()) {
					footerLoadingImage.clearAnimation();
					listView.removeFooterView(footerView);
				}
				booklistAdapter.notifyDataSetChanged();
				// One cover request per page. Its reply arrives as 11317, and it uses the same book_icon
				// size key as ITEM_W and ITEM_H.
				new GetImage(
						MessageCode.MSG_BOOKSHO0P_CATEGORYRANK_GETIMAGE, sb
								.toString(), ITEM_W, ITEM_H, GetImage.book_icon, this).AddRecycle(TAG);

			} else {
				Log.e(TAG, "onEvent instance error msgCode=" + msgCode);
			}
			break;
		default:
			Log.e(TAG, "unknown MessageCode: " + msgCode);
			break;
		}
	}

	/**
	 * Spinner and text inside the list footer.
	 */
	private ImageView footerLoadingImage;
	private TextView footerLoadingTxt;
	/**
	 * Two alternative layouts, the list and the full-screen loading view, each with a flag
	 * recording whether it is shown.
	 */
	private LinearLayout listView_at_LinearLayout;
	private boolean listView_at_LinearLayout_Visible;
	private LinearLayout loading_at_LinearLayout;
	private ImageView loadingImage_new;
	private TextView loadingTxt_new;
	private boolean loading_at_LinearLayout_Visible;
	/**
	 * visibleLast is one past the last visible list position. GetLstOff is the offset of the
	 * pending rank request, or -1 when none is pending.
	 */
	private int visibleLast = 0, visibleCount = 0, GetLstOff = -1;
}
