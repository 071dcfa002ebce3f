/*
 * Shows a two-tab screen for the book identified by BookShelfActivity.book_id: a table of contents
 * and a list of that book's bookmarks. For serial books (isSeriToc), the contents start from the
 * chapters cached in BookShelfActivity. More chapters are then requested in pages of myNum through
 * GetChapterList, and the replies arrive in onEvent and are appended to the list. A tapped serial
 * chapter opens in FBReader if its file is on disk; otherwise a FeeAndDownloadBook is registered
 * in AireaderData, and its results come back through onUpdate and onEvent. For other books the
 * contents are flattened from FBReaderApp's TOCTree, and a tap moves the open reader to that
 * chapter. Bookmarks support a long-press selection mode whose deletions are confirmed in a popup.
 */
package com.lanbenor.aireader.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.framework.winsland.R;
import com.framework.winsland.common.BaseActivity;
import com.framework.winsland.common.ObSender;
import com.framework.winsland.common.bean.LanbenorError;
import com.umeng.analytics.MobclickAgent;
import com.lanbenor.aireader.AireaderData;
import com.lanbenor.aireader.MessageCode;
import com.lanbenor.aireader.protocol.GetChapterList;
import com.lanbenor.aireader.protocol.bean.Chapter;
import com.lanbenor.aireader.protocol.bean.Chapters;
import com.lanbenor.aireader.ui.adapter.BookMarkAdapter;
import com.lanbenor.aireader.ui.adapter.BookSeriTocAdapter;
import com.lanbenor.aireader.ui.adapter.BookTocAdapter;
import com.lanbenor.aireader.ui.bean.BookItemInfo;
import com.lanbenor.aireader.ui.bean.BookTocItem;
import com.lanbenor.aireader.ui.bean.FeeDownResult;
import com.lanbenor.aireader.ui.bean.FinishedBookTocItem;
import com.lanbenor.aireader.ui.widget.BuyPopWindow;
import com.lanbenor.android.fbreader.FBReader;
import com.lanbenor.android.fbreader.library.SQLiteBooksDatabase;
import com.lanbenor.fbreader.bookmodel.TOCTree;
import com.lanbenor.fbreader.fbreader.FBReaderApp;
import com.lanbenor.fbreader.library.Bookmark;
import com.lanbenor.fbreader.library.BooksDatabase;
import com.lanbenor.fbreader.library.Library;
import com.lanbenor.zlibrary.core.application.ZLApplication;
import com.lanbenor.zlibrary.text.view.ZLTextWordCursor;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Observable;

/**
 * Registers with ObSender in onCreate and unregisters in onDestroy, so onUpdate and onEvent are
 * only delivered while the screen exists.
 */
public class BookTocMarkTabActivity extends BaseActivity {
	private final static String TAG = BookTocMarkTabActivity.class
			.getSimpleName();
	private TabHost tabHost;
	private TextView titleTextView;
	private TextView authorTextView;
	private ListView toc_list;

	/**
	 * Flat rows for a non-serial book, with volume headers (isItem false) before their chapters;
	 * the click listener indexes it by list position, so its order must match the adapter's rows.
	 */
	private List<FinishedBookTocItem> myFinishedBookTocItem = new ArrayList<FinishedBookTocItem>();
	/**
	 * Bookmarks of the open book only; the same list backs myMarkAdapter, so removing an entry and
	 * calling notifyDataSetChanged removes its row.
	 */
	private List<Bookmark> myThisBookBookmarks = new LinkedList<Bookmark>();
	private List<Chapter> myChapterList;
	private BooksDatabase myDatabase;
	private BookMarkAdapter myMarkAdapter;
	private BookSeriTocAdapter mySeriTocAdapter;
	private BookTocAdapter myAdapter;
	private ListView mark_list;
	private PopupWindow mPopupDelBookMarkWindow;
	/**
	 * Selected bookmarks keyed by list position; shared with myMarkAdapter and emptied whenever
	 * selection mode ends.
	 */
	private Map<Integer, Bookmark> delBookMarkMap = new HashMap<Integer, Bookmark>();
	private RelativeLayout bookmark_head;
	private TextView bookmarkdel_num;
	/**
	 * True only between a long press and the delete, cancel, return or back-key handlers that
	 * clear it.
	 */
	private boolean bookmark_sel_status = false;
	private Context myContext;
	private RelativeLayout bookmark_del_layout;
	private Button button_bookmarkdelete;
	private int select_item;
	private boolean goto_new_chapter = false;
	/**
	 * Flat rows for a serial book: each new volume name adds a header row (isItem false) followed
	 * by the chapter row; both rows hold the same Chapter.
	 */
	private List<BookTocItem> myBookTocItemList = new ArrayList<BookTocItem>();
	private String contentId;
	GetChapterList myGetChapterList;
	private List<Chapter> ChapterList;
	/**
	 * Offset of the next chapter page to request; it starts at the cached chapter count and grows
	 * by myNum after each reply. With 45 cached and a total of 100, requests go out at 45 and 75,
	 * then stop because 105 > 100 is false.
	 */
	private int mystart = 0;
	private int myNum = 30;
	private Chapters myChapters;
	List<Bookmark> AllBooksBookmarks;

