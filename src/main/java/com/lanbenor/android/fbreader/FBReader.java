/*
 * Builds its layout in code: the reader's text view fills a RelativeLayout, a buy bar sits top
 * right, and popups are added on demand. Every menu entry, tap and popup button reaches it as a
 * named action registered on FBReaderApp, and most of those end up in runReaderAction. When a page
 * turn hits the end of a chapter file it steps to the neighbouring chapter: it opens that chapter
 * from disk or starts a purchase or download, whose result comes back through ObSender to
 * onUpdate. The reading position goes to the shelf database after each open and on every pause.
 */
package com.lanbenor.android.fbreader;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.framework.winsland.common.BaseActivity;
import com.framework.winsland.common.ObSender;
import com.framework.winsland.common.bean.LanbenorError;
import com.umeng.analytics.MobclickAgent;
import com.lanbenor.aireader.AireaderData;
import com.lanbenor.aireader.protocol.bean.Chapter;
import com.lanbenor.aireader.ui.BookShelfActivity;
import com.lanbenor.aireader.ui.BookTocMarkTabActivity;
import com.lanbenor.aireader.ui.BuyWholeBookActivity;
import com.lanbenor.aireader.ui.FeeAndDownloadBook;
import com.lanbenor.aireader.ui.bean.BookItemInfo;
import com.lanbenor.aireader.ui.bean.FeeDownResult;
import com.lanbenor.aireader.ui.widget.BuyPopWindow;
import com.lanbenor.fbreader.fbreader.FBReaderApp;
import com.lanbenor.fbreader.fbreader.FBView;
import com.lanbenor.fbreader.library.BooksDatabase;
import com.lanbenor.zlibrary.text.view.ZLTextPosition;
import com.lanbenor.zlibrary.text.view.ZLTextWordCursor;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Observable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The reading screen. It opens the file given as "BookPath" (a chapter chapN.cgz, or a whole
 * book .yzl/.yzl1) for the shelf book "BookDbId", keeps the reading position in the shelf
 * database, moves to the next or previous chapter file (buying or downloading a missing one
 * through FeeAndDownloadBook), and runs the menu, selection and search popups.
 */
public class FBReader extends BaseActivity {
	private static final String TAG = FBReader.class.getSimpleName();
	/**
	 * Captures N at the end of a path, e.g. .../chap12.cgz gives 12; a .yzl path does not match
	 * and counts as a whole book.
	 */
	private static final Pattern CHAPTER_FILE = Pattern.compile("chap(\\d+)\\.cgz$");
	/** Menu entries: action id, then title. */
	private static final String[] MENU = { "showToc", "目录", "showBookmarks", "书签", "search", "搜索",
			"showNetworkLibrary", "书城", "showLibrary", "设置" };

	/** 1-based index of the open chapter, the N of chapN.cgz; negative for a whole book. */
	public static long curChapIdx = -1;
	/** The "buy the whole book" bar, shown for a whole-book-charged title (kind 2). */
	public static View mylayout;
	/** Boolean extra of the contents screen: go to the newest chapter. */
	public static final String bundle_key = "goto_new_chapter";
	/** Boolean extra of the contents screen: a chapter book's (kind 1 or 2) chapter list. */
	public static final String is_seri_key = "is_seri_toc";

