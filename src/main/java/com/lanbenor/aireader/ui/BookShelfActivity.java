/*
 * Shows the user's books as a three-column grid, opens a tapped book in the reader, and lets a
 * long press switch the grid into a multi-select delete mode. Besides the UI, it keeps static,
 * process-wide caches that other screens can call into: the current book's info and chapter list,
 * reloaded when the modification time of their files changes, and small read-counted caches of
 * book kind, cover path and cover bitmap keyed by book id. Chapter-list changes go through either
 * a Begin / per-chapter update / End sequence or one batch call, and both save to the book's
 * chaplstinfo file. onCreate creates the storage folders, wires the listeners, registers with
 * ObSender so events arrive in onUpdate, checks for a newer app version, and two seconds later
 * posts the message that starts the download list.
 */
package com.lanbenor.aireader.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.framework.winsland.R;
import com.framework.winsland.common.BaseActivity;
import com.framework.winsland.common.ObSender;
import com.framework.winsland.common.bean.LanbenorError;
import com.framework.winsland.common.protocol.BaseProtocol;
import com.framework.winsland.common.protocol.OnProtocolResponseListener;
import com.framework.winsland.common.statistics.CFunctionList;
import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.umeng.analytics.MobclickAgent;
import com.lanbenor.aireader.AireaderData;
import com.lanbenor.aireader.AireaderProtocol;
import com.lanbenor.aireader.BookDownload;
import com.lanbenor.aireader.CoverImageInfo;
import com.lanbenor.aireader.FileUtils;
import com.lanbenor.aireader.MessageCode;
import com.lanbenor.aireader.protocol.CheckNewVersion;
import com.lanbenor.aireader.protocol.bean.Chapter;
import com.lanbenor.aireader.protocol.bean.Chapters;
import com.lanbenor.aireader.protocol.bean.Version;
import com.lanbenor.aireader.services.NewVersionDownloadService;
import com.lanbenor.aireader.ui.bean.BookItemInfo;
import com.lanbenor.aireader.ui.bean.ChapterLstInfo;
import com.lanbenor.aireader.ui.bean.CommonMessage;
import com.lanbenor.aireader.ui.bean.DownChapterListFinish;
import com.lanbenor.aireader.ui.bean.MyBookObject;
import com.lanbenor.aireader.ui.bean.NewBookDownFinished;
import com.lanbenor.aireader.ui.bean.WifiLimit;
import com.lanbenor.aireader.ui.widget.BuyPopWindow;
import com.lanbenor.android.fbreader.FBReader;
import com.lanbenor.fbreader.Paths;
import com.lanbenor.fbreader.library.AbstractLibrary;
import com.lanbenor.fbreader.library.BooksDatabase;
import com.lanbenor.zlibrary.core.resources.ZLResource;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Observable;

/**
 * Library change and onEvent callbacks have empty bodies here; shelf refreshes and download events
 * arrive through onUpdate from ObSender instead.
 */
public class BookShelfActivity extends BaseActivity implements AbstractLibrary.ChangeListener {

    private static final String TAG = BookShelfActivity.class.getSimpleName();

	private GridView bookShelf;
	private ShlefAdapter adapter;

	/**
	 * The "what" codes that msgHandler in onCreate switches on: NEWVER opens the update popup,
	 * CHECKDOWN starts the download list, WIFIDOWN shows the Wi-Fi limit popup, and WIFICLOSE
	 * rechecks the network.
	 */
	private static final int BOOKSHELF_MSG_NEWVER 		= 1000;
	private static final int BOOKSHELF_MSG_CHECKDOWN 	= 2000;
	private static final int BOOKSHELF_MSG_WIFIDOWN 	= 3000;
	private static final int BOOKSHELF_MSG_WIFICLOSE 	= 4000;
    private static final int BOOKSHELF_MSG_NETCHANGE    = 5000;
    
	private Handler msgHandler;
	/**
	 * Resolved once, when the class is initialized, so AireaderData must already be able to return
	 * its database before anything touches this class.
	 */
	private static final BooksDatabase myDatabase = AireaderData.getInstance().getMyDatabase();

	/**
	 * Root folders under the main book directory. A book's files live under BookFilePath, either
	 * as a folder named by its content id (bookinfo, chaplstinfo, chaplst_N, chapN.cgz) or as the
	 * content id plus .yzl or .yzl1 for kind 0 books.
	 */
	public static final String BookImagePath = Paths.mainBookDirectory() + "/imagefile/";
	public static final String BookCoverPath = Paths.mainBookDirectory() + "/bookcover/";
	public static final String BookFilePath = Paths.mainBookDirectory() + "/bookfile/";
	public static final String AppIconPath = Paths.mainBookDirectory() + "/appicon/";
	public static final String AppSoftPath = Paths.mainBookDirectory() + "/appapk/";
	/**
	 * 10 * 1024 * 1024 = 10485760 bytes, the limit that checkImageOutCount compares against.
	 */
	static final long ImageCachMax = 10 * 1024 * 1024;
	private Button GotoBookShop = null;
	/**
	 * Holder of the cell whose open animation last ran; onRestart clears that cell's animations
	 * and resets this to null.
	 */
	private ViewHolder aniViewHolder = null;
	private Animation anim_book_scale = null;
	/**
	 * True while browsing normally; false while in delete-selection mode. Taps, getView and the
	 * back key all branch on it.
	 */
	private boolean bookShelfStatus = true;
	/**
	 * Grid position of the book whose open animation started; the missing-file popup uses it to
	 * find that book in myBookList again.
	 */
	private int cur_book_pos = -1;
	private RelativeLayout bookDelLayout;

	private Button bookDelButton;

	private Button book_delselect_icon;

	private ImageView bookShelfIcon;

	private TextView bookShelfHead;

	private Button goSetupWin;

	private TextView bookDelHead;

	private TextView bookDelNum;

	private ImageView bookTitleLine;

	private PopupWindow mPopupDelBookWindow;

	private PopupWindow updatePopup;

	/**
	 * Grid positions picked for deletion. Each tap adds the position if it is absent and removes
	 * it if present, so every position appears at most once.
	 */
	private ArrayList<Integer> bookDelList = new ArrayList<Integer>();

    /**
     * State shared by the book-info and chapter-list caches below. curBookId is the book they
     * describe; timestamp_bii and timestamp_cl are the lastModified values of bookinfo and
     * chaplstinfo at the moment they were loaded.
     */
    public static String curBookId;
    public static BookItemInfo curBookItemInfo;
    public static ArrayList<Chapter> curChapterList;
    public static long timestamp_bii;
    public static long timestamp_cl;

    public static ChapterLstInfo curChapterLstInfo;
    /**
     * Set by the update methods when they change curChapterLstInfo; it decides whether the save
     * step actually writes the file.
     */
    public static boolean chapterLstInfoChange = false;

    /**
     * Keyed by book id cut to int. A tapped book with notice type 1 passes its value here to
     * StoreBookNewChapter. The map is cleared on every onCreate.
     */
    public static HashMap<Integer, Integer> TotalChapterMap = new HashMap<Integer, Integer>();
    /**
     * The book last tapped or long-pressed. The value 65535 with a null content id marks the "add
     * book" slot, and the animation end listener reads both fields to decide what to open.
     */
    public static long book_id;
    public static String sContentId;
    private long kind;

    /**
     * Cache entry for getBookKind: the kind read from the database and how many cache hits it
     * still has.
     */
    private static class BookKindItem {
        long kind;
        int readsLeft;

        public BookKindItem(long kind, int readsLeft) {
            this.kind = kind;
            this.readsLeft = readsLeft;
        }
    }

    /**
     * The key is the book id cut to int, and readsLeft counts the remaining cached reads.
     */
    private static SparseArray<BookKindItem> s_bookKind_map = new SparseArray<BookKindItem>(30);

    /**
     * This nested type has the same name as the static String field above. Java tells them apart
     * by context, so "BookImagePath" in an expression such as "String path = BookImagePath" means
     * the folder path, while in "new" or a type position it means this class.
     */
    private static class BookImagePath {
        String path;
        int readsLeft;

        public BookImagePath(String path, int readsLeft) {
            this.path = path;
            this.readsLeft = readsLeft;
        }
    }

    /**
     * Cover path cache used by getImage(long, String). Only books with a non-empty icon path get
     * an entry, so books without one query the database on every call.
     */
    private static SparseArray<BookImagePath> s_bookImagePath_map = new SparseArray<BookImagePath>(30);
    private static class BookBitmapItem {
        Bitmap bmp;
        int readsLeft;

        public BookBitmapItem(Bitmap bmp, int readsLeft) {
            this.bmp = bmp;
            this.readsLeft = readsLeft;
        }
    }
    /**
     * Decoded-bitmap cache used by getImageExt. A null result is cached too, so a missing cover is
     * not decoded again until its entry runs out.
     */
    private static SparseArray<BookBitmapItem> s_bookImageBitmap_map = new SparseArray<BookBitmapItem>(30);