	/**
	 * Static, so it keeps its last value across instances; it is set from the launching intent and
	 * set to true again on every serial chapter tap.
	 */
	public static boolean isSeriToc = false;
	/**
	 * Header rows are skipped because only isItem() rows act. The chapter file is looked up by
	 * book id and chapter index; if it exists it is opened directly, otherwise the chapter goes to
	 * the fee and download flow.
	 */
	private OnItemClickListener mySeriBookOnItemClickListener = new OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			Log.d(TAG, "bookSeriTocList onItemClick");
			isSeriToc = true;
			BookTocItem curChapter = (BookTocItem) toc_list
					.getItemAtPosition(position);
			if (curChapter != null) {
				if (curChapter.isItem()) {

					String path = BookShelfActivity.getBookPath(""
							+ curChapter.getMyChapter().getBookId(),
							curChapter.getMyChapter().getIdx());
					// getBookPath may return null, so both the null check and the file check are
					// needed before opening.
					if (path != null && (new File(path).exists())) {
						long bookDbId = myDatabase.checkBookContent_id(""
								+ curChapter.getMyChapter().getBookId());
						// FLAG_ACTIVITY_CLEAR_TOP makes Android close the activities above an
						// FBReader already in the task and deliver this intent to it, instead of
						// stacking a second reader.
						startActivity(new Intent(getApplicationContext(),
								FBReader.class)
								.setAction(Intent.ACTION_VIEW)
								.putExtra("BookPath", path)
								.putExtra("BookDbId",
										bookDbId)
								.addFlags(
										Intent.FLAG_ACTIVITY_CLEAR_TOP));
					} else {
						BookItemInfo bookItemInfo = BookShelfActivity
								.getCurBookItemInfo(""
										+ curChapter.getMyChapter().getBookId(),
										false);

						// When the book's info is not found, the tap does nothing.
						if (bookItemInfo != null) {
							long itemId = 0;
							String itemGuid = null;
							int itemStatus = 0;
							long itemPrice = 0;
							if (curChapter != null) {
								itemId = curChapter.getMyChapter().getItemId();
								itemGuid = curChapter.getMyChapter().getGuid();
								itemStatus = curChapter.getMyChapter()
										.getStatus();
								itemPrice = curChapter.getMyChapter().getPrice();
							}

							Log.d(TAG, "onItemClick bookItemInfo: "
									+ bookItemInfo.getBookId() + " arg2= " + position
									+ " arg3= " + id);

							String cover_url = bookItemInfo.getImgUrl();
							if (cover_url != null && cover_url.length() != 0) {
								cover_url = bookItemInfo.getImgUrl();
							}
							// Its outcome comes back later as a FeeDownResult whose context is
							// this activity, handled in onUpdate.
							FeeAndDownloadBook feeAndDown = new FeeAndDownloadBook(
									myContext, BookTocMarkTabActivity.this,
									bookItemInfo.getName(),
									bookItemInfo.getBookId(),
									bookItemInfo.getGuid(),
									bookItemInfo.getPrice(),
									bookItemInfo.getCharge_mode(),
									bookItemInfo.getCp(),
									bookItemInfo.getCooperation_model(),
									bookItemInfo.getStatus(),
									bookItemInfo.getState(),
									curChapter.getMyChapter().getIdx(), itemId,
									itemGuid, itemStatus, itemPrice,
									bookItemInfo.getAuther(),
									bookItemInfo.getImgUrl(), true,
									bookItemInfo.getCharge_channel(),
									bookItemInfo.isIs_serial());
							// The progress dialog appears only when needFee() is false; onUpdate
							// or onDestroy closes it.
							if (!feeAndDown.needFee()) {
								// The returned dialog is stored here because showProgress does not
								// store a new dialog itself, and closeProgressDlg can only dismiss
								// what this field holds.
								progressDlg = showProgress(myContext, null, "正在下载，请稍候...",
										false, true);
							}
							// Stored under TAG so onEvent and onUpdate can forward to it and
							// onDestroy can clear it.
							AireaderData.getInstance().setFeeAndDown(TAG,
									feeAndDown);

						}
					}
				}

			}

		}

	};
	/**
	 * Only chapter rows act. The activity finishes, an invisible bookmark is added, the reader
	 * view moves to the chapter's paragraph at word 0, char 0, and the book view is shown.
	 */
	private OnItemClickListener myFinishBookOnItemClickListener = new OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			if (myFinishedBookTocItem.get(position).isItem()) {
				finish();
				FBReaderApp fbreader = (FBReaderApp) ZLApplication.Instance();
				// Called before gotoPosition, while the view is still at its old position.
				fbreader.addInvisibleBookmark();
				fbreader.BookTextView.gotoPosition(
						myFinishedBookTocItem.get(position).getParagraphIndex(), 0,
						0);
				fbreader.showBookTextView();

			}

		}

	};

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must run before setContentView, or Android throws; the fullscreen
		// flag is set on the window first.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.ar_toc_bookmark_tab);
		myContext = this;
		ObSender.getInstance().addObserver(this);
		// getExtras() must be non-null, so the launching intent has to carry these extras.
		goto_new_chapter = getIntent().getExtras().getBoolean(
				FBReader.bundle_key);
		isSeriToc = getIntent().getExtras().getBoolean(FBReader.is_seri_key);
		titleTextView = (TextView) findViewById(R.id.book_title_tab);
		authorTextView = (TextView) findViewById(R.id.book_author_tab);
		// Uses the existing database singleton when there is one and creates it otherwise.
		myDatabase = SQLiteBooksDatabase.Instance();
		if (myDatabase == null) {
			myDatabase = new SQLiteBooksDatabase(this, "LIBRARY");
		}
		tabHost = (TabHost) findViewById(R.id.tabhost1);
		// setup() is required before addTab when the TabHost comes from findViewById rather than a
		// TabActivity.
		tabHost.setup();
		createTab("TAB1", R.id.tab1);
		createTabB("TAB2", R.id.tab2);
		tabHost.setCurrentTab(0);
		tabHost.setOnTabChangedListener(new OnTabChangeListener() {

			@Override
			public void onTabChanged(String tabId) {
				// "TAB2" is the bookmarks tab; switching to it with no bookmarks shows a toast,
				// with 2 * 1000 passed as the duration.
				if (tabId.equals("TAB2")) {
					if (myThisBookBookmarks.size() == 0) {
						Toast.makeText(BookTocMarkTabActivity.this, "书摘为空",
								2 * 1000).show();
					}
				}
			}
		});

		titleTextView.setText("《"
				+ myDatabase.getBookTitle(BookShelfActivity.book_id) + "》");
		authorTextView.setText(myDatabase
				.getBookAuthor(BookShelfActivity.book_id));
		toc_list = (ListView) findViewById(R.id.lv_chap_tab);
		mark_list = (ListView) findViewById(R.id.lv_mark_tab);
		bookmark_head = (RelativeLayout) findViewById(R.id.bookmark_head_tab);
		bookmarkdel_num = (TextView) findViewById(R.id.bookmarkdel_num_tab);
		bookmark_del_layout = (RelativeLayout) findViewById(R.id.bookmark_del_layout_tab);
		button_bookmarkdelete = (Button) findViewById(R.id.button_bookmarkdelete_tab);
		button_bookmarkdelete.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showReaderPopUpWindow(myContext);

			}
		});
		// Must run before the adapter is built, because the adapter shares myThisBookBookmarks.
		getBookMarkData();
		myMarkAdapter = new BookMarkAdapter(this, delBookMarkMap,
				myThisBookBookmarks, false);
		mark_list.setAdapter(myMarkAdapter);

		mark_list.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// In selection mode a tap toggles the position in delBookMarkMap and refreshes the
				// count and rows; otherwise it opens the bookmark.
				Bookmark bookmark = myMarkAdapter.getItem(position);
				if (bookmark_sel_status) {
					if (bookmark != null) {
						if (delBookMarkMap.containsKey(position)) {
							delBookMarkMap.remove(position);
						} else {
							delBookMarkMap.put(position, bookmark);
						}
					}
					bookmarkdel_num.setText("" + delBookMarkMap.size());
					bookmarkdel_num.invalidate();
					myMarkAdapter.notifyDataSetChanged();
				} else {
					if (bookmark != null) {
						gotoBookmark(bookmark);
					}
				}
			}

		});
		mark_list.setOnItemLongClickListener(new OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				// Only the first long press starts selection mode, with an empty selection.
				// Returning true consumes the press, so no click follows it.
				if (!bookmark_sel_status) {
					bookmark_sel_status = true;
					delBookMarkMap.clear();
					bookmark_head.setVisibility(View.VISIBLE);
					bookmarkdel_num.setText("" + delBookMarkMap.size());
					bookmark_head.invalidate();
					bookmark_del_layout.setVisibility(View.VISIBLE);
					myMarkAdapter.set_bookmark_sel_status(true);
					bookmark_del_layout.invalidate();

				}
				return true;
			}

		});
		// Serial books use the chapter-list rows and network paging; other books use the reader's
		// own TOC tree.
		if (isSeriToc) {
			getSeriBookTocData();
			mySeriTocAdapter = new BookSeriTocAdapter(this, myBookTocItemList,
					false);
			toc_list.setAdapter(mySeriTocAdapter);
			if (goto_new_chapter) {
				if (myBookTocItemList.size() > 0) {
					if (goto_new_chapter) {
						// Scrolls to the last row when the intent asked to go to the newest
						// chapter.
						toc_list.setSelection(toc_list.getCount() - 1);
					} else {
						toc_list.setSelection((int) FBReader.curChapIdx);
					}
				}

			}
			toc_list.setOnItemClickListener(mySeriBookOnItemClickListener);
		} else {
			myFinishedBookTocItem = getFinishBookTocData();
			// The paragraph index at the top of the reader view is passed to BookTocAdapter as its
			// selected item.
			select_item = getFinishBookSelectItem();
			myAdapter = new BookTocAdapter(this, myFinishedBookTocItem,
					select_item);
			toc_list.setAdapter(myAdapter);
			toc_list.setOnItemClickListener(myFinishBookOnItemClickListener);
		}

	}

	@Override
	protected void onDestroy() {
		// Unregistering first stops late callbacks. The dialog is then dismissed and any pending
		// FeeAndDownloadBook under TAG is dropped.
		ObSender.getInstance().deleteObserver(this);
		closeProgressDlg();
		AireaderData.getInstance().clearFeeAndDown(TAG);
		super.onDestroy();
	}

	/**
	 * createTab and createTabB build the same kind of tab; the only difference is the fixed layout
	 * inflated for the indicator.
	 */
	private void createTab(String tabName, int id) {
		tabHost.addTab(tabHost.newTabSpec(tabName)
				.setIndicator(createTabView(tabName)).setContent(id));
	}

	private View createTabView(String text) {
		return LayoutInflater.from(this).inflate(
				R.layout.ar_book_toc_mark_tab_title, null);
	}

	private void createTabB(String tabName, int id) {
		tabHost.addTab(tabHost.newTabSpec(tabName)
				.setIndicator(createTabViewB(tabName)).setContent(id));
	}

	private View createTabViewB(String text) {
		return LayoutInflater.from(this).inflate(
				R.layout.ar_book_toc_mark_tab_titleb, null);
	}

	/**
	 * Returns the paragraph index of the reader's start cursor, meaning the first paragraph shown.
	 */
	private int getFinishBookSelectItem() {
		FBReaderApp fbreader = (FBReaderApp) ZLApplication.Instance();
		ZLTextWordCursor cursor = fbreader.BookTextView.getStartCursor();
		return cursor.getParagraphIndex();
	}

	/**
	 * Flattens two TOC levels. A top node with children becomes a header row followed by one row
	 * per child; a leaf top node becomes a chapter row. Root [A(a1, a2), B] gives [header A, a1,
	 * a2, B]. Grandchildren are not listed, and a root without children gives an empty list.
	 */
	private List<FinishedBookTocItem> getFinishBookTocData() {
		FBReaderApp fbreader = (FBReaderApp) ZLApplication.Instance();
		TOCTree root = fbreader.Model.TOCTree;
		List<FinishedBookTocItem> myFinishBookTocItem = new ArrayList<FinishedBookTocItem>();
		if (root.hasChildren()) {
			for (Iterator topIterator = root.subTrees().iterator(); topIterator.hasNext();) {
				TOCTree itemTree = (TOCTree) topIterator.next();
				if (itemTree.hasChildren()) {
					FinishedBookTocItem myItem = new FinishedBookTocItem();
					myItem.setItem(false);
					myItem.setVolumeName(itemTree.getText());
					myItem.setItemName(null);
					myFinishBookTocItem.add(myItem);
					List<TOCTree> mylistTree = itemTree.subTrees();
					for (Iterator subIterator = mylistTree.iterator(); subIterator
							.hasNext();) {
						TOCTree tree = (TOCTree) subIterator.next();
						FinishedBookTocItem mysubItem = new FinishedBookTocItem();
						mysubItem.setItem(true);
						mysubItem.setVolumeName(null);
						mysubItem.setItemName(tree.getText());
						// Every listed node needs a non-null reference, since its ParagraphIndex
						// is read directly.
						mysubItem.setParagraphIndex(tree.getReference().ParagraphIndex);
						myFinishBookTocItem.add(mysubItem);
					}

				} else {
					FinishedBookTocItem myItem = new FinishedBookTocItem();
					myItem.setItem(true);
					myItem.setVolumeName(null);
					myItem.setItemName(itemTree.getText());
					myItem.setParagraphIndex(itemTree.getReference().ParagraphIndex);
					myFinishBookTocItem.add(myItem);
				}
			}
			return myFinishBookTocItem;
		} else {
			return myFinishBookTocItem;
		}
	}

	/**
	 * Builds rows from the cached chapters around FBReader.curChapIdx, then requests the next page
	 * starting right after them.
	 */
	private void getSeriBookTocData() {
		contentId = myDatabase.getBookContent_id(BookShelfActivity.book_id);
		// A negative index skips the cache lookup, leaving the list empty before the null
		// fallback.
		if (FBReader.curChapIdx >= 0) {
			myChapterList = BookShelfActivity.getCurChapterList(contentId,
					(int) FBReader.curChapIdx, true);
		}
		if (myChapterList == null) {
			myChapterList = new ArrayList<Chapter>();
		}
		if (myChapterList != null) {
			// Grouping rule: a chapter without a volume name adds one row; a volume name different
			// from the last row's chapter's adds a header plus the chapter row; the same name adds
			// only the chapter row. Volumes [null, V1, V1, V2] give [c0, H V1, c1, c2, H V2, c3].
			for (Chapter chapter : myChapterList) {
				if (chapter.getVolumn_name() == null) {
					BookTocItem tocItem = new BookTocItem();
					tocItem.setItem(true);
					tocItem.setVolume_name(chapter.getVolumn_name());
					tocItem.setMyChapter(chapter);
					myBookTocItemList.add(tocItem);
				} else {
					if (myBookTocItemList.size() > 0) {
						BookTocItem myBookTocItem = myBookTocItemList
								.get(myBookTocItemList.size() - 1);
						if (chapter.getVolumn_name() == null
								|| !chapter.getVolumn_name().equals(
										myBookTocItem.getMyChapter()
												.getVolumn_name())) {
							BookTocItem tocItem = new BookTocItem();
							tocItem.setItem(false);
							tocItem.setVolume_name(chapter.getVolumn_name());
							tocItem.setMyChapter(chapter);
							myBookTocItemList.add(tocItem);

							BookTocItem tocItem1 = new BookTocItem();
							tocItem1.setItem(true);
							tocItem1.setVolume_name(chapter.getVolumn_name());
							tocItem1.setMyChapter(chapter);
							myBookTocItemList.add(tocItem1);
						} else {
							BookTocItem tocItem = new BookTocItem();
							tocItem.setItem(true);
							tocItem.setVolume_name(chapter.getVolumn_name());
							tocItem.setMyChapter(chapter);
							myBookTocItemList.add(tocItem);
						}
					} else {
						BookTocItem tocItem = new BookTocItem();
						tocItem.setItem(false);
						tocItem.setVolume_name(chapter.getVolumn_name());
						tocItem.setMyChapter(chapter);
						myBookTocItemList.add(tocItem);

						BookTocItem tocItem1 = new BookTocItem();
						tocItem1.setItem(true);
						tocItem1.setVolume_name(chapter.getVolumn_name());
						tocItem1.setMyChapter(chapter);
						myBookTocItemList.add(tocItem1);
					}
				}

			}
		}
		// Collects every fetched page; it must exist before the first MSG_BOOKTOC_GETCHAPTERLIST
		// reply reaches onEvent.
		ChapterList = new ArrayList<Chapter>();
		mystart = myChapterList.size();
		// The reply is handled in onEvent under MSG_BOOKTOC_GETCHAPTERLIST, and that handler asks
		// for further pages.
		myGetChapterList = new GetChapterList(
				MessageCode.MSG_BOOKTOC_GETCHAPTERLIST, contentId, mystart,
				myNum, this);
	}

	private void getBookMarkData() {
		// Every stored bookmark is sorted with Bookmark.ByTimeComparator, then filtered to the
		// open book's id, keeping that order.
		AllBooksBookmarks = Library.Instance().allBookmarks();
		Collections.sort(AllBooksBookmarks, new Bookmark.ByTimeComparator());
		FBReaderApp fbreader = (FBReaderApp) FBReaderApp.Instance();
		// Without a loaded model no bookmarks are kept, and the tab stays empty.
		if (fbreader.Model != null) {
			long bookId = fbreader.Model.Book.getId();
			for (Bookmark bookmark : AllBooksBookmarks) {
				if (bookmark.getBookId() == bookId) {
					myThisBookBookmarks.add(bookmark);
				}
			}
		} else {
			return;
		}

	}

	/**
	 * With a selection, OK deletes each selected bookmark and Cancel only ends selection mode.
	 * With none, both are hidden and a Return button ends selection mode.
	 */
	private void showReaderPopUpWindow(Context mContext) {
		// 得到LayoutInflater 用来加载布局文件
		LayoutInflater mLayoutInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View bookmarkDelPopupView = mLayoutInflater.inflate(
				R.layout.ar_bookdel_popup, null);

		TextView popupTitle = (TextView) bookmarkDelPopupView
				.findViewById(R.id.bookdel_popup_title);
		TextView popupContent = (TextView) bookmarkDelPopupView
				.findViewById(R.id.bookdel_popup_content);
		Button bookDelOkButton = (Button) bookmarkDelPopupView
				.findViewById(R.id.bookdel_popup_ok);
		Button bookDelCancelButton = (Button) bookmarkDelPopupView
				.findViewById(R.id.bookdel_popup_cancle);
		if (delBookMarkMap.size() > 0) {
			popupTitle.setText("删除选中书摘？");
			popupContent.setText(delBookMarkMap.size() + "条书摘将被删除");
			bookDelOkButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					for (Iterator<Bookmark> myIterator = delBookMarkMap.values().iterator(); myIterator
							.hasNext();) {
						Bookmark bookmark = myIterator.next();
						// Removed from the shared list before delete(), so the refreshed adapter
						// no longer shows it.
						myThisBookBookmarks.remove(bookmark);
						bookmark.delete();
					}
					// All three buttons end selection mode the same way: flag off, selection
					// cleared, delete bars hidden, rows refreshed, popup dismissed.
					bookmark_sel_status = false;
					delBookMarkMap.clear();
					bookmark_head.setVisibility(View.GONE);
					bookmark_del_layout.setVisibility(View.GONE);
					myMarkAdapter.notifyDataSetChanged();
					mPopupDelBookMarkWindow.dismiss();

				}
			});
			bookDelCancelButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					bookmark_sel_status = false;
					delBookMarkMap.clear();
					bookmark_head.setVisibility(View.GONE);
					bookmark_del_layout.setVisibility(View.GONE);
					myMarkAdapter.notifyDataSetChanged();
					mPopupDelBookMarkWindow.dismiss();

				}
			});
		} else {
			popupTitle.setText("亲，您还木有选中书摘");
			popupContent.setText("请选择所要删除的书摘");
			bookDelOkButton.setVisibility(View.GONE);
			bookDelCancelButton.setVisibility(View.GONE);
			Button bookDelReturnButton = (Button) bookmarkDelPopupView
					.findViewById(R.id.bookdel_popup_return);
			bookDelReturnButton.setVisibility(View.VISIBLE);
			bookDelReturnButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					bookmark_sel_status = false;
					delBookMarkMap.clear();
					bookmark_head.setVisibility(View.GONE);
					bookmark_del_layout.setVisibility(View.GONE);
					myMarkAdapter.notifyDataSetChanged();
					mPopupDelBookMarkWindow.dismiss();
				}
			});
		}
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		// The popup is 257 by 160 dp, converted to pixels with +0.5 rounding. At density 1.5 that
		// gives (int) 386.0 = 386 by (int) 240.5 = 240.
		int mWidth = 257;
		int mHeight = 160;
		final float scale = mContext.getResources().getDisplayMetrics().density;
		mWidth = (int) (mWidth * scale + 0.5f);
		mHeight = (int) (mHeight * scale + 0.5f);
		// The last argument makes the popup focusable, so it gets touch and key input while shown.
		mPopupDelBookMarkWindow = new PopupWindow(bookmarkDelPopupView,
				mWidth, mHeight, true);
		mPopupDelBookMarkWindow.showAtLocation(
				(View) findViewById(R.id.book_mark_main_layout_tab), Gravity.CENTER,
				0, 0);

	}

	/**
	 * The reopen path depends on the book kind stored in the database. Kind 0 finishes and moves
	 * the open reader to the bookmark. Kinds 1 and 2 store the position and open a chapter file.
	 * Any other kind does nothing after onOpen().
	 */
	private void gotoBookmark(final Bookmark bookmark) {
		bookmark.onOpen();
		FBReaderApp fbreader = (FBReaderApp) FBReaderApp.Instance();
		long bookId = bookmark.getBookId();
		long kind = myDatabase.getBookKind(bookId);

		if (kind == 0) {
			finish();
			fbreader.gotoBookmark(bookmark);
		} else if ((kind == 1)
				|| (kind == 2)) {
			long curChapter = bookmark.getChapterIdex();
			long chapter_id = bookmark.getBookChapter_id();
			String contentId = myDatabase.getBookContent_id(bookId);
			long paragraph = bookmark.getParagraphIndex();
			long word = bookmark.getElementIndex();
			long charindex = bookmark.getCharIndex();
			// The paragraph, element and char indexes and the chapter are saved for the book
			// before its chapter file is opened.
			myDatabase.storeYzlPosition(bookId, paragraph, word, charindex,
					chapter_id, curChapter);

			String BookPath = BookShelfActivity.BookFilePath;
			// For contentId "123" and chapter 4 the path is BookFilePath + "123/chap4.cgz"; if
			// that file is missing, chap1.cgz is tried, and if neither exists only an error is
			// logged.
			BookPath += contentId + "/chap" + curChapter + ".cgz";
			Log.d(TAG, "openBook " + bookId + " BookPath=" + BookPath);
			if (new File(BookPath).exists()) {
				openBookActivity(BookPath, bookId);
			} else {
				Log.e(TAG, "openBook BookPath=" + BookPath);
				BookPath = BookShelfActivity.BookFilePath;
				BookPath += contentId + "/chap1.cgz";
				if (new File(BookPath).exists()) {
					openBookActivity(BookPath, bookId);
				} else {
					Log.e(TAG, "openBook BookPath=" + BookPath);
				}
			}
		}
	}

	/**
	 * Builds the same intent as the serial chapter tap, with FLAG_ACTIVITY_CLEAR_TOP.
	 */
	private void openBookActivity(String path, long bookDbId) {
		startActivity(new Intent(getApplicationContext(), FBReader.class)
				.setAction(Intent.ACTION_VIEW)
				.putExtra("BookPath", path)
				.putExtra("BookDbId", bookDbId)
				.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));

	}

	/**
	 * Holds the one progress dialog this screen shows; it is null whenever none is showing.
	 */
	private ProgressDialog progressDlg = null;

	private void closeProgressDlg() {
		Log.i(TAG, TAG + " closeProgressDlg");
		if (progressDlg != null) {
			progressDlg.dismiss();
			progressDlg = null;
		}
	}

	/**
	 * If a dialog is already stored, it is returned and no second one is created. Otherwise a new
	 * dialog is shown and returned, and the caller must store it.
	 */
	public ProgressDialog showProgress(Context context, CharSequence title,
			CharSequence message, boolean indeterminate, boolean cancelable) {
		Log.d(TAG, TAG + " showProgress context=" + context + " msg:" + message);

		if (progressDlg != null) {
			return progressDlg;
		} else {
			ProgressDialog dialog = new ProgressDialog(context);
			dialog.setTitle(title);
			dialog.setMessage(message);
			dialog.setIndeterminate(indeterminate);
			if (cancelable) {
				dialog.setCancelable(true);
				dialog
						.setOnCancelListener(new DialogInterface.OnCancelListener() {

							@Override
							public void onCancel(DialogInterface dialog) {
							}
						});
			} else {
				dialog.setCancelable(false);
			}
			dialog.show();
			return dialog;

		}

	}

	/**
	 * Pairs with onResume so the analytics agent sees each session start and end.
	 */
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	/**
	 * In selection mode, Back exits the mode, dismisses an open popup and consumes the key;
	 * otherwise the default handling runs.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean result = false;
		if (keyCode == KeyEvent.KEYCODE_BACK && bookmark_sel_status) {
			bookmark_sel_status = false;
			delBookMarkMap.clear();
			bookmark_head.setVisibility(View.GONE);
			bookmark_del_layout.setVisibility(View.GONE);
			myMarkAdapter.notifyDataSetChanged();
			if (mPopupDelBookMarkWindow != null
					&& mPopupDelBookMarkWindow.isShowing()) {
				mPopupDelBookMarkWindow.dismiss();
			}
			result = true;
		} else {
			result = super.onKeyUp(keyCode, event);
		}
		return result;
	}

	@Override
	public void onUpdate(Observable observable, Object data) {
		// Only FeeDownResult notifications are handled, and the identity check drops results meant
		// for other screens.
		if (data instanceof FeeDownResult) {
			FeeDownResult feeDownResult = (FeeDownResult) data;
			if (feeDownResult.getContext() == this) {
				closeProgressDlg();
				// The finished entry for this content and item is cleared. Any FeeAndDownloadBook
				// still registered under TAG then gets the same notification.
				AireaderData.getInstance().clearFeeAndDown(TAG,
						feeDownResult.getContentId(),
						feeDownResult.getItemId());
				if (AireaderData.getInstance().getFeeAndDown(TAG) != null) {
					AireaderData.getInstance().getFeeAndDown(TAG)
							.onUpdate(observable, data);
				}
				// Result 0 shows a success popup only when a fee was paid; 7 and 8 show nothing; 5
				// shows a failure with the result's message; 9 shows the unbought-result popup;
				// every other code shows a generic failure.
				switch (feeDownResult.getResult()) {
				case 0:
					if (feeDownResult.isNeedFee()) {
						BuyPopWindow.BuySuccessPopUpWindow(myContext, null);
					}
					break;
				case 7:
				case 8:
					break;
				case 5:
					BuyPopWindow.BuyFailurePopUpWindow(this, null,
							feeDownResult.getMsg());
					break;
				case 9:
					BuyPopWindow.UnBuyResultPopUpWindow(this, null);
					break;
				default:
					BuyPopWindow.BuyFailurePopUpWindow(this, null);
					break;
				}

			}
		}
	}

	@Override
	public void onEvent(int msgCode, boolean success, Object data,
			LanbenorError error) {
		// Codes strictly between the fee base and fee max go to the registered FeeAndDownloadBook.
		// With none registered they are only logged.
		if (msgCode > MessageCode.MSG_BOOKSHO0P_FEE_BASE && msgCode < MessageCode.MSG_BOOKSHO0P_FEE_MAX) {
			if (AireaderData.getInstance().getFeeAndDown(TAG) != null) {
				AireaderData.getInstance().getFeeAndDown(TAG)
						.onEvent(msgCode, success, data, error);
			} else {
				Log.e(TAG, TAG + "onEvent MSG_BOOKSHO0P_FEE_ " + msgCode);
			}
		} else {
			switch (msgCode) {
			case MessageCode.MSG_BOOKTOC_GETCHAPTERLIST: {
				if (data instanceof Chapters) {
					// A page is appended and cached at its start offset. The next page is
					// requested while the total exceeds the new offset. The rows use the same
					// grouping as getSeriBookTocData.
					myChapters = (Chapters) data;
					for (int i = 0; i < myChapters.items.size(); i++) {
						ChapterList.add(myChapters.items.get(i));
					}
					// Uses mystart before it is advanced, so the cache gets the page at the offset
					// it was requested from.
					BookShelfActivity.updateChapterLst(
							Long.parseLong(contentId), mystart,
							myChapters.items, myChapters.getTotal());
					mystart += myNum;
					if (myChapters.total > mystart) {
						myGetChapterList = new GetChapterList(
								MessageCode.MSG_BOOKTOC_GETCHAPTERLIST,
								myDatabase.getBookContent_id(BookShelfActivity.book_id),
								mystart, myNum, this);
					}

					for (Chapter chapter : myChapters.items) {
						if (chapter.getVolumn_name() == null) {
							BookTocItem tocItem = new BookTocItem();
							tocItem.setItem(true);
							tocItem.setVolume_name(chapter.getVolumn_name());
							tocItem.setMyChapter(chapter);
							myBookTocItemList.add(tocItem);
						} else {
							if (myBookTocItemList.size() > 0) {
								BookTocItem myBookTocItem = myBookTocItemList
										.get(myBookTocItemList.size() - 1);
								if (!chapter.getVolumn_name().equals(
										myBookTocItem.getMyChapter()
												.getVolumn_name())) {
									BookTocItem tocItem = new BookTocItem();
									tocItem.setItem(false);
									tocItem.setVolume_name(chapter
											.getVolumn_name());
									tocItem.setMyChapter(chapter);
									myBookTocItemList.add(tocItem);

									BookTocItem tocItem1 = new BookTocItem();
									tocItem1.setItem(true);
									tocItem1.setVolume_name(chapter
											.getVolumn_name());
									tocItem1.setMyChapter(chapter);
									myBookTocItemList.add(tocItem1);
								} else {
									BookTocItem tocItem = new BookTocItem();
									tocItem.setItem(true);
									tocItem.setVolume_name(chapter
											.getVolumn_name());
									tocItem.setMyChapter(chapter);
									myBookTocItemList.add(tocItem);
								}
							} else {
								BookTocItem tocItem = new BookTocItem();
								tocItem.setItem(false);
								tocItem.setVolume_name(chapter.getVolumn_name());
								tocItem.setMyChapter(chapter);
								myBookTocItemList.add(tocItem);

								BookTocItem tocItem1 = new BookTocItem();
								tocItem1.setItem(true);
								tocItem1.setVolume_name(chapter.getVolumn_name());
								tocItem1.setMyChapter(chapter);
								myBookTocItemList.add(tocItem1);
							}

						}

					}
					// Keeps the newest row selected as pages arrive; mySeriTocAdapter exists only
					// in serial mode, the only mode that requests pages.
					if (goto_new_chapter) {
						toc_list.setSelection(myBookTocItemList.size() - 1);
						mySeriTocAdapter.set_goto_new_chapter(true);
						toc_list.invalidate();
					}
					mySeriTocAdapter.notifyDataSetChanged();
				} else {
					Log.e(TAG, "onEvent instance error msgCode=" + msgCode);
				}
				break;
			}
			case MessageCode.MSG_BOOKTOC_GETONECHAPTER: {
				if (data instanceof Chapters) {
					Chapters myChapterlist = (Chapters) data;
					// Acts only when the reply holds exactly one chapter; it registers a
					// FeeAndDownloadBook for that chapter as a tap would.
					if (myChapterlist.getItems().size() == 1) {
						Chapter myChapter = myChapterlist.getItems().get(0);
						BookItemInfo bookItemInfo = BookShelfActivity
								.getCurBookItemInfo(""
										+ myChapter.getBookId(), false);
						FeeAndDownloadBook feeAndDown = new FeeAndDownloadBook(
								myContext, this, bookItemInfo.getName(),
								bookItemInfo.getBookId(),
								bookItemInfo.getGuid(),
								bookItemInfo.getPrice(),
								bookItemInfo.getCharge_mode(),
								bookItemInfo.getCp(),
								bookItemInfo.getCooperation_model(),
								bookItemInfo.getStatus(),
								bookItemInfo.getState(), myChapter.getIdx(),
								myChapter.getItemId(), myChapter.getGuid(),
								myChapter.getStatus(), myChapter.getPrice(),
								bookItemInfo.getAuther(),
								bookItemInfo.getImgUrl(), true,
								bookItemInfo.getCharge_channel(),
								bookItemInfo.isIs_serial());
						AireaderData.getInstance().setFeeAndDown(TAG,
								feeAndDown);
					}
				}
			}
				break;
			default:
				// Any other code reaching this branch is only logged.
				Log.e(TAG, "unknown MessageCode: " + msgCode);
			}
		}
	}
}
