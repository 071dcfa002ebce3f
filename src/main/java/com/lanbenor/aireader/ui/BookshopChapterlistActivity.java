/*
 * Shows the table of contents of a bookshop book passed in the launching intent under "bookInfo",
 * fetches its chapters page by page, and opens, buys or downloads the chapter the user taps.
 * onCreate wires the views and sends the first GetChapterList request. onEvent takes each page,
 * turns it into BookTocItem rows with volume header rows, and requests the next page at once until
 * LstOff reaches the reported total. A tap builds a FeeAndDownloadBook and stores it in
 * AireaderData under TAG, so later fee messages in onEvent and other updates in onUpdate are
 * forwarded to it. FeeDownResult updates close the progress dialog, mark bought chapters and show
 * buy popups.
 */
package com.lanbenor.aireader.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.framework.winsland.R;
import com.framework.winsland.common.BaseActivity;
import com.framework.winsland.common.ObSender;
import com.framework.winsland.common.bean.LanbenorError;
import com.framework.winsland.common.protocol.ProtRecycle;
import com.umeng.analytics.MobclickAgent;
import com.lanbenor.aireader.AireaderData;
import com.lanbenor.aireader.MessageCode;
import com.lanbenor.aireader.protocol.GetChapterList;
import com.lanbenor.aireader.protocol.bean.Chapter;
import com.lanbenor.aireader.protocol.bean.Chapters;
import com.lanbenor.aireader.ui.adapter.ChapterListAdapter;
import com.lanbenor.aireader.ui.bean.BookItemInfo;
import com.lanbenor.aireader.ui.bean.BookTocItem;
import com.lanbenor.aireader.ui.bean.FeeDownResult;
import com.lanbenor.aireader.ui.widget.BuyPopWindow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Observable;

/**
 * onEvent and onUpdate both read the lists, views and adapter that onCreate builds.
 */
public class BookshopChapterlistActivity extends BaseActivity {
	private static final String TAG = BookshopChapterlistActivity.class
			.getSimpleName();

	private Context myContext; // 本activity的context
	private List<BookTocItem> myBookTocItemList; // 书城中书籍章节ListItem列表
	BookItemInfo bookItemInfo; // 书籍详细信息
	private TextView titleView;
	private ImageButton backBtn;

	/**
	 * String form of the book id, sent with every chapter list request.
	 */
	private String BookId = null; // 书籍ID
	/**
	 * Grows by the size of each page received and is the offset of the next request, so it also
	 * counts the chapters loaded so far.
	 */
	private int LstOff = 0; // 章节列表开始偏移
	private int PageItems = 50; // 每次获取章节列表个数
	/**
	 * Overwritten with the total from every reply; it bounds the paging and is passed to the shelf
	 * when a chapter is opened.
	 */
	private int bookLstTotal = 0; // 本书全部章节个数

	/**
	 * Set in onScroll to the index one past the last visible row; it is only logged.
	 */
	private int visibleLast = 0;
	private int visibleCount = 0;

	private ListView listView; // 书籍章节列表ListView
	private ChapterListAdapter chapterlistAdapter; // 书籍章节列表Adapter

	private RotateAnimation mAnimation;
	private TextView footerLoadingTxt;
	private ImageView footerLoadingImage;
	private View footerView;

	private TextView loadingTxt_new;
	private ImageView loadingImage_new;
	private LinearLayout listView_at_LinearLayout;
	/**
	 * These flags mirror the two areas' visibility. The loading area starts shown and the list
	 * area hidden until the first non-empty page arrives.
	 */
	private boolean listView_at_LinearLayout_Visible;
	private LinearLayout loading_at_LinearLayout;
	private boolean loading_at_LinearLayout_Visible;

	List<Chapter> chapterItemList;
	HashMap<String, Chapter> reqChapterListMap;
	private int feeItemPos = -1; // 收费，下载的书籍在列表中的位置
	/**
	 * Acts as a busy flag. The retry click only sends a request while it is negative, and onResume
	 * restarts the spinner only while it is non-negative.
	 */
	private int GetLstOff = -1; // GetChapterList返回前为非负数，否则为-1