    /**
     * Returns the cached curBookItemInfo only when curBookId matches bookId ignoring case, the
     * cached info has the same numeric id, and bookinfo still has the modification time recorded
     * in timestamp_bii; otherwise it reads the file again. A missing or empty bookinfo returns
     * null and leaves the cache alone. curBookId is not assigned here, so a cache hit needs a
     * chapter-list call for the same book to have set it first. The Long.parseLong check means
     * bookId must be numeric once the other tests pass.
     */
    public static BookItemInfo getCurBookItemInfo(String bookId, boolean reGenerate) {
        BookItemInfo ret = null;
        String path = BookFilePath + bookId + "/bookinfo";
        File file = new File(path);
        if (file.exists() && file.length() != 0) {
            long timestamp = file.lastModified();
            if (curBookId != null && curBookId.equalsIgnoreCase(bookId) && curBookItemInfo != null && curBookItemInfo.getBookId() == Long.parseLong(bookId) && timestamp == timestamp_bii) {
                ret = curBookItemInfo;
            } else {
                if (curBookItemInfo == null) {
                    curBookItemInfo = new BookItemInfo();
                }
                // The timestamp is recorded before the read, so a later read of an unchanged file
                // is treated as a hit.
                timestamp_bii = timestamp;
                curBookItemInfo = (BookItemInfo) FileUtils.readObject(path);
                ret = curBookItemInfo;
            }
        }
        return ret;
    }