	private final BooksDatabase myDatabase = AireaderData.getInstance().getMyDatabase();
	private FBReaderApp myFBReaderApp;
	private RelativeLayout myRoot;
	private SelectionPopup mySelectionPopup;
	private TextSearchPopup myTextSearchPopup;
	private SelectionBookmarkAction mySelectionBookmarkAction;
	/**
	 * Set by openBook from the intent and the shelf row; every later lookup (buy bar, chapter
	 * list, chapter paths) uses them until another intent opens a book.
	 */
	private long myBookId;
	private long myKind;
	private String myContentId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, as Android requires for window features.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		myFBReaderApp = new FBReaderApp(this);
		myRoot = new RelativeLayout(this);
		// Added first so the buy bar and the popups added later draw above the text.
		myRoot.addView(myFBReaderApp.BookTextView, new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		final TextView buyBar = new TextView(this);
		buyBar.setText("购买全本");
		buyBar.setTextColor(0xFFFFFFFF);
		buyBar.setBackgroundColor(0xCCFF8800);
		buyBar.setPadding(16, 8, 16, 8);
		buyBar.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Looked up by content id at tap time, so it follows whatever book is open;
				// nothing starts when the lookup gives null.
				final BookItemInfo info = BookShelfActivity.getCurBookItemInfo(myContentId, false);
				if (info != null) {
					startActivity(new Intent(FBReader.this, BuyWholeBookActivity.class).putExtra("bookInfo", info));
				}
			}
		});
		final RelativeLayout.LayoutParams barParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		barParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		barParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		myRoot.addView(buyBar, barParams);
		// Published before openBook, which sets its visibility.
		mylayout = buyBar;
		setContentView(myRoot);

		mySelectionPopup = new SelectionPopup(myFBReaderApp);
		myTextSearchPopup = new TextSearchPopup(myFBReaderApp);
		mySelectionBookmarkAction = new SelectionBookmarkAction(this, myFBReaderApp);
		myFBReaderApp.addAction("showToc", new ShowTOCAction(this, myFBReaderApp));
		myFBReaderApp.addAction("showBookmarks", new ShowBookmarksAction(this, myFBReaderApp));
		myFBReaderApp.addAction("showNetworkLibrary", new ShowNetworkLibraryAction(this, myFBReaderApp));
		myFBReaderApp.addAction("showLibrary", new ShowLibraryAction(this, myFBReaderApp));
		// Each of these ids gets its own ReaderAction, and all of them dispatch by id in
		// runReaderAction.
		for (String id : new String[] { "nextPage", "previousPage", "menu", SelectionPopup.ID, "search",
				"selectionCopyToClipboard", "selectionShare", "selectionTranslate", "selectionBookmark",
				"selectionClear", "findNext", "findPrevious", "clearFindResults" }) {
			myFBReaderApp.addAction(id, new ReaderAction(id));
		}
		// Registered before opening, so a download started from this screen can report back;
		// removed in onDestroy.
		ObSender.getInstance().addObserver(this);
		openBook(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Keeps getIntent in step with the book now shown.
		setIntent(intent);
		openBook(intent);
	}

	/**
	 * The openers set BookDownload.bookid, which nothing reads; the contents screen and the
	 * bookmark action read BookShelfActivity.book_id, so the reader sets that.
	 */
	private void openBook(Intent intent) {
		// -1 when the extra is absent; the lookups then find no row, so kind is -1 and the bar
		// hides.
		myBookId = intent.getLongExtra("BookDbId", -1);
		BookShelfActivity.book_id = myBookId;
		myKind = myDatabase.getBookKind(myBookId);
		myContentId = myDatabase.getBookContent_id(myBookId);
		mylayout.setVisibility(myKind == 2 ? View.VISIBLE : View.GONE);
		openFile(intent.getStringExtra("BookPath"));
	}

	/** Opens a book file; the stored position is restored when it is this chapter's (or the whole book's). */
	private void openFile(String path) {
		// Popups and the selection belong to the previous file, so they are cleared first.
		hidePopups();
		final Matcher m = CHAPTER_FILE.matcher(path);
		// Set before the book loads, so page turns and savePosition see the new chapter.
		curChapIdx = m.find() ? Long.parseLong(m.group(1)) : -1;
		try {
			myFBReaderApp.openBook(myBookId, path);
		} catch (IOException e) {
			Log.e(TAG, "openFile " + path, e);
			Toast.makeText(this, "图书打开失败", Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		// A whole book always restores. A chapter restores only when the stored sub_chapter is
		// this one, e.g. stored 5 and opening chap6.cgz starts at the top. A book with no state
		// row reads 0, which no chapter index equals.
		if (curChapIdx < 0 || myDatabase.getBookStateSubChapter(myBookId) == curChapIdx) {
			final ZLTextPosition position = myDatabase.getStoredPosition(myBookId);
			if (position != null) {
				myFBReaderApp.BookTextView.gotoPosition(position.getParagraphIndex(),
						position.getElementIndex(), position.getCharIndex());
			}
		}
		// Written at once so the shelf records this file as current even if the user leaves
		// without turning a page.
		savePosition();
	}

	private void savePosition() {
		// No model means no book loaded, so nothing is written.
		if (myFBReaderApp.Model == null) {
			return;
		}
		final ZLTextWordCursor cursor = myFBReaderApp.BookTextView.getStartCursor();
		final Chapter chapter = getChapter(curChapIdx);
		// A chapter missing from the list stores item id 0, and a whole book (index -1) stores
		// sub_chapter 0 through the max.
		myDatabase.storeYzlPosition(myBookId, cursor.getParagraphIndex(), cursor.getElementIndex(),
				cursor.getCharIndex(), chapter != null ? chapter.getItemId() : 0, Math.max(curChapIdx, 0));
	}

	/** The chapter of the given 1-based index from the stored chapter list, or null. */
	private Chapter getChapter(long chapterIdx) {
		// Indexes below 1 skip the lookup. Otherwise the list must hold at least that many
		// entries, e.g. index 3 needs size 3 and returns element 2.
		final List<Chapter> chapters = chapterIdx > 0
				? BookShelfActivity.getCurChapterList(myContentId, (int) chapterIdx, false) : null;
		return chapters != null && chapters.size() >= chapterIdx ? chapters.get((int) chapterIdx - 1) : null;
	}

	/**
	 * Opens chapter chapterIdx when its file is on disk, else buys or downloads it (the download
	 * opens it in this reader); past the known chapters a serial book's contents screen fetches
	 * the newest ones.
	 */
	private void gotoChapter(long chapterIdx) {
		// Same naming that CHAPTER_FILE parses, so a file opened here sets curChapIdx to
		// chapterIdx.
		final String path = BookShelfActivity.BookFilePath + myContentId + "/chap" + chapterIdx + ".cgz";
		// Stepping back from chapter 1 gives 0, which does nothing.
		if (chapterIdx < 1) {
			return;
		} else if (new File(path).exists()) {
			openFile(path);
			return;
		}
		final Chapter chapter = getChapter(chapterIdx);
		final BookItemInfo info = BookShelfActivity.getCurBookItemInfo(myContentId, false);
		// Buying or downloading needs both the chapter entry and the book's shop info.
		if (chapter != null && info != null) {
			final FeeAndDownloadBook feeAndDown = new FeeAndDownloadBook(this, this, info.getName(),
					info.getBookId(), info.getGuid(), info.getPrice(), info.getCharge_mode(), info.getCp(),
					info.getCooperation_model(), info.getStatus(), info.getState(), chapterIdx,
					chapter.getItemId(), chapter.getGuid(), chapter.getStatus(), chapter.getPrice(),
					info.getAuther(), info.getImgUrl(), true, info.getCharge_channel(), info.isIs_serial());
			// A chapter with no fee downloads at once, so the user is told to wait.
			if (!feeAndDown.needFee()) {
				Toast.makeText(this, "正在下载，请稍候...", Toast.LENGTH_SHORT).show();
			}
			// Held under this screen's tag, so it stays alive until onUpdate or onDestroy clears
			// it.
			AireaderData.getInstance().setFeeAndDown(TAG, feeAndDown);
		} else {
			BuyPopWindow.LastChapterNotciePopUpWindow(this, null);
			if (info != null && info.isIs_serial()) {
				startActivity(readerIntent(BookTocMarkTabActivity.class, true));
			}
		}
	}

	/** An intent with the extras the contents and bookmarks screen reads. */
	Intent readerIntent(Class<?> activityClass, boolean gotoNewChapter) {
		return new Intent(this, activityClass).putExtra(bundle_key, gotoNewChapter)
				.putExtra(is_seri_key, myKind == 1 || myKind == 2);
	}

	/**
	 * Holds its id, so one class serves many registered ids.
	 */
	private class ReaderAction extends FBAndroidAction {
		private final String myId;

		ReaderAction(String id) {
			super(FBReader.this, myFBReaderApp);
			myId = id;
		}

		@Override
		protected void run(Object... params) {
			runReaderAction(myId, params);
		}
	}

	private void runReaderAction(String id, Object... params) {
		final FBView view = myFBReaderApp.getTextView();
		if (id.equals("nextPage") || id.equals("previousPage")) {
			final boolean forward = id.equals("nextPage");
			// false means the file's first or last page; only a chapter file (index above 0) then
			// moves to its neighbour, so a whole book just stops.
			if (!view.turnPage(forward) && curChapIdx > 0) {
				gotoChapter(curChapIdx + (forward ? 1 : -1));
			}
		} else if (id.equals("menu")) {
			openOptionsMenu();
		} else if (id.equals(SelectionPopup.ID)) {
			showPopup(mySelectionPopup);
			// params must hold two Integers, or the casts fail.
			mySelectionPopup.move((Integer) params[0], (Integer) params[1]);
		} else if (id.startsWith("selection")) {
			// Read before any command runs, since clearSelection at the end drops it.
			final String text = view.getSelectedText();
			if (id.equals("selectionBookmark")) {
				mySelectionBookmarkAction.run();
			} else if (id.equals("selectionCopyToClipboard")) {
				((ClipboardManager) getSystemService(CLIPBOARD_SERVICE)).setPrimaryClip(
						ClipData.newPlainText(null, text));
			} else if (!id.equals("selectionClear")) {
				// Only share and translate reach here: share sends ACTION_SEND and translate
				// ACTION_TRANSLATE, both through a chooser.
				startActivity(Intent.createChooser(new Intent(id.equals("selectionShare")
						? Intent.ACTION_SEND : Intent.ACTION_TRANSLATE).setType("text/plain")
						.putExtra(Intent.EXTRA_TEXT, text), null));
			}
			// Every selection command, selectionClear included, ends by clearing the selection.
			view.clearSelection();
		} else if (id.equals("search")) {
			final EditText edit = new EditText(this);
			new AlertDialog.Builder(this).setTitle("搜索").setView(edit)
					.setPositiveButton("搜索", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// A positive match count opens the search popup with its find buttons;
							// zero shows a not-found toast.
							if (myFBReaderApp.getTextView().search(edit.getText().toString()) > 0) {
								showPopup(myTextSearchPopup);
							} else {
								Toast.makeText(FBReader.this, "未找到", Toast.LENGTH_SHORT).show();
							}
						}
					}).setNegativeButton("取消", null).show();
		} else if (id.equals("findNext")) {
			view.findNext();
		} else if (id.equals("findPrevious")) {
			view.findPrevious();
		} else if (id.equals("clearFindResults")) {
			view.clearFindResults();
		}
	}

	private void showPopup(ButtonsPopupPanel popup) {
		(popup == mySelectionPopup ? myTextSearchPopup : mySelectionPopup).hide_();
		// Runs before show_, which uses myWindow without a null check.
		popup.createControlPanel(this, myRoot);
		popup.show_();
	}

	/** Hides both popups, dropping the selection; true when one was showing. */
	private boolean hidePopups() {
		// Read before hiding, so Back can tell whether it closed something.
		final boolean shown = mySelectionPopup.isShowing() || myTextSearchPopup.isShowing();
		mySelectionPopup.hide_();
		myTextSearchPopup.hide_();
		myFBReaderApp.getTextView().clearSelection();
		return shown;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		for (int i = 0; i < MENU.length; i += 2) {
			// The item id is the even index, which onOptionsItemSelected maps straight back to the
			// action id.
			menu.add(0, i, 0, MENU[i + 1]);
		}
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		for (int i = 0; i < MENU.length; i += 2) {
			// Rechecked each time the menu opens; entries whose action FBReaderApp reports
			// invisible are hidden.
			menu.findItem(i).setVisible(myFBReaderApp.isActionVisible(MENU[i]));
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		myFBReaderApp.runAction(MENU[item.getItemId()]);
		return true;
	}

	/** Back first closes a popup, then returns from a contents jump, then leaves. */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// jumpBack runs only when no popup was closed; either one consumes the key.
		if (keyCode == KeyEvent.KEYCODE_BACK && (hidePopups() || myFBReaderApp.jumpBack())) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saving on every pause keeps the position even if the process is killed while in the
		// background.
		savePosition();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onDestroy() {
		// Unregisters and drops the pending purchase, so results stop reaching a finished screen.
		ObSender.getInstance().deleteObserver(this);
		AireaderData.getInstance().clearFeeAndDown(TAG);
		super.onDestroy();
	}

	/** The outcome of a chapter bought or downloaded from here; a downloaded chapter reopens the reader. */
	@Override
	public void onUpdate(Observable observable, Object data) {
		// Only results for this screen count; other screens share the same ObSender.
		if (data instanceof FeeDownResult && ((FeeDownResult) data).getContext() == this) {
			final FeeDownResult result = (FeeDownResult) data;
			// The finished request is released first, whatever its outcome.
			AireaderData.getInstance().clearFeeAndDown(TAG, result.getContentId(), result.getItemId());
			final int code = result.getResult();
			// 0 after a fee shows success, 5 a failure with its message, and 9 its own popup. 0
			// without a fee, 7 and 8 show nothing; any other code shows a generic failure.
			if (code == 0 && result.isNeedFee()) {
				BuyPopWindow.BuySuccessPopUpWindow(this, null);
			} else if (code == 5) {
				BuyPopWindow.BuyFailurePopUpWindow(this, null, result.getMsg());
			} else if (code == 9) {
				BuyPopWindow.UnBuyResultPopUpWindow(this, null);
			} else if (code != 0 && code != 7 && code != 8) {
				BuyPopWindow.BuyFailurePopUpWindow(this, null);
			}
		}
	}

	/** The reader sends no requests of its own; FeeAndDownloadBook takes its responses itself. */
	@Override
	public void onEvent(int what, boolean bSuccess, Object data, LanbenorError err) {
	}
}