	private boolean isActive = true; // 本activity是否正在显示
	private ProgressDialog progressDlg = null;

	/**
	 * Maps the book to 0, 1 or 2 for the adapter. A free book (price 0) is always 0. A priced book
	 * keeps its charge_mode, except that 0 becomes 2. For example, price 300 with charge_mode 0
	 * gives 2, and with charge_mode 1 gives 1. With no book info the result is 0.
	 */
	private int getRectifyChargeMode() {
		int chargeMode = 0; // 0-免费 1-已计费 2-未计费
		if (bookItemInfo != null) { // 鉴别是否计费问题
			if (bookItemInfo.getPrice() == 0) {
				chargeMode = 0;
			} else {
				chargeMode = bookItemInfo.getCharge_mode();
				if (chargeMode == 0) {
					chargeMode = 2;
				}
			}
		}
		return chargeMode;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.ar_bookshop_chapterlist);

		myContext = this;
		// Load page
		isActive = true;

		// Get Header buttons
		bookItemInfo = (BookItemInfo) getIntent().getSerializableExtra(
				"bookInfo");
		// The intent must carry a BookItemInfo under "bookInfo"; this line and the click handler
		// dereference it without a null check.
		Log.d("", "bookItemInfo: " + bookItemInfo.getBookId());
		this.BookId = "" + bookItemInfo.getBookId();
		titleView = (TextView) findViewById(R.id.sethead_textview);
		titleView.setText("目录");
		// Registers for ObSender notifications, which reach onUpdate; onDestroy removes the
		// registration.
		ObSender.getInstance().addObserver(this);
		backBtn = (ImageButton) findViewById(R.id.sethead_return_button);
		backBtn.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				finish();
			}
		});

		// 动画
		mAnimation = new RotateAnimation(0f, 359f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		// One full turn every 800 ms about the view's centre, repeating forever; the loading area
		// and the list footer both use this single animation.
		mAnimation.setInterpolator(new LinearInterpolator());
		mAnimation.setRepeatCount(Animation.INFINITE);
		mAnimation.setDuration(800);
		mAnimation.setFillAfter(true);

		// Loading
		listView_at_LinearLayout = (LinearLayout) findViewById(R.id.listView_at_LinearLayout);
		loading_at_LinearLayout = (LinearLayout) findViewById(R.id.loading_at_LinearLayout);
		loadingImage_new = (ImageView) findViewById(R.id.loading_image);
		loadingTxt_new = (TextView) findViewById(R.id.loading_txt);
		listView_at_LinearLayout_Visible = false;
		loading_at_LinearLayout_Visible = true;
		// The loading text doubles as a retry button once a failed request has replaced it with
		// the failure message.
		loadingTxt_new.setClickable(true);
		loadingTxt_new.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Acts only when no request is pending. It resumes from LstOff, so pages already
				// shown are not requested again.
				if (GetLstOff < 0) {
					GetLstOff = LstOff;
					getChapterList();
					loadingImage_new.clearAnimation();
					loadingImage_new.startAnimation(mAnimation);
					loadingTxt_new.setText("加载中 ...");
				}
			}
		});
		footerView = LayoutInflater.from(this).inflate(R.layout.ar_list_footer,
				null);
		footerLoadingImage = (ImageView) footerView
				.findViewById(R.id.loading_image);
		footerLoadingTxt = (TextView) footerView.findViewById(R.id.loading_txt);

		// Get Data
		listView = (ListView) findViewById(R.id.chapterlist_listView);
		myBookTocItemList = new ArrayList<BookTocItem>();
		chapterItemList = new ArrayList<Chapter>();
		reqChapterListMap = new HashMap<String, Chapter>();
		// The charge mode is computed once here, from the intent's book info.
		chapterlistAdapter = new ChapterListAdapter(this, myBookTocItemList,
				getRectifyChargeMode());
		listView.setAdapter(chapterlistAdapter);

		listView.setOnScrollListener(new OnScrollListener() {

			public void onScrollStateChanged(AbsListView view, int scrollState) {
				int lastIndex = chapterlistAdapter.getCount();
				Log.d(TAG,
						"onScrollStateChanged lastIndex= " + lastIndex + " ?= "
								+ visibleLast + " bookLstTotal=" + bookLstTotal);
			}

			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				visibleCount = visibleItemCount;
				visibleLast = firstVisibleItem + visibleItemCount;
			}
		});

		listView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// Clicks past the end of the list are logged and dropped.
				if (listView.getCount() <= position) {
					Log.e(TAG, "listView.getCount() error "
							+ listView.getCount() + "<=" + position);
					return;
				}
				BookTocMarkTabActivity.isSeriToc = true; // 从目录进入书籍
				BookTocItem chapterItemInfo = (BookTocItem) listView
						.getItemAtPosition(position); // 获取点击的对象
				Log.d(TAG, "onItemClick bookItemInfo: "
						+ chapterItemInfo.getMyChapter().getBookId()
						+ " arg2= " + position + " arg3= " + id);
				// Volume header rows also carry a chapter, so only chapter rows lead to opening or
				// buying.
				if (chapterItemInfo.isItem()) {
					int chapIdx = chapterItemInfo.getMyChapter().getIdx();
					long itemId = 0;
					String itemGuid = null;
					int itemStatus = 0;
					long itemPrice = 0;
					if (chapterItemInfo != null) {
						itemId = chapterItemInfo.getMyChapter().getItemId();
						itemGuid = chapterItemInfo.getMyChapter().getGuid();
						itemStatus = chapterItemInfo.getMyChapter().getStatus();
						itemPrice = chapterItemInfo.getMyChapter().getPrice();
					}
					// For a book that is not serialised, a priced chapter has all its item fields
					// zeroed, so FeeAndDownloadBook receives only book-level details. For example,
					// a chapter priced 20 in a non-serial book is passed with id 0, guid null,
					// status 0 and price 0.
					if (!bookItemInfo.isIs_serial() && itemPrice != 0) {
						itemId = 0;
						itemGuid = null;
						itemStatus = 0;
						itemPrice = 0;
					}

					@SuppressWarnings("unused")
					String cover_url = bookItemInfo.getImgUrl();
					if (cover_url != null && cover_url.length() != 0) {
						cover_url = bookItemInfo.getImgUrl();
					}

					// Remembered so that a FeeDownResult for this activity can mark this row as
					// bought.
					feeItemPos = position;
					FeeAndDownloadBook feeAndDown = new FeeAndDownloadBook(
							myContext, BookshopChapterlistActivity.this,
							bookItemInfo.getName(), bookItemInfo.getBookId(),
							bookItemInfo.getGuid(), bookItemInfo.getPrice(),
							bookItemInfo.getCharge_mode(),
							bookItemInfo.getCp(),
							bookItemInfo.getCooperation_model(),
							bookItemInfo.getStatus(),
							bookItemInfo.getState(), chapIdx, itemId, itemGuid,
							itemStatus, itemPrice, bookItemInfo.getAuther(),
							bookItemInfo.getImgUrl(), true,
							bookItemInfo.getCharge_channel(),
							bookItemInfo.isIs_serial());

					// A result above 0 opens the shelf copy, 0 shows the "still downloading"
					// toast, and a negative result starts the fee and download path.
					int InShelfIdx = BookShelfActivity.bookInShelf(
							bookItemInfo.getBookId(), chapIdx);
					if (InShelfIdx >= 0) { // 已经在书架中
						if (InShelfIdx > 0) {
							feeAndDown.openBook(InShelfIdx);
						} else {
							Toast.makeText(
									BookshopChapterlistActivity.this,
									"亲，图书正在下载哦，稍等一下，马上就可以看啦~",
									Toast.LENGTH_SHORT).show();
						}
					} else { // 不在书架中
						// When a fee is needed, no dialog is shown here.
						if (!feeAndDown.needFee()) { // 不需收费
							progressDlg = showProgress(myContext, null, "正在下载，请稍候...",
									false, true);
						}

						// Copies the loaded chapters to the shelf between the Begin and End calls.
						// j counts only chapter rows, so headers take no index: rows A, [V1], B
						// get indexes 0 and 1. The End call takes the full total even if fewer
						// pages have loaded.
						if (myBookTocItemList.size() > 0) {
							long bookId = bookItemInfo.getBookId();
							BookShelfActivity.updateChapterLstBegin(bookId);
							int j = 0;
							for (int i = 0; i < myBookTocItemList.size(); i++) {
								if (myBookTocItemList.get(i).isItem()) {
									BookShelfActivity.updateChapterLst(bookId,
											j++,
											myBookTocItemList.get(i)
													.getMyChapter());
								}
							}
							BookShelfActivity.updateChapterLstEnd(bookId,
									bookLstTotal);
						}
						// Stored under TAG so onEvent and onUpdate can forward later messages to
						// it; onDestroy clears it.
						AireaderData.getInstance().setFeeAndDown(
								TAG,
								feeAndDown);
					}
				}
			}
		});

		GetLstOff = LstOff;
		getChapterList();
	}

	/**
	 * Resets the field to null, so the next showProgress builds a new dialog.
	 */
	private void closeProgressDlg() {
		Log.i(TAG, TAG + " closeProgressDlg");
		if (progressDlg != null) {
			progressDlg.dismiss();
			progressDlg = null;
		}
	}

	/**
	 * progress dialog on waiting for netwrok data.
	 * 
	 * @param context
	 *            ui context.
	 * @param title
	 *            progress dialog title.
	 * @param message
	 *            progress dialog message.
	 * @param indeterminate
	 *            progress indeterminate or not.
	 * @param cancelable
	 *            whether can be canceled during progress is running, true for
	 *            yes, false for no
	 */
	public ProgressDialog showProgress(final Context context,
			CharSequence title, CharSequence message, boolean indeterminate,
			boolean cancelable) {
		Log.d(TAG, TAG + " showProgress context=" + context + " msg:" + message);

		// Returns the dialog already held, if any. Otherwise a new one is built only while
		// isActive is true, and null is returned when it is false.
		ProgressDialog progressDlg = null;
		if (null != this.progressDlg) {
			progressDlg = this.progressDlg;
		} else {
			if (isActive) {
				progressDlg = new ProgressDialog(context);
				progressDlg.setTitle(title);
				progressDlg.setMessage(message);
				progressDlg.setIndeterminate(indeterminate);
				if (cancelable) {
					progressDlg.setCancelable(true);
					progressDlg
							.setOnCancelListener(new DialogInterface.OnCancelListener() {
								public void onCancel(DialogInterface dialog) {
								}
							});
				} else {
					progressDlg.setCancelable(false);
				}
				progressDlg.show();
			}
		}

		return progressDlg;
	}

	/**
	 * Requests PageItems chapters from the current LstOff. AddRecycle(TAG) ties the request to
	 * this screen so onDestroy can drop it with ProtRecycle.remove(TAG). The reply reaches onEvent
	 * with this message code.
	 */
	private void getChapterList() {
		// 11414: 获取章节列表
		new GetChapterList(MessageCode.MSG_BOOKSHO0P_GETCHAPTERLIST, BookId, LstOff,
				PageItems, this).AddRecycle(TAG);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// Spinners are stopped in onPause, so they are restarted here if a request is still
		// pending.
		if (GetLstOff >= 0) {
			if (listView_at_LinearLayout_Visible) {
				footerLoadingImage.clearAnimation();
				footerLoadingImage.startAnimation(mAnimation);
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
		// Stops the spinners while the screen is hidden; onResume restarts them if a request is
		// still pending.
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
		closeProgressDlg();
		// Set after the dialog is closed, so any later showProgress call builds no new dialog.
		isActive = false;
		ObSender.getInstance().deleteObserver(this);
		ProtRecycle.getInstance().remove(TAG);
		AireaderData.getInstance().clearFeeAndDown(TAG);

		// Release Memory
		chapterItemList.clear();
		myBookTocItemList.clear();
		reqChapterListMap.clear();

		super.onDestroy();
		Log.d(TAG, TAG + " onDestroy end");
	}

	/**
	 * Receives ObSender notifications. Fee and download results are handled here, and any other
	 * data goes to the stored FeeAndDownloadBook.
	 */
	public void onUpdate(Observable observable, Object data) {
		Log.d(TAG, TAG + " onUpdate observable:" + observable + " data:" + data);
		if (data instanceof FeeDownResult) {
			FeeDownResult feeDownResult = (FeeDownResult) data;
			// A result produced from this activity closes its dialog and may show popups. A result
			// from elsewhere only updates a matching row's status.
			if (feeDownResult.getContext() == this) {
				closeProgressDlg();
				// 注销调用
				AireaderData.getInstance().clearFeeAndDown(TAG,
						feeDownResult.getContentId(),
						feeDownResult.getItemId());
				int result = feeDownResult.getResult();
				// 0 marks the remembered row as bought when it is priced, and shows the success
				// popup if a fee was taken. 7 and 8 do nothing. 5 shows the failure popup with the
				// server message, 9 shows the unbuy popup, and any other value shows the plain
				// failure popup.
				if (result == 0) {
					if (feeItemPos >= 0) {
						BookTocItem o = (BookTocItem) listView
								.getItemAtPosition(feeItemPos);
						if (o != null) {
							if (o.getMyChapter().getPrice() > 0) {
								o.getMyChapter().setStatus(1); // 已购买
								chapterlistAdapter.notifyDataSetChanged();
							}
						}
					}
					if (feeDownResult.isNeedFee())
						BuyPopWindow.BuySuccessPopUpWindow(this, listView);
				} else if (result == 7) {
				} else if (result == 8) {
				} else if (result == 5) {
					BuyPopWindow.BuyFailurePopUpWindow(this, listView,
							feeDownResult.getMsg());
				} else if (result == 9) {
					BuyPopWindow.UnBuyResultPopUpWindow(this, listView);
				} else {
					BuyPopWindow.BuyFailurePopUpWindow(this, listView);
				}
			} else {
				int result = feeDownResult.getResult();
				// feeItemPos is reused as the search index; volume and footer rows are passed
				// over. If no row has the result's item id, the loop ends at getCount and the
				// method returns with nothing changed.
				if (result == 0) {
					// 从列表头开始寻找该章节
					for (feeItemPos = 0; feeItemPos < listView.getCount(); feeItemPos++) {
						BookTocItem o = (BookTocItem) listView
								.getItemAtPosition(feeItemPos);
						if (o != null && o.isItem() && o.getMyChapter().getItemId() == feeDownResult
								.getItemId()) {
							break;
						}
					}
					if (feeItemPos == listView.getCount()) {
						return;
					}

					BookTocItem o = (BookTocItem) listView
							.getItemAtPosition(feeItemPos);
					if (o != null && o.getMyChapter().getPrice() > 0) {
						o.getMyChapter().setStatus(1); // 已购买
						chapterlistAdapter.notifyDataSetChanged();
					}
				}
			}
		} else {
			// The stored object is looked up again for the call rather than kept in a local
			// variable.
			if (AireaderData.getInstance().getFeeAndDown(TAG) != null) {
				AireaderData.getInstance().getFeeAndDown(TAG)
						.onUpdate(observable, data);
			}
		}
	}

	public void onEvent(int messageCode, boolean success, Object data,
			LanbenorError error) {
		// 12100 ~ 12199: 收费下载相关消息
		if (messageCode > MessageCode.MSG_BOOKSHO0P_FEE_BASE
				&& messageCode < MessageCode.MSG_BOOKSHO0P_FEE_MAX) {
			if (AireaderData.getInstance().getFeeAndDown(TAG) != null) {
				AireaderData.getInstance().getFeeAndDown(TAG)
						.onEvent(messageCode, success, data, error);
			} else {
				Log.e(TAG, TAG + " onEvent MSG_BOOKSHO0P_FEE_ " + messageCode);
			}
		} else {
			if (messageCode == MessageCode.MSG_BOOKSHO0P_GETCHAPTERLIST) {
				// Any chapter list reply, success or failure, clears the pending flag so the retry
				// text works again.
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
			if (success) {
				switch (messageCode) {
				case MessageCode.MSG_BOOKSHO0P_GETCHAPTERLIST:
					if (data instanceof Chapters) {
						Chapters rChapters = (Chapters) data;
						List<Chapter> items = rChapters.getItems();
						bookLstTotal = (int) rChapters.getTotal();

						// An empty page ends loading. The "no chapters" toast is shown and the
						// list area is not revealed if it is still hidden.
						if (items.size() <= 0) { // 无章节
							if (listView_at_LinearLayout_Visible) {
								footerLoadingImage.clearAnimation();
								listView.removeFooterView(footerView);
							}
							if (loading_at_LinearLayout_Visible) {
								loading_at_LinearLayout.setVisibility(View.GONE);
								loading_at_LinearLayout_Visible = false;
							}
							Toast.makeText(this, "无章节", Toast.LENGTH_SHORT)
									.show();
						} else { // 有章节
							if (listView_at_LinearLayout_Visible == false) {
								listView_at_LinearLayout
										.setVisibility(View.VISIBLE);
								listView_at_LinearLayout_Visible = true;
							}
							if (loading_at_LinearLayout_Visible) {
								loading_at_LinearLayout.setVisibility(View.GONE);
								loading_at_LinearLayout_Visible = false;
							}
							// Rows with no volume name are added as plain chapters. A named volume
							// adds a header row plus the chapter row whenever its name differs
							// from the previous row's chapter volume. For example, A(null), B(V1),
							// C(V1), D(V2) gives rows A, [V1], B, C, [V2], D.
							for (Chapter item : items) {
								if (item != null) {
									if (item.getVolumn_name() == null) {
										BookTocItem bookTocItem = new BookTocItem();
										bookTocItem.setItem(true);
										bookTocItem.setVolume_name(item
												.getVolumn_name());
										bookTocItem.setMyChapter(item);
										myBookTocItemList.add(bookTocItem);
									} else {
										if (myBookTocItemList.size() > 0) {
											BookTocItem myBookTocItem = myBookTocItemList
													.get(myBookTocItemList
															.size() - 1);
											if (item.getVolumn_name()
													.equals(myBookTocItem
															.getMyChapter()
															.getVolumn_name())) {
												BookTocItem bookTocItem = new BookTocItem();
												bookTocItem.setItem(true);
												bookTocItem.setVolume_name(item
														.getVolumn_name());
												bookTocItem.setMyChapter(item);
												myBookTocItemList
														.add(bookTocItem);
											} else {
												BookTocItem bookTocItem = new BookTocItem();
												bookTocItem.setItem(false);
												bookTocItem.setVolume_name(item
														.getVolumn_name());
												bookTocItem.setMyChapter(item);
												myBookTocItemList
														.add(bookTocItem);

												BookTocItem bookTocItem1 = new BookTocItem();
												bookTocItem1.setItem(true);
												bookTocItem1.setVolume_name(item
														.getVolumn_name());
												bookTocItem1.setMyChapter(item);
												myBookTocItemList
														.add(bookTocItem1);
											}
										} else {
											BookTocItem bookTocItem = new BookTocItem();
											bookTocItem.setItem(false);
											bookTocItem.setVolume_name(item
													.getVolumn_name());
											bookTocItem.setMyChapter(item);
											myBookTocItemList.add(bookTocItem);

											BookTocItem bookTocItem1 = new BookTocItem();
											bookTocItem1.setItem(true);
											bookTocItem1.setVolume_name(item
													.getVolumn_name());
											bookTocItem1.setMyChapter(item);
											myBookTocItemList.add(bookTocItem1);
										}
									}
								}
							}

							chapterlistAdapter.notifyDataSetChanged();

							// The footer goes only when this one page already covers the total.
							if (bookLstTotal <= items.size()) {
								footerLoadingImage.clearAnimation();
								listView.removeFooterView(footerView);
							}

							// Pages are chained with no user action. With a total of 120 and pages
							// of 50, requests go out at offsets 0, 50 and 100, and paging stops
							// once LstOff reaches 120.
							LstOff += items.size();
							if (bookLstTotal > 0 && LstOff < bookLstTotal) {
								getChapterList();
							}
						}
					} else {
						Log.e(TAG, "onEvent instance error msgCode="
								+ messageCode);
					}
					break;
				default:
					Log.e(TAG, "unknown MessageCode: " + messageCode);
					break;
				}
			}
		}
	}
}