    /**
     * Builds curChapterList from the paged JSON files chaplst_0, chaplst_1 and so on. The list in
     * memory is reused when reGenerate is false, the book is the same, and it already holds at
     * least chapIdx entries. Otherwise the same book keeps its complete pages and resumes from the
     * last partial one, while a different book starts again from page 0.
     */
    public static List<Chapter> getCurChapterList_xxx(String bookId, int chapIdx, boolean reGenerate) {
        ArrayList<Chapter> ret = null;
        
        if (bookId == null) {
            return null;
        }
        
        // The reuse test is size >= chapIdx. For example, with 45 chapters loaded, asking for
        // chapter 45 reuses the list, and asking for 46 reloads from page 1.
        if (!reGenerate && curBookId != null && curBookId.equalsIgnoreCase(bookId) && curChapterList != null && curChapterList.size() >= chapIdx) {
            ret = curChapterList;
        } else {
            int pageNo = 0;
            if (curChapterList == null) {
                curChapterList = new ArrayList<Chapter>();
            }
            if (curBookId != null && curBookId.equalsIgnoreCase(bookId)) {
                // drop the last, possibly partial page of 30 chapters and reload from there
                int chapterSize = curChapterList.size();
                // Example: 75 chapters gives pageNo 75 / 30 = 2 and k = 60. The loop drops the 15
                // entries from index 60 to 74, and reading resumes at chaplst_2. With exactly 60
                // entries, nothing is dropped and reading starts at chaplst_2.
                pageNo = chapterSize / 30;
                int k = pageNo * 30;
                // Each remove(k) shifts the tail down by one, so k stays fixed while chapterSize
                // counts down to it.
                while (k < chapterSize) {
                    curChapterList.remove(k);
                    chapterSize--;
                }
            } else {
                curChapterList.clear();
            }

            curBookId = bookId;

            String path = null;

            // Stops at the first page file that is missing or empty, fails to parse, or holds no
            // items. Later page files after such a gap are not read.
            while (true) {
                path = BookFilePath + bookId + "/chaplst_" + pageNo;
                File file = new File(path);
                if (file.exists() && file.length() != 0) {
                    Object obj = null;
                    JsonReader rsp = null;
                    try {
                        rsp = new JsonReader(new InputStreamReader(new FileInputStream(file)));
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                    // Gson reads one Chapters object, holding that page's items, from the file
                    // stream.
                    obj = new Gson().fromJson(rsp, Chapters.class);
                    if (obj == null) {
                        Log.e(TAG, "getCurChapterList fromJson fail pageNo=" + pageNo);
                        break;
                    }
                    if (obj instanceof Chapters) {
                        Chapters chapters = (Chapters) obj;
                        List<Chapter> chapterItemList = chapters.getItems();
                        // An empty item list ends the load, just like a missing page.
                        if (chapterItemList.size() != 0) {
                            for (int i = 0; i < chapterItemList.size(); i++) {
                                curChapterList.add(chapterItemList.get(i));
                            }
                        } else {
                            break;
                        }
                        pageNo++;
                    }
                } else {
                    break;
                }

            }
            ret = curChapterList;
        }
        
        return ret;
    }

    /**
     * Appends the chapters at indices 0 through getFinish(), inclusive, to the given list. For
     * example, finish 3 appends the chapters at 0, 1, 2 and 3. A finish of 0 or below appends
     * nothing.
     */
    public static void ChapterLstInfo2List(ChapterLstInfo curChapterLstInfo, ArrayList<Chapter> curChapterList) {
        if (curChapterLstInfo != null) {
            if (curChapterLstInfo.getFinish() > 0) {
                for (int i = 0; i <= curChapterLstInfo.getFinish(); i++) {
                    curChapterList.add(curChapterLstInfo.getChapter(i));
                }
            }
        }
    }
    /**
     * Chapter list taken from the single chaplstinfo object file instead of the paged JSON. It is
     * a hit when the book matches, curChapterList exists, and the file's modification time equals
     * timestamp_cl. Otherwise the file is read into curChapterLstInfo and flattened into
     * curChapterList. A missing or empty file returns null and leaves every cache as it was.
     */
    public static List<Chapter> getCurChapterList(String bookId, int chapIdx, boolean reGenerate) {
        ArrayList<Chapter> ret = null;
        if (bookId != null) {
            String path = BookFilePath + bookId + "/chaplstinfo";
            File file = new File(path);
            if (file.exists() && file.length() != 0) {
                long timestamp = file.lastModified();
                if (curBookId != null && curBookId.equalsIgnoreCase(bookId) && curChapterList != null && timestamp == timestamp_cl) {
                    Log.i(TAG, "getCurChapterList " + bookId + " from curChapterList  at " + timestamp_cl);
                    ret = curChapterList;
                } else {
                    if (curChapterList == null) {
                        curChapterList = new ArrayList<Chapter>();
                    }
                    // The list is cleared and refilled in place, so a caller still holding an
                    // earlier result sees it change to this book's chapters.
                    curChapterList.clear();
                    curBookId = bookId;
                    curChapterLstInfo = (ChapterLstInfo) FileUtils.readObject(path);
                    ChapterLstInfo2List(curChapterLstInfo, curChapterList);
                    timestamp_cl = timestamp;
                    Log.i(TAG, "getCurChapterList " + bookId + " from: " + path  + " at " + timestamp_cl);
                    ret = curChapterList;
                }
            }
        }
        return ret;
    }
    /**
     * Same cache rules as the list overload, but it returns the ChapterLstInfo itself. A reload
     * drops curChapterList, so the list overload rebuilds it for this book.
     */
    public static ChapterLstInfo getCurChapterList(String bookId) {
        ChapterLstInfo ret = null;
        if (bookId != null) {
            String path = BookFilePath + bookId + "/chaplstinfo";
            File file = new File(path);
            if (file.exists() && file.length() != 0) {
                long timestamp = file.lastModified();
                // Hit rules match the list overload, except that this one tests curChapterLstInfo
                // instead of curChapterList.
                if (curBookId != null && curBookId.equalsIgnoreCase(bookId) && curChapterLstInfo != null && timestamp == timestamp_cl) {
                    Log.i(TAG, "getCurChapterList " + bookId + " from curChapterLstInfo  at " + timestamp_cl);
                    ret = curChapterLstInfo;
                } else {
                    curBookId = bookId;
                    curChapterLstInfo = (ChapterLstInfo) FileUtils.readObject(path);
                    curChapterList = null;
                    timestamp_cl = timestamp;
                    Log.i(TAG, "getCurChapterList " + bookId + " from: " + path  + " at " + timestamp_cl);
                    ret = curChapterLstInfo;
                }
            }
        }
        return ret;
    }
    /**
     * Marks one chapter with status 1 and saves chaplstinfo if that chapter exists. The cached
     * info is reloaded first when it belongs to another book. timestamp_cl is not updated here, so
     * the getCurChapterList overloads compare the file's new modification time against the old
     * value on their next call.
     */
    public static void updateChapterStatus(long bookId, int chapIdx) {
        chapterLstInfoChange = false;
        if (curChapterLstInfo == null || curChapterLstInfo.getBookid() != bookId) {
            String path = BookFilePath + bookId + "/chaplstinfo";
            curChapterLstInfo = (ChapterLstInfo) FileUtils.readObject(path);
        }
        
        if (curChapterLstInfo != null) {
            Chapter old = curChapterLstInfo.getChapter(chapIdx);
            if (old != null) {
                old.setStatus(1);
                // Delete followed by add at the same index is how these methods replace one entry,
                // the same pattern used by the update methods below.
                curChapterLstInfo.delChapter(chapIdx);
                curChapterLstInfo.addChapter(chapIdx, old);
                chapterLstInfoChange = true;
            }
            if (chapterLstInfoChange) {
                Log.i(TAG, "updateChapterLst " + bookId + " chapIdx=" + chapIdx);
            }
        }
        // Writes only when the held info is for this book and a chapter was actually marked, so a
        // book with no saved list or no such chapter causes no write.
        if (curChapterLstInfo != null && curChapterLstInfo.getBookid() == bookId) {
            if (chapterLstInfoChange) {
                String path = BookFilePath + bookId + "/chaplstinfo";
                FileUtils.saveObject(path, curChapterLstInfo);
            }
        }
    }
    /**
     * Starts a per-chapter update run. Call it, then updateChapterLst(bookId, chapIdx, chap) for
     * each chapter, then updateChapterLstEnd, which writes the file once if any call in the run
     * changed something.
     */
    public static void updateChapterLstBegin(long bookId) {
        chapterLstInfoChange = false;
    }
    /**
     * Inserts chap when the index is empty, or replaces it when the stored chapter is not equal to
     * it. If the book has no saved info, a new ChapterLstInfo is created whatever chapIdx is. It
     * never clears the change flag and never saves, which leaves both to Begin and End.
     */
    public static void updateChapterLst(long bookId, int chapIdx, Chapter chap) {
        if (curChapterLstInfo == null || curChapterLstInfo.getBookid() != bookId) {
            String path = BookFilePath + bookId + "/chaplstinfo";
            curChapterLstInfo = (ChapterLstInfo) FileUtils.readObject(path);
        }
        if (curChapterLstInfo == null) {
            curChapterLstInfo = new ChapterLstInfo(bookId);
        }
        Chapter old = curChapterLstInfo.getChapter(chapIdx);
        if (old == null) {
            curChapterLstInfo.addChapter(chapIdx, chap);
            chapterLstInfoChange = true;
        } else if (!old.equals(chap)) {
            curChapterLstInfo.delChapter(chapIdx);
            curChapterLstInfo.addChapter(chapIdx, chap);
            chapterLstInfoChange = true;
        }
        if (chapterLstInfoChange) {
            Log.i(TAG, "updateChapterLst " + bookId + " chapIdx=" + chapIdx);
        }
    }

    /**
     * Saves only if this run changed something. A total of 0 or less keeps the total already
     * stored.
     */
    public static void updateChapterLstEnd(long bookId, long total) {
        if (curChapterLstInfo != null && curChapterLstInfo.getBookid() == bookId) {
            if (chapterLstInfoChange) {
                if (total > 0) {
                    curChapterLstInfo.setTotal(total);
                }
                String path = BookFilePath + bookId + "/chaplstinfo";
                FileUtils.saveObject(path, curChapterLstInfo);
            }
        }
    }

    /**
     * Batch form: the chapters in chapLst go to indices chapBegin, chapBegin + 1, and so on. For
     * example, chapBegin 30 with 30 chapters touches 30 to 59. A book id of 0, a negative start,
     * or a null or empty list is rejected before any state changes. It resets the change flag
     * itself and saves at the end, so it needs no Begin or End.
     */
    public static void updateChapterLst(long bookId, int chapBegin, List<Chapter> chapLst, long total) {
        if (bookId == 0 || chapBegin < 0 || chapLst == null || chapLst.size() == 0) {
            Log.e(TAG, "updateChapterLst param error");
            return;
        }
        chapterLstInfoChange = false;
        // Reloads from disk when nothing is cached or the cached info belongs to another book.
        if (curChapterLstInfo == null || curChapterLstInfo.getBookid() != bookId) {
            String path = BookFilePath + bookId + "/chaplstinfo";
            curChapterLstInfo = (ChapterLstInfo) FileUtils.readObject(path);
        }

        if (curChapterLstInfo != null) {

            for (int i = 0; i < chapLst.size(); i++) {
                int chapIdx = chapBegin + i;
                Chapter chap = chapLst.get(i);
                Chapter old = curChapterLstInfo.getChapter(chapIdx);
                if (old == null) {
                    curChapterLstInfo.addChapter(chapIdx, chap);
                    chapterLstInfoChange = true;
                } else if (!old.equals(chap)) {
                    curChapterLstInfo.delChapter(chapIdx);
                    curChapterLstInfo.addChapter(chapIdx, chap);
                    chapterLstInfoChange = true;
                }
            }
        } else {
            // With no saved info, a new list is built only when the batch starts at chapter 0. A
            // batch starting later is dropped, nothing is saved, and curChapterLstInfo stays null.
            if (chapBegin == 0) {
                curChapterLstInfo = new ChapterLstInfo(bookId);

                for (int i = 0; i < chapLst.size(); i++) {
                    Chapter chap = chapLst.get(i);
                    curChapterLstInfo.addChapter(i, chap);
                }
                chapterLstInfoChange = true;
            }
        }
        if (chapterLstInfoChange) {
            // A total of 0 or less keeps whatever total the info already had.
            if (total > 0) {
                curChapterLstInfo.setTotal(total);
            }
            Log.i(TAG, "updateChapterLst " + bookId + " chapIdx=" + chapBegin + "+" + chapLst.size());
            String path = BookFilePath + bookId + "/chaplstinfo";
            FileUtils.saveObject(path, curChapterLstInfo);
        }
    }

	/**
	 * Maps a content id to the file the reader should open, using the database book id and kind.
	 * Kind 0 is a single file named after the content id stored in the database, with .yzl1 when
	 * the book has a non-empty guid and .yzl otherwise. Kinds 1 and 2 name one chapter file, for
	 * example content id 123 and chapter 5 give 123/chap5.cgz. Any other kind returns just the
	 * BookFilePath folder.
	 */
	public static String getBookPath(String content_id, long chapterIdx){
        long bookId = myDatabase.checkBookContent_id(content_id);
	    int kind = (int)myDatabase.getBookKind(bookId);
        Log.i(TAG, "getBookPath content_id=" + content_id + " chapterIdx=" + chapterIdx + " bookId=" + bookId + " kind=" + kind);
	    String BookPath = BookFilePath;
        if (kind == 0) {
            String guid = myDatabase.getBookGuid(bookId);
            BookPath += myDatabase.getBookContent_id(bookId);
            if(guid != null && guid.length() != 0){
                BookPath += ".yzl1";
            } else {
                BookPath += ".yzl";
            }
        } else if (kind == 1 || kind == 2) {
            BookPath += content_id + "/chap" + chapterIdx + ".cgz";
        }
	    return BookPath;
	}
	
	/**
	 * Static reference to the most recently created shelf activity, assigned in onCreate. The
	 * popups, the delete dialog and getImageByResID use it as their context.
	 */
	public static Context myContext;
	
	/**
	 * Steps run in a fixed order: layout, animation, folders, listeners, observer, handler,
	 * version check, then delayed download start. msgHandler must exist before
	 * startCheckNewVersion and postDelayed, because both post into it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

        Log.d(TAG, TAG + " onCreate begin");
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.library_main);
        myContext = BookShelfActivity.this;

		// When this animation ends, its listener either opens the tapped book or, for the add
		// slot, goes to the store.
		anim_book_scale = AnimationUtils.loadAnimation(myContext, R.anim.bookshelf_item_translate);
		anim_book_scale.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {}
			@Override
			public void onAnimationRepeat(Animation animation) {}
			@Override
			public void onAnimationEnd(Animation animation) {
			    // 65535 marks the "add book" slot rather than a real book
			    if (book_id != 65535L && sContentId != null) {
    				boolean ret = openBook(book_id, sContentId);
    				if (ret == false) {
    					// Turns off the fill-after that playAnimation set, since no reader was
    					// opened.
    					animation.setFillAfter(false);
                        // Shown when openBook could not find the book's file. The second button
                        // offers to delete the local copy and open the store page so the book can
                        // be downloaded again.
                        final BuyPopWindow popWin = new BuyPopWindow(BookShelfActivity.this, bookShelf, "错误", "抱歉!该书源文件缺失，请到书城重新下载", 1);
                        popWin.setButton(0, "", new OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                popWin.dismiss();
                            }
                        });
                        popWin.setButton("马上就去", new OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                popWin.dismiss();

                                // The book is found again by cur_book_pos, the position recorded
                                // when the animation started.
                                MyBookObject mbo = BookDownload.Instance().myBookList.get(cur_book_pos);
                                long bookid = mbo.getBookId();
                                String contentId = mbo.getContentId();
                                String guid = myDatabase.getBookGuid(bookid);
                                String bookname = mbo.getBookName();
                                // Without a network connection only a toast appears, and nothing
                                // is deleted.
                                if (AireaderProtocol.checkCurrNet(getApplicationContext()) == 0) {
                                    Toast.makeText(BookShelfActivity.this, "无网络连接，请稍后重试！", Toast.LENGTH_SHORT).show();
                                }else {
                                    // Files go first, then the database records (a deletion entry,
                                    // bookmarks, reading state and the book row), then the three
                                    // caches and the shelf entry. These are the same steps as the
                                    // delete-mode confirm in showReaderPopUpWindow.
                                    deleteBookFile(contentId);
                                    myDatabase.insertDelBook(bookid, contentId, guid, (long) 0);
                                    myDatabase.deleteYzlBookMark(bookid);
                                    myDatabase.deleteYzlBookState(bookid);
                                    myDatabase.deleteBooks(bookid);
                                    
                                    // The cache keys are the book id cut to int, matching the
                                    // getters.
                                    s_bookKind_map.delete((int)bookid);
                                    s_bookImagePath_map.delete((int)bookid);
                                    s_bookImageBitmap_map.delete((int)bookid);
                                    
                                    BookDownload.Instance().myBookList.remove(cur_book_pos);
                                    Intent intent = new Intent(BookShelfActivity.this, BookshopBookdetailActivity.class);
                                    intent.putExtra("bookId", contentId);
                                    intent.putExtra("bookName", bookname);
                                    startActivity(intent);
                                }
                            }
                        });
                        popWin.show();
    				}
			    } else {
			        // The add slot, or a book with no content id, leads to the store's main page,
			        // but only when a network is present.
			        if (AireaderProtocol.checkCurrNet(getApplicationContext()) == 0) {
			            Toast.makeText(BookShelfActivity.this, "无网络连接，请稍后重试！", Toast.LENGTH_SHORT).show();
			        } else {
			            Intent intent = new Intent(BookShelfActivity.this, BookshopMainActivity.class);
                        startActivity(intent);			            
			        }
			    }
			}
		});

		// mkdirs creates the main book directory along with each subfolder.
		File bookImageDir = new File(BookImagePath);
		if(!bookImageDir.exists()){
			bookImageDir.mkdirs();
		}
		File bookCoverDir = new File(BookCoverPath);
		if(!bookCoverDir.exists()){
			bookCoverDir.mkdirs();
		}
		File bookFileDir = new File(BookFilePath);
		if(!bookFileDir.exists()){
			bookFileDir.mkdirs();
		}
		File appIconDir = new File(AppIconPath);
		if(!appIconDir.exists()){
			// mkdir is enough here because the mkdirs calls above have already created the shared
			// parent folder.
			appIconDir.mkdir();
		}

		// Cleared on each creation, so no per-book values from an earlier instance remain.
		TotalChapterMap.clear();
		new GetBookSeriToc(myContext).updateBookSeriToc();
		bookShelf = (GridView) findViewById(R.id.bookShelf);
		// The adapter reads BookDownload.Instance().myBookList on every call, so changes to that
		// list appear after notifyDataSetChanged.
		adapter = new ShlefAdapter();
		bookShelf.setAdapter(adapter);
		goSetupWin = (Button)findViewById(R.id.go_set_button);
		goSetupWin.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(BookShelfActivity.this,SetupActivity.class);
				startActivity(intent);
			}
		});
		GotoBookShop = (Button)findViewById(R.id.btn_rightTop);
		GotoBookShop.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
			    // checkCurrNet returning 0 means no connection; the store is opened only
			    // otherwise.
			    if (AireaderProtocol.checkCurrNet(getApplicationContext()) == 0) {
                    Toast.makeText(BookShelfActivity.this, "无网络连接，请稍后重试！", Toast.LENGTH_SHORT).show();
                }else {
    				Intent intent = new Intent(BookShelfActivity.this, BookshopMainActivity.class);
    				startActivity(intent);
                }
			}
		});
		book_delselect_icon = (Button) findViewById(R.id.book_delselect_icon);
		bookShelfIcon = (ImageView)findViewById(R.id.bookshelf_icon);
		bookShelfHead = (TextView)findViewById(R.id.tv_head);
		
		bookDelHead = (TextView)findViewById(R.id.bookdel_textview);
		bookDelNum = (TextView)findViewById(R.id.bookdel_num);
		bookTitleLine = (ImageView)findViewById(R.id.bookdel_line);
		bookDelLayout = (RelativeLayout)findViewById(R.id.book_del_layout);
		bookDelButton = (Button) findViewById(R.id.button_bookdelete);
		// Opens the confirmation popup, which reports how many books are selected.
		bookDelButton.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				showReaderPopUpWindow(myContext);
			}
		});
		    
		// Positions below the list size are books, the position equal to the size is the add slot,
		// and higher positions are padding cells that ignore taps.
		bookShelf.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, final View view,
					final int position, long id) {
				if (position == BookDownload.Instance().myBookList.size()) {
					// In delete mode the add slot does nothing.
					if(bookShelfStatus == true){
					    if (AireaderProtocol.checkCurrNet(getApplicationContext()) == 0) {
		                    Toast.makeText(BookShelfActivity.this, "无网络连接，请稍后重试！", Toast.LENGTH_SHORT).show();
		                }else {
    						Intent intent = new Intent(BookShelfActivity.this, BookshopMainActivity.class);
    						startActivity(intent);
    						// After the store is opened, the fields are set to the add-slot
    						// marker, so a later animation end does not reopen an old book.
    						book_id  = 65535L;
    						sContentId= null;
		                }
					}
				}else if(position < BookDownload.Instance().myBookList.size()){
					final MyBookObject _curBookItem = BookDownload.Instance().myBookList.get(position);
					book_id = _curBookItem.getBookId();
					sContentId = _curBookItem.getContentId();
					
                    // Notice type 1 is cleared on the first tap, after the database records the
                    // new-chapter state through StoreBookNewChapter with -1 and this book's
                    // TotalChapterMap value.
                    if (_curBookItem.getNotice_type() == 1) {
                        if (myDatabase != null && book_id > 0) {
                            int total = TotalChapterMap.get((int) book_id);
                            long result_data = myDatabase.StoreBookNewChapter(book_id, -1, total);
                            Log.i(TAG, "book" + _curBookItem.getBookName() + " result_data" + result_data);
                        }
                        _curBookItem.setNotice_type(0);
                    }
					
					// In normal mode only kinds below 3 start the open animation; getView shows
					// higher kinds as downloading or waiting, and a tap on them does nothing.
					if(bookShelfStatus == true){
						if((int) myDatabase.getBookKind(_curBookItem.getBookId()) < 3){
							cur_book_pos = position;
							playAnimation(view);
						}
					}else{
					    String text="";
					    
						_curBookItem.setIsdelete(true);
						if(bookDelList.contains(position) == false){
							bookDelList.add(position);
						}else{
							// Removes by the index that indexOf returns. Calling remove(position)
							// directly would treat position as a list index, not as the stored
							// value.
							bookDelList.remove(bookDelList.indexOf(position));
						}
                        text+=bookDelList.size();
                        bookDelNum.setText(text);
						adapter.notifyDataSetChanged();
					}
				}
			}
		});
		
		// A long press on a book enters delete mode: the normal header controls are hidden, the
		// delete header, count and button bar are shown, and that position is toggled. Returning
		// true consumes the press, so the tap handler does not also run.
		bookShelf.setOnItemLongClickListener(new OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				if(position < BookDownload.Instance().myBookList.size()){
					bookShelfStatus = false;
					bookShelfIcon.setVisibility(View.GONE);
					bookShelfHead.setVisibility(View.GONE);
					GotoBookShop.setVisibility(View.GONE);
					goSetupWin.setVisibility(View.GONE);
					book_delselect_icon.setVisibility(View.VISIBLE);			
					bookDelHead.setVisibility(View.VISIBLE);
					bookDelNum.setVisibility(View.VISIBLE);
					bookTitleLine.setVisibility(View.VISIBLE);
					bookDelLayout.setVisibility(View.VISIBLE);
					BookDownload.Instance().myBookList.get(position).setIsdelete(true);
					String text="";
					final MyBookObject _curBookItem = BookDownload.Instance().myBookList.get(position);
					book_id = _curBookItem.getBookId();
					sContentId = _curBookItem.getContentId();
	                _curBookItem.setIsdelete(true);
                    if(bookDelList.contains(position) == false){
                        bookDelList.add(position);
                    }else{
                        bookDelList.remove(bookDelList.indexOf(position));
                    }
                    text+=bookDelList.size();
                    bookDelNum.setText(text);
					adapter.notifyDataSetChanged();
				}
				return true;
			}
		});
		
		// Messages sent through ObSender now reach onUpdate; onDestroy removes the registration.
		ObSender.getInstance().addObserver(this);

		// Created in onCreate, so it is bound to the main thread's looper and the popups it opens
		// are shown on that thread.
		msgHandler = new Handler() {
			public void handleMessage(Message msg) {
				switch(msg.what){
				case BOOKSHELF_MSG_NEWVER:
					showUpdatePopUpWindow(myContext);
					break;
				case BOOKSHELF_MSG_CHECKDOWN:
					// Starts the download list. A status of 2 from getDownStatus triggers the
					// Wi-Fi limit popup through a follow-up message.
					BookDownload.Instance().initDownLoadBookList(getApplicationContext());
					if (BookDownload.Instance().getDownStatus() == 2) {
						Message message = msgHandler.obtainMessage();
		                message.what = BOOKSHELF_MSG_WIFIDOWN;
		                msgHandler.sendMessage(message);
		            }
					break;
				case BOOKSHELF_MSG_WIFIDOWN:
				    BuyPopWindow.WifiLimitPopUpWindow(myContext);
					break;
				case BOOKSHELF_MSG_WIFICLOSE:
				    AireaderProtocol.checkCurrNet(BookShelfActivity.this);
				    break;
				}
				super.handleMessage(msg);
			}
		};
		
		startCheckNewVersion();
		Runnable delayRun = new Runnable() {
            @Override
            public void run() {
                Message message = msgHandler.obtainMessage();
                message.what = BOOKSHELF_MSG_CHECKDOWN;
                msgHandler.sendMessage(message);
            }
        };
        // Posts CHECKDOWN two seconds (2000 ms) after onCreate, not immediately.
        msgHandler.postDelayed(delayRun, 2000);
        Log.d(TAG, TAG + " onCreate finished");
	}
	
	@Override  
	protected void onDestroy() {
		Log.d(TAG, TAG + " onDestroy finished");
        // Pairs with addObserver in onCreate, so a destroyed shelf no longer gets onUpdate calls.
        ObSender.getInstance().deleteObserver(this);
        
        super.onDestroy();
        Log.d(TAG, TAG + " onDestroy finished");
    }
	
	/**
	 * Returning from the reader: the cover, back image and badge of the opened cell lose the
	 * animation end state that fill-after kept. Then the grid is refreshed, since downloads or
	 * deletions may have changed the list.
	 */
	@Override
    protected void onRestart() {
	    anim_book_scale.setFillAfter(false);
	    if (aniViewHolder != null) {
            ImageView bookcover = aniViewHolder.bookcover;
            ImageView imageViewBack = aniViewHolder.imageViewBack;
            ImageView imageviewBookType = aniViewHolder.bookNotice;
            bookcover.clearAnimation();
            imageViewBack.clearAnimation();
            imageviewBookType.clearAnimation();
            aniViewHolder = null;
        }
		adapter.notifyDataSetChanged();
		super.onRestart();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Paired with the MobclickAgent.onResume call in onResume.
		MobclickAgent.onPause(this);
	}
	
	@Override
    protected void onResume() {
        super.onResume();
		MobclickAgent.onResume(this);
    }
	
	/**
	 * Asks the server for the current version, unless NewVersionDownloadService is already
	 * running. The response compares the server's version string with the installed versionName,
	 * and any difference posts NEWVER to msgHandler.
	 */
	private void startCheckNewVersion(){
        OnProtocolResponseListener NewVersionResponseListener = new OnProtocolResponseListener() {
            public void onProtocolResponse(BaseProtocol obj,
                    int result, int errCode) {
                Object curObj = obj.getResultData();
                if (curObj instanceof Version) {
                    Version ver = (Version) curObj;
                    PackageManager manager = getPackageManager();
                    PackageInfo info = null;
                    try {
                        info = manager.getPackageInfo(getPackageName(), 0);
                    } catch (NameNotFoundException e) {
                        e.printStackTrace();
                    }
                    Log.d("Version Response", ver.getVersion() + "---" + info.versionName);
                    // Plain string inequality: any mismatch, not only a higher server version,
                    // opens the update popup.
                    if (!ver.getVersion().equals(info.versionName)) {
                        Message msg = msgHandler.obtainMessage();
                        msg.what = BOOKSHELF_MSG_NEWVER;
                        msgHandler.sendMessage(msg);
                    }
                }
            }
        };
        
        if (!SetupActivity.isServiceRunning(BookShelfActivity.this, NewVersionDownloadService.class.getName())) {
			new CheckNewVersion(MessageCode.MSG_SETUP_CHECKVERSION, NewVersionResponseListener);
        }
	}

	/**
	 * Full-screen update prompt. OK dismisses it and starts NewVersionDownloadService; Cancel only
	 * dismisses it.
	 */
	public void showUpdatePopUpWindow(Context mContext) {
		View updatePopupView = ((LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.ar_update_popup, null);

		Button updateOkButton = (Button) updatePopupView.findViewById(R.id.updateButtonOk);
		Button updateCancelButton = (Button) updatePopupView.findViewById(R.id.updateButtonCancel);
		
		updateOkButton.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						updatePopup.dismiss();
						Intent newVersionIntent = new Intent();
						newVersionIntent.setClass(BookShelfActivity.this,
								NewVersionDownloadService.class);
						startService(newVersionIntent);
					}
				});
		updateCancelButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						updatePopup.dismiss();
					}
				});

		final float scale = mContext.getResources().getDisplayMetrics().density;
		int popupWidthPx = (int) (257 * scale + 0.5f);
		int popupHeightPx = (int) (160 * scale + 0.5f);

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int w = dm.widthPixels;
		int h = dm.heightPixels;

		// Sized to the display's full width and height. The last argument makes it focusable, so
		// it receives key and touch events while shown.
		updatePopup = new PopupWindow(updatePopupView, w, h, true);

		updatePopup.showAtLocation((View) findViewById(R.id.main_bookshelf), Gravity.CENTER, 0,0);
	}

	/**
	 * Delete confirmation. With a selection, OK deletes every selected book and leaves delete
	 * mode, and Cancel leaves delete mode without deleting. With nothing selected, only a return
	 * button is shown, and the grid stays in delete mode.
	 */
	public void showReaderPopUpWindow(Context mContext) {

		View bookDelPopupView = ((LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.ar_bookdel_popup, null);

		TextView popupTitle = (TextView) bookDelPopupView.findViewById(R.id.bookdel_popup_title);
		TextView popupContent = (TextView) bookDelPopupView.findViewById(R.id.bookdel_popup_content);
		Button bookDelOkButton = (Button) bookDelPopupView.findViewById(R.id.bookdel_popup_ok);
		Button bookDelCancelButton = (Button) bookDelPopupView.findViewById(R.id.bookdel_popup_cancle);

		if (bookDelList.size() != 0) {
			
			popupContent.setText( bookDelList.size() + "本图书将被删除。");

			bookDelOkButton.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
						    List<MyBookObject> myDeleteBookList = new ArrayList<MyBookObject>();
							// All positions are read before the shelf list changes, so each index
							// still points at the book the user picked.
							for (int i : bookDelList) {
							    MyBookObject mbo = BookDownload.Instance().myBookList.get(i);
							    myDeleteBookList.add(mbo);
							     
                                long bookid = mbo.getBookId();
                                String contentId = mbo.getContentId();
                                String guid = myDatabase.getBookGuid(bookid);
                                
                                deleteBookFile(contentId);
                                myDatabase.insertDelBook(bookid, contentId, guid, (long) 0);
                                myDatabase.deleteYzlBookMark(bookid);
                                myDatabase.deleteYzlBookState(bookid);
                                myDatabase.deleteBooks(bookid);
                                
                                s_bookKind_map.delete((int)bookid);
                                s_bookImagePath_map.delete((int)bookid);
                                s_bookImageBitmap_map.delete((int)bookid);
							}
							// remove by object afterwards so the selected indices stay valid above
							for (MyBookObject i : myDeleteBookList) {
							    // Any download of the book is stopped before it is removed from
							    // the shelf list.
							    BookDownload.Instance().stopDownloadBook(i);
							    BookDownload.Instance().myBookList.remove(i);
							}
							// Restores the normal header. The cancel button and the back key do
							// the same steps.
							bookShelfIcon.setVisibility(View.VISIBLE);
							bookShelfHead.setVisibility(View.VISIBLE);
							GotoBookShop.setVisibility(View.VISIBLE);
							goSetupWin.setVisibility(View.VISIBLE);
							book_delselect_icon.setVisibility(View.GONE);
							bookDelHead.setVisibility(View.GONE);
							bookDelNum.setVisibility(View.GONE);
							bookTitleLine.setVisibility(View.GONE);
							bookDelLayout.setVisibility(View.GONE);
							bookShelfStatus = true;
							bookDelList.clear();
							adapter.notifyDataSetChanged();
							mPopupDelBookWindow.dismiss();
						}
					});

			bookDelCancelButton.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							bookShelfIcon.setVisibility(View.VISIBLE);
							bookShelfHead.setVisibility(View.VISIBLE);
							GotoBookShop.setVisibility(View.VISIBLE);
							goSetupWin.setVisibility(View.VISIBLE);
							book_delselect_icon.setVisibility(View.GONE);
							bookDelHead.setVisibility(View.GONE);
							bookDelNum.setVisibility(View.GONE);
							bookTitleLine.setVisibility(View.GONE);
							bookDelLayout.setVisibility(View.GONE);
							bookDelList.clear();
							bookShelfStatus = true;
							adapter.notifyDataSetChanged();
							mPopupDelBookWindow.dismiss();
						}
					});
		} else {
			popupTitle.setText("亲，您还木有选中图书");
			popupContent.setText("请选择所要删除的图书");
			bookDelOkButton.setVisibility(View.GONE);
			bookDelCancelButton.setVisibility(View.GONE);
			Button bookDelReturnButton = (Button) bookDelPopupView.findViewById(R.id.bookdel_popup_return);
			bookDelReturnButton.setVisibility(View.VISIBLE);
			bookDelReturnButton.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							// Stays in delete mode with the selection unchanged, which is empty
							// here.
							bookShelfStatus = false;
							adapter.notifyDataSetChanged();
							mPopupDelBookWindow.dismiss();
						}
					});
		}

		final float scale = mContext.getResources().getDisplayMetrics().density;
		int popupWidthPx = (int) (257 * scale + 0.5f);
		int popupHeightPx = (int) (160 * scale + 0.5f);

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int w = dm.widthPixels;
		int h = dm.heightPixels;

		// Full display size and focusable, the same as the update popup.
		mPopupDelBookWindow = new PopupWindow(bookDelPopupView, w, h, true);

		mPopupDelBookWindow.showAtLocation((View) findViewById(R.id.main_bookshelf), Gravity.CENTER, 0,
				0);
	}

	/**
	 * Builds a yes/no dialog titled with the book's database title, with the message and button
	 * labels taken from the "dialog" resource tree. An exception while building or showing it is
	 * only logged.
	 */
	private void tryToDeleteBook(long bookId) {
		ZLResource dialogResource = ZLResource.resource("dialog");
		ZLResource buttonResource = dialogResource.getResource("button");
		ZLResource boxResource = dialogResource.getResource("deleteBookBox");
		try{
		new AlertDialog.Builder(myContext)
			.setTitle(myDatabase.getBookTitle(bookId))
			.setMessage(boxResource.getResource("message").getValue())
			.setIcon(0)
			.setPositiveButton(buttonResource.getResource("yes").getValue(),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {}
					}
			)
			.setNegativeButton(buttonResource.getResource("no").getValue(), null)
			.create().show();
            } catch (Exception e) {
                Log.e(TAG, "Show AlertDialog fail! tryToDeleteBook");
                e.printStackTrace();
            }
	}

	// cached lookups expire after a fixed number of reads
	private static long getBookKind(long bookId) {
	    // The key is the book id cut to int, so ids that differ only above the low 32 bits share
	    // one entry. For example, 1 and 4294967297 both map to key 1.
	    int key = (int) bookId;
        long kind = -1;
        boolean found = false;
        BookKindItem item = s_bookKind_map.get(key);
        if (item != null) {
            found = true;
            kind = item.kind;
            // A cached entry starts with readsLeft = 10 and is served on 11 hits; it is dropped on
            // the 11th, so the next call reads the database again. The same counting applies to the
            // image path and bitmap caches below.
            if (--item.readsLeft < 0) {
                s_bookKind_map.delete(key);
            }
        }
        if (!found) {
            // On a miss the database is read, and the result is cached with 10 further hits,
            // including a kind of -1 or any other value it returns.
            kind = myDatabase.getBookKind(bookId);
            BookKindItem kindItem = new BookKindItem(kind, 10);
            s_bookKind_map.put(key, kindItem);
        }
	    return kind;
	}

	/**
	 * Only the cover path is cached; the file is decoded into a new Bitmap on every call. The path
	 * is BookCoverPath, then the content id, then the extension of the database icon path. For
	 * example, icon path a/b.png and content id 77 give bookcover/77.png. A null or empty icon
	 * path, or a missing file, returns null.
	 */
	private static Bitmap getImage(long bookId, String contentId) {
	    int key = (int) bookId;
        String image_path = null;
        boolean found = false;
        BookImagePath bip = s_bookImagePath_map.get(key);
        if (bip != null) {
            found = true;
            image_path = bip.path;
            if (--bip.readsLeft < 0) {
                s_bookImagePath_map.delete(key);
            }
        }
        if (!found) {
            String icon_path = myDatabase.getBookIcon_path(bookId);
            if(icon_path != null && icon_path.length() > 0) {
                image_path = BookCoverPath;
                image_path += contentId;
                // The icon path must contain a dot. Otherwise lastIndexOf returns -1 and substring
                // throws.
                image_path += icon_path.substring(icon_path.lastIndexOf("."));
                final BookImagePath imagePathItem = new BookImagePath(image_path, 10);
                s_bookImagePath_map.put(key, imagePathItem);
            }
        }
        if (image_path != null && new File(image_path).exists()) {
            return BitmapFactory.decodeFile(image_path);
        }
		return null;
	}

	/**
	 * Builds the same cover path as the two-argument overload but uses no cache, so it queries the
	 * database on every call.
	 */
	private static Bitmap getImage(long bookId, String contentId, int maxWidth, int maxHeight) {
		String path = myDatabase.getBookIcon_path(bookId);
		if (path != null && path.length() > 0) {
			String imagePath = BookCoverPath;
			imagePath += contentId;
			imagePath += path.substring(path.lastIndexOf("."));
			final BitmapFactory.Options imageoption = new BitmapFactory.Options();
			imageoption.outHeight = maxHeight;
			imageoption.outWidth = maxWidth;
			if (new File(imagePath).exists()) {
				return BitmapFactory.decodeFile(imagePath, imageoption);
			}
		}
		return null;
	}

	private Bitmap getImageByResID(int id) {
		return BitmapFactory.decodeResource(myContext.getResources(), id);
	}
    
    /**
     * Caches the decoded bitmap itself on top of getImage's path cache. A found cover is kept for
     * 20 further hits, and a null result for only 10, so a missing cover is looked for again
     * sooner.
     */
    private Bitmap getImageExt(long bookId, String contentId) {
        int key = (int) bookId;
        Bitmap bmp = null;
        boolean found = false;
        BookBitmapItem bbi = s_bookImageBitmap_map.get(key);
        if (bbi != null) {
            found = true;
            bmp = bbi.bmp;
            if (--bbi.readsLeft < 0) {
                s_bookImageBitmap_map.delete(key);
            }
        }
        if (!found) {
            bmp = getImage(bookId, contentId);
            int readsLeft = 10;
            if (bmp != null) {
                readsLeft = 20;
            } else {
                bmp = null;
            }
            final BookBitmapItem bitmapItem = new BookBitmapItem(bmp, readsLeft);
            s_bookImageBitmap_map.put(key, bitmapItem);
        }
        
        return bmp;
    }
	/**
	 * Scales the cover with zoomBitmap toward 116 x 155, then keeps the top-left 116 x 130 pixels.
	 */
	private Bitmap convertImage(Bitmap bitmap){
		return cutBitmap(zoomBitmap(bitmap,  
                116, 155),  
                116, 130);
	}
	
	/**
	 * Scale factors aim at (w + 1) x (h + 1), which leaves one extra pixel beyond the crop width
	 * used by convertImage. When the width factor is larger, both axes use it and the aspect ratio
	 * is kept; otherwise each axis keeps its own factor. For example, 100 x 300 with w 116 and h
	 * 155 gives factors 1.17 and 0.52, so both become 1.17 and the result is 117 x 351. 300 x 100
	 * gives 0.39 and 1.56, so the result is 117 x 156.
	 */
	public static Bitmap zoomBitmap(Bitmap bitmap, int w, int h) { 
		int width = bitmap.getWidth();  
		int height = bitmap.getHeight();  
		float scaleWidht = (float) (w + 1) / width;  
		float  scaleHeight = (float) (h + 1) / height;  
		if (scaleWidht > scaleHeight) {  
			scaleHeight = scaleWidht;  
		}  
		Matrix matrix = new Matrix();  
		matrix.postScale(scaleWidht, scaleHeight);  
		return Bitmap.createBitmap(bitmap, 0, 0, width, height,  
				matrix, true);  
	}  

	/**
	 * Copies the source region rect into a new bitmap of exactly that size and config, drawn at
	 * the origin.
	 */
	public static Bitmap cutBitmap(Bitmap bitmap, Rect rect, Config config) {  
		int w = rect.width();  
		int h = rect.height();  
		Bitmap newBitmap = Bitmap.createBitmap(w, h, config);  

		Canvas canvas = new Canvas(newBitmap);  
		Rect rect2 = new Rect(0, 0, w, h);  

		canvas.drawBitmap(bitmap, rect, rect2, null);  
		return newBitmap;  
	}  
	
	/**
	 * Takes the top-left w x h pixels; Bitmap.createBitmap throws IllegalArgumentException if the
	 * source is smaller than that.
	 */
	public static Bitmap cutBitmap(Bitmap bitmap, int w, int h) {  
        return Bitmap.createBitmap(bitmap, 0, 0, w, h);  
    }
	
	/**
	 * Deletes depth-first. The first child that fails stops the walk and returns false, leaving
	 * the remaining entries in place. Otherwise the result is that of deleting dir itself.
	 */
	private static boolean deleteDir(File dir) {
        if (dir.isDirectory()) {
            String[] child = dir.list();
            for (int i = 0; i < child.length; i++) {
                boolean success = deleteDir(new File(dir, child[i]));
                if (!success) {
                    return false;
                }
            }
        }
        return dir.delete();
    }
	
	/**
	 * Scans only the top level of BookFilePath for entries named after the content id.
	 */
	private void deleteBookFile(String contentId){
		File dir = new File(BookFilePath);  
	    File[] files = dir.listFiles(); 
		for (File file : files){
            String filename;
            filename = file.getName();
			// Matches the content id itself or the content id with an extension, so the per-book
			// directory and its .yzl/.yzl1 files are removed, and no other book's.
			if(filename.equals(contentId) || filename.startsWith(contentId + ".")){
				Log.i(TAG, filename);
				if(file.isFile()){
					file.delete();
				}else if(file.isDirectory()){
					deleteDir(file);
				}
			}
		}
	}
	
	/**
	 * Runs the open animation on the cover and back image, and on the badge only if it is visible.
	 * Fill-after keeps them in their end position until onRestart clears it. The cell's holder is
	 * remembered for that purpose, and the animation's end listener then opens the book.
	 */
	private void playAnimation(View itemView){
		ImageView bookcover = (ImageView)itemView.findViewById(R.id.imageView1);
		ImageView imageViewBack = (ImageView)itemView.findViewById(R.id.imageView_back);
		ImageView imageviewBookType = (ImageView)itemView.findViewById(R.id.imageview_booktype);
		aniViewHolder  = (ViewHolder) itemView.getTag();
		int badgeVisibility = imageviewBookType.getVisibility();
		anim_book_scale.setFillAfter(true); 
		bookcover.startAnimation(anim_book_scale);
		imageViewBack.startAnimation(anim_book_scale);
		if (badgeVisibility == View.VISIBLE) {
			imageviewBookType.startAnimation(anim_book_scale);
		}
	}
	
	/**
	 * Returns -1 when the book is not in the database, or once when
	 * SetupActivity.startSyncDownBook is set, since it clears the flag. Otherwise kind 0 returns
	 * the database id cut to int and kind 3 returns 0. Other kinds return the id only when chapIdx
	 * is above 0 and that chapter's .cgz file exists, and -1 otherwise.
	 */
	public static int bookInShelf(long ContentId, long chapIdx){
		int ret =-1;
		int offset = -1;
		
		if (SetupActivity.startSyncDownBook) {
			SetupActivity.startSyncDownBook = false;
			return ret;
		}
		
		// The numeric content id is turned into a string for the database lookup.
		long db_bookId = myDatabase.checkBookContent_id(ContentId + "");
		if (db_bookId > 0) {
		    long kind = myDatabase.getBookKind(db_bookId);
		    if (kind == 0) {
		        offset = (int) db_bookId;
		    } else if (kind == 3) {
		        offset = 0;
		    } else {
		        if(chapIdx > 0){
		            String BookPath = BookFilePath;
		            BookPath = BookPath + ContentId + "/chap" + chapIdx + ".cgz";
		            if (new File(BookPath).exists()) {
		                offset = (int)db_bookId;
		            }
		        }
		    }
		}
		ret = offset;
		return ret;
	}
	
	/**
	 * Opens a downloaded book and returns whether a file was found and the reader started. A book
	 * id of 0 or below, or a null content id, fails at once. Kinds other than 0, 1 and 2 always
	 * return false.
	 */
	private boolean openBook(long bookId, String contentId) {
	    if (bookId <= 0 || contentId == null) {
	        Log.e(TAG, "openBook fail bookId=" + bookId);
    		return false;
    	}
        int kind = (int)myDatabase.getBookKind(bookId);
        Log.i("fangtest", "kind=" + kind);
        boolean ret = false;
        String BookPath = BookFilePath;
        // The id is set on BookDownload before any path check, even when opening then fails.
        BookDownload.Instance().bookid = bookId;
        if (kind == 0) {
            String guid = myDatabase.getBookGuid(bookId);
            BookPath += contentId;
            if(guid != null && guid.length() != 0){
                BookPath += ".yzl1";
            } else {
                BookPath += ".yzl";
            }
            Log.d(TAG, "openBook " + bookId + " BookPath=" + BookPath);
            File file = new File(BookPath);
            if (file.exists() == true) {
                openBookActivity(BookPath, bookId);
                ret = true;
            } else {
                Log.e(TAG, "openBook BookPath=" + BookPath);
            }
        } else if (kind == 1 || kind == 2) {
            // The reading state supplies the chapter to resume. The info and list caches are
            // refreshed first so the list size can be checked against it.
            long curChapter = myDatabase.getBookStateSubChapter(bookId);
            getCurBookItemInfo(contentId, true);
            List<Chapter> chapterList = getCurChapterList(contentId, (int)curChapter, true);
            // A stored chapter of 0, or one beyond the loaded list, restarts at chapter 1. For
            // example, chapter 50 with 40 chapters loaded opens chap1.cgz. If getCurChapterList
            // returns null, only the 0 case is corrected.
            if (curChapter == 0 || (chapterList != null && chapterList.size() < curChapter)) {
                curChapter = 1;
            }
            BookPath += contentId + "/chap" + curChapter + ".cgz";
            Log.d(TAG, "openBook " + bookId + " BookPath=" + BookPath);
            File file = new File(BookPath);
            if (file.exists() == true) {
                openBookActivity(BookPath, bookId);
                ret = true;
            } else {
                Log.e(TAG, "openBook BookPath=" + BookPath);
                // fall back to the first chapter
                BookPath = BookFilePath + contentId + "/chap1.cgz";
                file = new File(BookPath);
                if (file.exists() == true) {
                    openBookActivity(BookPath, bookId);
                    ret = true;
                } else {
                    Log.e(TAG, "openBook BookPath=" + BookPath);
                }
            }
        } else {
            Log.e(TAG, "downing, can't open");
        }
		return ret;
	}
	
	/**
	 * CLEAR_TOP makes Android reuse a reader already running in this task, closing the activities
	 * above it, instead of stacking a second one.
	 */
	private void openBookActivity(String path, long bookDbId) {
        startActivity(
                new Intent(
                        getApplicationContext(),
                        FBReader.class
                ).setAction(Intent.ACTION_VIEW)
                 .putExtra("BookPath", path)
                 .putExtra("BookDbId", bookDbId)
                 .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
	    );
    }

	/**
	 * Returns the content id plus the icon path's extension, for example 77 and a/b.jpg give
	 * 77.jpg, or null when there is no icon path.
	 */
	private String genBookName(String icon_path, String content_id){
		String imageName = null;
		if(icon_path != null && icon_path.length() > 0){
			imageName = content_id + icon_path.substring(icon_path.lastIndexOf("."));
		}
		return imageName;
	}
	
	/**
	 * Looks in the imagefile folder, not the cover folder. A null name from genBookName is
	 * appended as the text "null", so the check then looks for a file with that name.
	 */
	private boolean checkImageExist(String content_id, String image_url){
		boolean result = false;
		String path = BookImagePath;
		path += genBookName(image_url, content_id);
		if(new File(path).exists()){
			result = true;
		}
		return result;
	}
	
	@SuppressLint("NewApi")
	private boolean checkImageOutCount(){
		boolean result = false;
		String path = BookImagePath;
		if(new File(path).getTotalSpace() >= ImageCachMax){
			result = true;
		}
		return result;
	}
	
	/**
	 * Appends every file in the image folder to BookDownload's bookImageList, with its
	 * modification time, keeping the list sorted oldest first. The list is not cleared, so each
	 * call adds the files again.
	 */
	private void SortImage(){
		String path = BookImagePath;
		File file = new File(path);
		if(file.listFiles().length > 0){
			for(File imageFile : file.listFiles()){
				final CoverImageInfo imageInfo = new CoverImageInfo(imageFile.getPath(), imageFile.lastModified());
				BookDownload.Instance().bookImageList.add(imageInfo);
				Collections.sort(BookDownload.Instance().bookImageList ,new SortByDate());
			}
		}
	}
	
	/**
	 * Back in delete mode leaves the mode, clears the selection and consumes the key. In normal
	 * mode the key goes on to the default handling only when showExitPopUpWindow returns true;
	 * otherwise it is consumed.
	 */
	@Override  
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (bookShelfStatus == false) {
                bookShelfIcon.setVisibility(View.VISIBLE);
                bookShelfHead.setVisibility(View.VISIBLE);
                GotoBookShop.setVisibility(View.VISIBLE);
                goSetupWin.setVisibility(View.VISIBLE);
                book_delselect_icon.setVisibility(View.GONE);
                bookDelHead.setVisibility(View.GONE);
                bookDelNum.setVisibility(View.GONE);
                bookTitleLine.setVisibility(View.GONE);
                bookDelLayout.setVisibility(View.GONE);
                bookDelList.clear();
                bookDelNum.setText("");
                bookShelfStatus = true;
                adapter.notifyDataSetChanged();
                return true;
            } else {
                if (!showExitPopUpWindow(myContext)) {
                    return true;
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }
	
	class ShlefAdapter extends BaseAdapter{
		int blankCells = 0;

		@Override
		public int getCount() {
			// books plus the "add book" slot, padded to full rows of three
			blankCells = (3 - (BookDownload.Instance().myBookList.size() + 1)%3)%3;
			return BookDownload.Instance().myBookList.size() + 1 + blankCells;
		}

		@Override
		public Object getItem(int position) {
			if (position < BookDownload.Instance().myBookList.size())
				return BookDownload.Instance().myBookList.get(position);
			else
				return null;
		}

		@Override
		public long getItemId(int position) {
			// The position doubles as the id; nothing on the shelf relies on a stable id.
			return position;
		}
		
		/**
		 * Fills a cell in one of three ways: a book from myBookList, the add slot at index size,
		 * or an empty padding cell beyond it.
		 */
		@Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // Cells are recycled through the ViewHolder stored as the view's tag, which
            // playAnimation also reads back.
            if (convertView == null) {
                convertView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.item1, null);
                viewHolder = new ViewHolder();
                viewHolder.bookcover = (ImageView) convertView.findViewById(R.id.imageView1);
                viewHolder.bookNotice = (ImageView) convertView.findViewById(R.id.imageview_booktype);
                viewHolder.bookTitle = (TextView) convertView.findViewById(R.id.textview_booktitle);
                viewHolder.bookAuthor = (TextView) convertView.findViewById(R.id.textview_bookauthor);
                viewHolder.bookDelSelect = (ImageView) convertView.findViewById(R.id.imageview_bookselect);
                viewHolder.myProgressBar = (CircleProgress) convertView.findViewById(R.id.book_down_progress);
                viewHolder.bookColumn = (ImageView) convertView.findViewById(R.id.book_shelfcolumn_id);
                viewHolder.imageViewBack = (ImageView) convertView.findViewById(R.id.imageView_back);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            ImageView bookcover = viewHolder.bookcover;
            ImageView bookNotice = viewHolder.bookNotice;
            TextView bookTitle = viewHolder.bookTitle;
            TextView bookAuthor = viewHolder.bookAuthor;
            ImageView bookDelSelect = viewHolder.bookDelSelect;
            CircleProgress myProgressBar = viewHolder.myProgressBar;
            ImageView imageViewBack = viewHolder.imageViewBack;
            {
                // A recycled view may come from a padding cell with these views hidden, so they
                // are made visible again before being filled.
                bookcover.setVisibility(View.VISIBLE);
                bookTitle.setVisibility(View.VISIBLE);
                bookAuthor.setVisibility(View.VISIBLE);
                imageViewBack.setVisibility(View.VISIBLE);
            }
            if (BookDownload.Instance().myBookList.size() > position) {
                final MyBookObject _curBookItem = BookDownload.Instance().myBookList.get(position);
                bookTitle.setText(_curBookItem.getBookName());
                // The kind comes straight from the database on each bind, not from the getBookKind
                // cache.
                int kind = (int) myDatabase.getBookKind(_curBookItem.getBookId());
                if (kind < 3) {
                    bookAuthor.setText(_curBookItem.getBookAuthor());
                } else {
                    // Books of kind 3 and above show one of two status texts instead of the
                    // author, depending on whether the download percentage is above zero.
                    if (_curBookItem.getDownpersent() > 0) {
                        bookAuthor.setText("正在下载");
                    }else{
                        bookAuthor.setText("等待下载");
                    }
                }

                // getImage caches only the path and decodes on each bind; a null bitmap leaves the
                // cover empty.
                Bitmap bitmap = getImage(_curBookItem.getBookId(),  _curBookItem.getContentId());
                bookcover.setImageBitmap(bitmap);

                // Kind 1 shows the try-read badge when tryread is 1 and the charge channel is
                // neither 2 nor 3. Otherwise a notice type of 1 with completebook 0 makes the
                // badge visible, and a notice type other than 1 hides it.
                if (kind == 1) {
                    if (myDatabase.getBookTryread(_curBookItem.getBookId()) == 1 &&
                            myDatabase.getBookCharge_channel(_curBookItem.getBookId()) != 2 &&
                            myDatabase.getBookCharge_channel(_curBookItem.getBookId()) != 3) {
                        bookNotice.setVisibility(View.VISIBLE);
                        bookNotice.setBackgroundResource(R.drawable.book_try_notice);
                    } else {
                        if (_curBookItem.getNotice_type()==1) {
                            if (myDatabase.getBookCompletebook(_curBookItem.getBookId()) == 0){
                                bookNotice.setVisibility(View.VISIBLE);
                            }
                        } else {
                            bookNotice.setVisibility(View.GONE);
                        }
                    }
                } else if (kind == 2) {
                    // Kind 2 uses the reverse test: the badge is hidden when tryread is 0 or the
                    // charge channel is 2 or 3, and shown with the try-read background otherwise.
                    if (myDatabase.getBookTryread(_curBookItem.getBookId()) == 0 ||
                            myDatabase.getBookCharge_channel(_curBookItem.getBookId()) == 2 ||
                            myDatabase.getBookCharge_channel(_curBookItem.getBookId()) == 3) {
                        bookNotice.setVisibility(View.GONE);
                    } else {
                        bookNotice.setVisibility(View.VISIBLE);
                        bookNotice.setBackgroundResource(R.drawable.book_try_notice);
                    }
                } else {
                    bookNotice.setVisibility(View.GONE);
                }
                // The progress circle, driven by the download percentage, is shown for kinds 3 and
                // above only while the item reports it is downloading.
                if (kind >= 3) {
                    if (_curBookItem.isIsdown() == true) {
                        myProgressBar.setVisibility(View.VISIBLE);
                        myProgressBar.setMainProgress(_curBookItem.getDownpersent());
                    }
                } else {
                    myProgressBar.setVisibility(View.GONE);
                }
                // The selection mark appears only in delete mode, and only on positions in
                // bookDelList.
                if (bookShelfStatus == false) {
                    if (bookDelList.contains(position) == true) {
                        bookDelSelect.setVisibility(View.VISIBLE);
                    } else {
                        bookDelSelect.setVisibility(View.GONE);
                    }
                } else {
                    bookDelSelect.setVisibility(View.GONE);
                }
            } else if (BookDownload.Instance().myBookList.size() == position) {
                bookcover.setImageResource(R.drawable.book_add_edge1);
                bookNotice.setVisibility(View.GONE);
                bookDelSelect.setVisibility(View.GONE);
                myProgressBar.setVisibility(View.GONE);
                bookTitle.setText("添加图书");
                bookAuthor.setText("");
                // INVISIBLE rather than GONE keeps the back image's space, so the add slot lines
                // up with the book cells.
                imageViewBack.setVisibility(View.INVISIBLE);
            } else {
                // Padding cells keep their layout space but show nothing, so every row of three
                // stays aligned.
                bookcover.setVisibility(View.INVISIBLE);
                bookNotice.setVisibility(View.GONE);
                bookDelSelect.setVisibility(View.GONE);
                myProgressBar.setVisibility(View.GONE);
                bookTitle.setVisibility(View.INVISIBLE);
                bookAuthor.setVisibility(View.INVISIBLE);
                imageViewBack.setVisibility(View.INVISIBLE);
            }
            return convertView;
        }
	}
	
	class ViewHolder {
		ImageView bookcover;
		ImageView bookNotice;
		TextView bookTitle;
		TextView bookAuthor;
		ImageView bookDelSelect;
		CircleProgress myProgressBar;
		ImageView bookColumn;
		ImageView imageViewBack;
	}
	
	/**
	 * Orders CoverImageInfo entries by save time, oldest first.
	 */
	class SortByDate implements Comparator<Object>{
		@Override
		public int compare(Object lhs, Object rhs) {
			CoverImageInfo s1 = (CoverImageInfo) lhs;
			CoverImageInfo s2 = (CoverImageInfo) rhs;
			return (int) (s1.GetSaveTime() - s2.GetSaveTime());
		}
	}

    @Override
    public void onLibraryChanged(AbstractLibrary.ChangeListener.Code code) {
        
    }

    @Override
    public void onEvent(final int msgCode, final boolean isSuc, final Object data, LanbenorError error) {
        
    }

    /**
     * Handles ObSender notifications by payload type: a bookshelf UI-update message or a finished
     * book download refreshes the grid, a WifiLimit shows the Wi-Fi popup, and a finished
     * chapter-list download at chapter index 0 cancels that content id's chapter-list download.
     */
    @Override
    public void onUpdate(Observable observable, Object data) {
        Log.d(TAG,  TAG + " onUpdate observable:" + observable + " data:" + data);
        if (data instanceof CommonMessage) {
            CommonMessage commonMsg = (CommonMessage) data;
            if (commonMsg.getAppid() == MessageCode.MSG_BOOKSHELF_UPDATE_UI) {
                Log.d(TAG,  TAG + " onReceive MessageCode.MSG_BOOKSHELF_UPDATE_UI");
                adapter.notifyDataSetChanged();
            }
        } else if (data instanceof NewBookDownFinished) {
            adapter.notifyDataSetChanged();
        } else if (data instanceof WifiLimit) {
            BuyPopWindow.WifiLimitPopUpWindow(myContext);
        } else if (data instanceof DownChapterListFinish) {
            DownChapterListFinish downChapterListFinish = (DownChapterListFinish) data;
            if (downChapterListFinish.getChapterIdx() == 0) {
                AireaderData.getInstance().cancelDownChapterLst(downChapterListFinish.getContentId());
            }
        }
    }
    /**
     * Counts back presses in normal mode. There is no time window, so any second press exits,
     * however late it comes.
     */
    private int exit_press_count;
    private PopupWindow exitPopup;
    /**
     * Shows a toast on each press, and acts on the second. If BookDownload is still downloading,
     * it goes to the home screen and returns false, so the activity stays alive. Otherwise it
     * calls Appstop with the "aireader" key, broadcasts the exit action and returns true, so
     * onKeyDown passes the key to the default handler.
     */
    public boolean showExitPopUpWindow(Context mContext) {
        boolean ret = false;
        exit_press_count++;
        Toast.makeText(mContext, "再按一次退出书糖", Toast.LENGTH_SHORT).show();
        if (exit_press_count > 1) {
            exit_press_count = 0;
            if (BookDownload.Instance().IsDownloading()) {
                // keep downloads alive by sending the app to the background
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addCategory(Intent.CATEGORY_HOME);
                startActivity(intent);
                
                Log.d(TAG, "Application exit, Home");
            } else {
                CFunctionList.getInstance(getApplicationContext()).Appstop("aireader");
                Intent mIntent = new Intent("com.lanbenor.sendBroadcast.exitApp");
                sendBroadcast(mIntent);
                ret = true;
            }
        }
        return ret;
    }
}
