/*
 * Keeps the bookshelf's in-memory book list and a queue of pending downloads (book files and cover
 * images) in step with the BooksDatabase. setIntoDownBookList, buildDownloadList and ioImage add
 * entries to myDownloadList, and startDownloadBook runs one entry at a time on a new thread,
 * guarded by the static downStatus (1 while a transfer runs, 2 after a Wi-Fi block or a full stop,
 * 0 after a finish, an error or a single-book stop). The shared downlistener callbacks update
 * shelf percentages, rename finished covers, hand .meb files to MebTransThread and chain to the
 * next queued entry, and results reach the UI as ObSender messages. A separate hourly thread
 * uploads reading positions that changed since the last upload, then sends pending server-side
 * book deletions one response at a time.
 */
package com.lanbenor.aireader;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Log;

import com.framework.winsland.R;
import com.framework.winsland.common.BaseActivity;
import com.framework.winsland.common.ObSender;
import com.framework.winsland.common.download.DownloadProgressListener;
import com.framework.winsland.common.protocol.BaseProtocol;
import com.framework.winsland.common.protocol.OnProtocolResponseListener;
import com.lanbenor.aireader.bitmapfun.util.DownLoadImgCache;
import com.lanbenor.aireader.downLoader.DownLoader;
import com.lanbenor.aireader.protocol.BackupBookmark;
import com.lanbenor.aireader.protocol.DeleteBook;
import com.lanbenor.aireader.protocol.GetImage;
import com.lanbenor.aireader.service.MebTransThread;
import com.lanbenor.aireader.ui.BookShelfActivity;
import com.lanbenor.aireader.ui.FeeAndDownloadBook;
import com.lanbenor.aireader.ui.bean.BookItemInfo;
import com.lanbenor.aireader.ui.bean.CommonMessage;
import com.lanbenor.aireader.ui.bean.FileDownloaderResult;
import com.lanbenor.aireader.ui.bean.MyBookObject;
import com.lanbenor.aireader.ui.bean.MyDownloadBookObject;
import com.lanbenor.aireader.ui.bean.NewBookDownFinished;
import com.lanbenor.aireader.ui.bean.WifiLimit;
import com.lanbenor.android.fbreader.FBReader;
import com.lanbenor.fbreader.library.BooksDatabase;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Single shared object reached through Instance(). Its lists are public fields that callers read
 * and change directly.
 */
public class BookDownload {
    /**
     * Filled lazily by Instance() on the first call.
     */
    public static BookDownload ourInstance = null;
    /**
     * Only cleared here, in initBookList.
     */
    public List<CoverImageInfo> bookImageList = new ArrayList<CoverImageInfo>();
    /**
     * Shelf entries, matched either by database id (getBookId) or by content id.
     * saveChapterContent and setIntoDownBookList insert at index 0, while initBookList appends in
     * database order.
     */
    public ArrayList<MyBookObject> myBookList = new ArrayList<MyBookObject>();
    /**
     * Download queue. startDownloadBook() takes index 0, and the callbacks chain by position. An
     * entry leaves the queue here only through DownloadFinished with result 0, or when
     * initBookList clears the whole list.
     */
    public ArrayList<MyDownloadBookObject> myDownloadList = new ArrayList<MyDownloadBookObject>();
    /**
     * Written by saveChapterContent before it opens the reader, and by setIntoDownBookList for
     * books already in the database.
     */
    public long bookid = 0;
    /**
     * Database handle, fetched once when the object is constructed.
     */
    private BooksDatabase myDatabase = AireaderData.getInstance()
            .getMyDatabase();

    private final String TAG = "BookDownload";
    DownLoader imageDownloader;

    /**
     * Static, so it is shared by every instance. startDownloadBook refuses to start a new transfer
     * while this is 1.
     */
    private static int downStatus = 0;
    public int getDownStatus(){
        return downStatus;
    }

    /**
     * All writes, from callers, download threads and callbacks, go through this synchronized
     * setter. The getter is a plain read.
     */
    private synchronized void setDownStatus(int status){
        downStatus = status;
    }

    /**
     * Target cover size, taken from the book_detailIcon dimensions and passed to DownLoadImgCache
     * in ioImage.
     */
    final static int IMAGE_W = AireaderData.getInstance().getImageFixWidth(GetImage.book_detailIcon);
    final static int IMAGE_H = AireaderData.getInstance().getImageFixHeight(GetImage.book_detailIcon);
    private DownLoadImgCache loadAppIcon;

    /**
     * Only stored and returned through its accessors in this class.
     */
    private boolean is_GetBackBook = false;

    public boolean isIs_GetBackBook() {
        return is_GetBackBook;
    }

    public void setIs_GetBackBook(boolean is_GetBackBook) {
        this.is_GetBackBook = is_GetBackBook;
    }

    /**
     * Creates the object on the first call and returns that same object on every later call.
     */
    public static BookDownload Instance() {
        BookDownload obj;
        if (ourInstance == null) {
            obj = new BookDownload();
            ourInstance = obj;
        } else
            obj = ourInstance;
        return obj;
    }

    private int time = 0;

    /**
     * Each call starts another thread. The thread waits 15 seconds, then loops hourly:
     * checkNeedUpNum refills the mark and deletion lists, and doUpBack uploads from them. The
     * count is compared with 10, but doUpBack runs on either side of that test.
     */
    public void startUpMarkThread() {
        Thread upMarkThread = new Thread() {
            @Override
            public void run() {
                try {
                    sleep(15000);// 首次启动推后15秒
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }

                // The loop has no exit. An InterruptedException is only printed, and the loop
                // continues.
                while (true) {
                    try {
                        // 检查需更新内容
                        int marknum = checkNeedUpNum();
                        if (marknum > 10) {
                            doUpBack();
                        } else {
                            doUpBack();
                        }

                        // If this sleep is interrupted, the next check starts at once instead of
                        // an hour later.
                        sleep(1000 * 3600);// 每小时一次
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        upMarkThread.start();
    }

    /**
     * Ids of books whose saved state is newer than the last successful upload. It is cleared and
     * rebuilt on each check.
     */
    private List<Long> myMarkList = new ArrayList<Long>();

    /**
     * Counts changed book states plus pending deletions. A book counts when its state time is
     * strictly greater than the "up_time" preference, which doUpBack sets after a successful
     * upload. Example: up_time 1000 with states at 900 and 1500 gives one mark; three pending
     * deletions bring the count to 4, even if one of them is pruned below.
     */
    private int checkNeedUpNum() {
        int num = 0;
        long old_time = AireaderPrefs.getInstance().getLong("up_time");
        myMarkList.clear();
        List<Long> positionList = myDatabase.loadBookStateIds();
        if (positionList != null) {
            for (int i = 0; i < positionList.size(); i++) {
                long bookId = positionList.get(i);
                long time = myDatabase.getBookStateTime(bookId);
                // The comparison is strict, so a state saved in the same millisecond as the
                // recorded upload time is not re-sent.
                if (time > old_time) {
                    Log.d(TAG, "needUpMark: bood_id=" + bookId + " time:" + time + ">" + old_time);
                    num++;
                    myMarkList.add(bookId);
                }
            }
        }

        // 删除处理
        myDelList = myDatabase.loadDelBookIds();
        // Parallel to myDelList by index. Every removal below and in the listener removes the same
        // index from both lists to keep them aligned.
        myDelContentIdList = myDatabase.loadDelBookContentIds();
        if (myDelList != null) {
            // The size is added before pruning, so deletions that the loop cancels still count
            // toward the returned number.
            num += myDelList.size();
            // 仍在书架中的书不再删除，从待删除列表中清理
            for (int i = 0; i < myBookList.size(); i++) {
                int idx;
                // This is a while loop rather than an if, because a content id can appear more
                // than once. Example: with "A" on the shelf and pending ["A","B","A"], both "A"
                // rows are removed from the database and from both lists, leaving ["B"].
                while ((idx = myDelContentIdList.indexOf(myBookList.get(i).getContentId())) >= 0) {
                    myDatabase.deleteDelBooks(myDelList.get(idx));
                    myDelList.remove(idx);
                    myDelContentIdList.remove(idx);
                }
            }
        }

        Log.i(TAG, "num=" + num);
        return num;
    }

    /**
     * Database ids of books waiting for a server-side delete. Index 0 is the entry whose request
     * is in flight.
     */
    private List<Long> myDelList;
    private List<String> myDelContentIdList;//对应myDelList中的ID
    /**
     * Drives the deletion chain. On PROTOCOL_OK the head is removed from the database and from
     * both lists, and a DeleteBook for the new head is built with this same listener, so its
     * response comes back here. On any other result nothing is removed or sent. The head stays
     * pending, and the next hourly check reloads the list from the database.
     */
    OnProtocolResponseListener myOnProtocolResponseListener = new OnProtocolResponseListener() {

        @Override
        public void onProtocolResponse(BaseProtocol obj, int result, int arg2) {
            if (result == BaseProtocol.PROTOCOL_OK) {
                // The database row goes first, so a confirmed deletion is not loaded and sent
                // again on the next check.
                myDatabase.deleteDelBooks(myDelList.get(0));
                Log.i(TAG, "myOnProtocolResponseListener id=" + myDelList.get(0) + " success");
                myDelList.remove(0);
                myDelContentIdList.remove(0);
                if (myDelList != null && myDelList.size() > 0) {
                    DeleteBook deleteBook = new DeleteBook(MessageCode.MSG_UP_DEL, myDelContentIdList.get(0), myOnProtocolResponseListener);
                } else if (myDelList == null) {
                    Log.e(TAG, "myOnProtocolResponseListener myDelList error");
                } else {
                    Log.i(TAG, "myOnProtocolResponseListener success");
                }
            }
        }
    };

    private boolean is_downcover = false;

    /**
     * Does nothing when myMarkList is empty. Pending deletions are started only from this upload's
     * response, so with no changed states they wait for a later hour.
     */
    private void doUpBack() {
        if (myMarkList.size() > 0) {
            BookMarkToJason myBookMarkToJason = new BookMarkToJason();
            // Serializes the marked book ids into the upload payload.
            String str = myBookMarkToJason.bookmarkToJason(myMarkList);
            BackupBookmark backupBookmark = new BackupBookmark(MessageCode.MSG_UP_MARK, str,
                    new OnProtocolResponseListener() {
                        @Override
                        public void onProtocolResponse(BaseProtocol obj, int result, int arg2) {
                            // "up_time" is recorded only on success. After a failure, the same
                            // states still compare newer on the next hourly check and are sent
                            // again.
                            if (result == BaseProtocol.PROTOCOL_OK) {
                                /**
                                 * 更新同步成功，记录更新时间
                                 */
                                AireaderPrefs.getInstance()
                                        .setLong("up_time", System.currentTimeMillis());
                                if (myDelList != null && myDelList.size() > 0) {
                                    DeleteBook deleteBook = new DeleteBook(MessageCode.MSG_UP_DEL, myDelContentIdList.get(0), myOnProtocolResponseListener);
                                } else {
                                    Log.e(TAG, "doUpBack myDelList finished");
                                }
                            } else {
                                Log.e(TAG, "doUpBack result=" + result);
                                // Even when the upload fails, the deletion chain is started for
                                // the current head.
                                if (myDelList != null && myDelList.size() > 0) {
                                    DeleteBook deleteBook = new DeleteBook(MessageCode.MSG_UP_DEL, myDelContentIdList.get(0), myOnProtocolResponseListener);
                                } else {
                                    Log.e(TAG, "doUpBack myDelList error");
                                }
                            }
                        }

                    });
        }
    }

    /**
     * Re-queues every book the database lists as downloading. buildDownloadList may skip a book
     * (no URL), so the queue size is checked only after the loop before starting.
     */
    public void initDownLoadBookList(Context mycontext) {
        if (myDatabase.loadDownLoadlist() != null) {
            for (long id : myDatabase.loadDownLoadlist()) {
                buildDownloadList(mycontext, myDatabase.getBookUrl_path(id),
                        myDatabase.getBookContent_id(id));
            }
            if (myDownloadList.size() > 0) {
                startDownloadBook();
            }
        }
    }

    /**
     * Reads the serialized BookItemInfo stored at BookFilePath/<content_id>/bookinfo and casts it.
     * The caller treats null as "no info".
     */
    private BookItemInfo readBookInfo(String bookId) {
        String dstPath = BookShelfActivity.BookFilePath + bookId + "/"
                + "bookinfo";
        return (BookItemInfo) FileUtils.readObject(dstPath);
    }

    /**
     * With no URL, no queue entry is made. If saved book info exists, a FeeAndDownloadBook built
     * from it (zeros, null and false for the remaining arguments) is stored in AireaderData under
     * "BookDownload". Otherwise the file name is the content id plus ".meb" when the book has a
     * guid, or ".yzl" when it does not. Example: "123" with an empty guid becomes
     * BookFilePath/123.yzl, with no per-book subdirectory.
     */
    private void buildDownloadList(Context mycontext, String url_path, String content_id) {
        String filename = content_id;
        String savepath = BookShelfActivity.BookFilePath;
        File filedir = new File(savepath);
        long bookid = myDatabase.checkBookContent_id(content_id);
        String guid = myDatabase.getBookGuid(bookid);
        if (url_path == null || url_path.length() == 0) {
            BookItemInfo info = readBookInfo(content_id);
            if (info != null) {
                // Uses the static BookShelfActivity.myContext rather than the mycontext argument.
                // That context is cast to BaseActivity, so it must be one.
                FeeAndDownloadBook feeAndDown = new FeeAndDownloadBook(BookShelfActivity.myContext,
                        (BaseActivity) BookShelfActivity.myContext,
                        info.getName(),
                        info.getBookId(),
                        info.getGuid(),
                        info.getPrice(),
                        info.getCharge_mode(),
                        info.getCp(),
                        info.getCooperation_model(),
                        info.getStatus(),
                        info.getState(),
                        0L,
                        0L,
                        null,
                        0,
                        0L,
                        info.getAuther(),
                        info.getImgUrl(),
                        false,
                        info.getCharge_channel(),
                        info.isIs_serial());
                AireaderData.getInstance().setFeeAndDown("BookDownload",
                        feeAndDown);
            }
            return;
        }
        if (guid == null || guid.length() == 0) {
            filename = filename + ".yzl";
        } else {
            filename = filename + ".meb";
        }
        DownLoader filedown = new DownLoader(url_path, filedir, filename);
        // Seeds the shelf entry's percentage from the new downloader's current value, so the shelf
        // shows a figure before any onDownloadSize callback.
        for (int i = 0; i < myBookList.size(); i++) {
            if (myBookList.get(i).getBookId() == bookid) {
                myBookList.get(i).setDownpersent(filedown.getDownloadPercent());
                break;
            }
        }
        MyDownloadBookObject mydown = new MyDownloadBookObject();
        mydown.setUrl(url_path);
        mydown.setContend_id(content_id);
        mydown.setCoverImg(false);
        mydown.setMyFileDownloader(filedown);
        myDownloadList.add(mydown);
    }

    /**
     * Clears the shelf, the cover list and the download queue, then rebuilds the shelf from the
     * database. Type 1 loads every book id, and any other value loads the recent ones. Queued
     * downloaders are dropped from the list here without stop() being called on them.
     */
    public void initBookList(int type, Context mycontext) {
        bookImageList.clear();
        myBookList.clear();
        myDownloadList.clear();
        List<Long> kind_id_list = getListKindIds(type);
        for (long id : kind_id_list) {
            MyBookObject bookObject = new MyBookObject();
            bookObject.setContentId(myDatabase.getBookContent_id(id));
            bookObject.setBookAuthor(myDatabase.getBookAuthor(id));
            bookObject.setBookId(id);
            bookObject.setBookName(myDatabase.getBookTitle(id));
            boolean isdown = false;
            // Kind 3 is the value setIntoDownBookList writes when it queues a book, and
            // onDownloadFinish writes 0 when a book file is done, so isdown marks books still
            // downloading.
            if (myDatabase.getBookKind(id) == 3) {
                isdown = true;
            }
            bookObject.setIsdown(isdown);
            myBookList.add(bookObject);
        }
    }

    private List<Long> getListKindIds(int type) {
        if (type == 1) {
            return myDatabase.loadBookIds();
        } else {
            return myDatabase.loadRecentBookIds();
        }
    }

    /**
     * Provides the cover for a content id. It returns early when the database has no icon URL. A
     * cached bitmap is written straight to BookCoverPath/<content_id><ext> and the shelf is
     * refreshed. Otherwise a DownLoader is queued that writes to the same name plus ".bak", which
     * onDownloadFinish renames. Example: content "55" with a URL ending "c.jpg" gives "55.jpg",
     * downloaded as "55.jpg.bak".
     */
    public void ioImage(Context mycontext, String content_id) {
        Log.i(TAG, "ioImage");
        String folder = BookShelfActivity.BookCoverPath;

        long bookid = myDatabase.checkBookContent_id(content_id);
        String icon_url = myDatabase.getBookIcon_path(bookid);
        if (icon_url == null || icon_url.length() <= 0) {
            return;
        }

        loadAppIcon = new DownLoadImgCache(mycontext,
                R.drawable.detail_cover_normal, "iReader", IMAGE_W, IMAGE_H);
        // The extension is everything from the last dot in the whole URL. A URL with no dot makes
        // lastIndexOf return -1, and substring then throws StringIndexOutOfBoundsException.
        String icon_path = content_id
                + icon_url.substring(icon_url.lastIndexOf("."));
        Bitmap pic = loadAppIcon.getCacheImage(icon_url);
        if (pic == null) {
            imageDownloader = new DownLoader(icon_url, new File(folder),
                    icon_path + ".bak");

            MyDownloadBookObject mydown = new MyDownloadBookObject();
            mydown.setContend_id(content_id);
            mydown.setCoverImg(true);
            mydown.setMyFileDownloader(imageDownloader);
            myDownloadList.add(mydown);
            Log.i(TAG, "ioImage111");
            // The cover starts at once only when no transfer is running. Otherwise it waits in the
            // queue until a callback chains to it.
            if (myDownloadList.size() > 0 && getDownStatus() != 1) {
                startDownloadBook(mydown);
            }
        } else {
            FileOutputStream fileStream = null;
            try {
                fileStream = new FileOutputStream(folder + icon_path);
                int dotLoc = icon_path.lastIndexOf(".");
                String suffix = icon_path.substring(dotLoc);
                // PNG for a ".png" suffix in any letter case, JPEG for every other suffix. Quality
                // 100 matters only for JPEG, because PNG compression is lossless.
                if (suffix.equalsIgnoreCase(".png")) {
                    pic.compress(Bitmap.CompressFormat.PNG, 100, fileStream);
                } else {
                    pic.compress(Bitmap.CompressFormat.JPEG, 100, fileStream);
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } finally {
                // The stream is flushed and closed in finally, so it is released even if compress
                // throws.
                if (fileStream != null) {
                    try {
                        fileStream.flush();
                        fileStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            ObSender.getInstance().SendObj(
                    new CommonMessage(MessageCode.MSG_BOOKSHELF_UPDATE_UI, 0,
                            "asdfadsf"));
        }
    }

    /**
     * Registers or refreshes a book and optionally stores one chapter and opens it. A book already
     * in the database moves to the top of the shelf with its kind updated. A new book is inserted
     * with its completebook flag, announced with NewBookDownFinished, and gets a cover through
     * ioImage. The chapter bytes, when present, are written before the sync message is sent and
     * FBReader is launched.
     */
    public void saveChapterContent(Context mycontext,
                                   byte[] buffer, String title, String content_id, long kind,
                                   long download_time, String icon_path, long size, String url_path,
                                   long chapterIdx, long chapter_id, String guid,
                                   String bookauthor, boolean openBook, int completebook, int charge_channel) {
        Log.d(TAG, "saveChapterContent content_id=" + content_id);
        Log.d(TAG, "kind=" + kind + "chapterIdx=" + chapterIdx + "download_time=" + download_time);
        Log.d(TAG, "icon_path=" + icon_path);
        Log.d(TAG, "url_path=" + url_path + " size=" + size);
        Log.d(TAG, "chapter_id=" + chapter_id + " guid" + guid + " bookauthor="
                + bookauthor + " openBook=" + openBook);
        Log.d(TAG, "completebook=" + completebook + " charge_channel=" + charge_channel);

        long bookid;
        // A negative result is read as "not in the database".
        if (myDatabase.checkBookContent_id(content_id) >= 0) {
            bookid = myDatabase.checkBookContent_id(content_id);

            Iterator<MyBookObject> mit = myBookList.iterator();
            while (mit.hasNext()) {
                MyBookObject o = mit.next();
                if (o.getContentId().equals(content_id)) {
                    // The loop breaks right after the removal, so the iterator is not advanced
                    // again and no ConcurrentModificationException can arise.
                    Instance().myBookList.remove(o);
                    break;
                }
            }
            myDatabase.updateYzlBooksKind(bookid, kind);
            MyBookObject mybook = new MyBookObject();
            mybook.setContentId(content_id);
            mybook.setBookAuthor(bookauthor);
            mybook.setBookName(title);
            mybook.setIsdown(false);
            bookid = myDatabase.checkBookContent_id(content_id);
            mybook.setBookId(bookid);
            myBookList.add(0, mybook);
            ObSender.getInstance().SendObj(
                    new CommonMessage(MessageCode.MSG_BOOKSHELF_UPDATE_UI, 0,
                            "asdfadsf"));
        } else { // 没有加入书架时
            myDatabase.insertYzlBookInfo(title, content_id, kind, download_time,
                    icon_path, size, url_path, chapter_id, bookauthor, guid);
            bookid = myDatabase.checkBookContent_id(content_id);
            myDatabase.updateYzlBooksCompletebook(bookid, completebook);
            MyBookObject mybook = new MyBookObject();
            mybook.setContentId(content_id);
            mybook.setBookAuthor(bookauthor);
            mybook.setBookName(title);
            mybook.setBookId(bookid);
            myBookList.add(0, mybook);
            ObSender.getInstance().SendObj(new NewBookDownFinished(bookid));
            ioImage(mycontext, content_id);
        }

        // 收费频道非空不能被覆写
        if (myDatabase.getBookCharge_channel(bookid) < 2) {
            myDatabase.updateYzlBooksCharge_channel(bookid, charge_channel);
        }

        String savepath = BookShelfActivity.BookFilePath;
        // With a buffer, the chapter goes to BookFilePath/<content_id>/chap<chapterIdx>.xhtml, for
        // example ".../9/chap3.xhtml" for content "9" and chapter 3. Without one, url_path is
        // handed to the reader as the book path.
        if (buffer != null) {
            savepath += content_id;
            savepath += "/";
            File filedir = new File(savepath);
            // mkdir returns false when the directory already exists, so isDirectory decides. If
            // neither holds, the method returns before the sync message and before opening the
            // book.
            if (!filedir.mkdir() && !filedir.isDirectory()) {
                return;
            }
            savepath += "chap" + chapterIdx + ".xhtml";
            try {
                FileOutputStream downfileStream = new FileOutputStream(new File(
                        savepath));
                downfileStream.write(buffer);
                downfileStream.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            savepath = url_path;
        }
        // Sent whether or not the chapter write above succeeded.
        ObSender.getInstance().SendObj(
                new CommonMessage(MessageCode.MSG_SETUP_SYNC_BOOKSHELF_DOWN_MARK, 0, "asdfadsf"));
        // savepath can be null only when there was no buffer and url_path is null. In that case
        // the reader is not opened.
        if (openBook && savepath != null) {
            bookid = myDatabase.checkBookContent_id(content_id);
            BookDownload.Instance().bookid = bookid;
            // Stores the chapter id and index for the book before FBReader is launched with its
            // path and database id.
            myDatabase.storeChapter_idPosition(bookid, chapter_id, chapterIdx);
            openBookActivity(savepath, bookid, mycontext);
        }
    }

    /**
     * Marks a book as downloading and queues its file. An existing book gets kind 3, percent 0 and
     * isdown true, and is added to the shelf if it is missing there. A new book is inserted with
     * completebook 1, the charge-channel rule and a cover request. The DownLoader then joins the
     * queue, and the queue starts if no transfer is running.
     */
    public void setIntoDownBookList(Context mycontext, String title, String content_id, long kind,
                                    long download_time, String icon_path, long size, String url_path,
                                    long chapter_id, String guid, String bookauthor,
                                    int charge_channel) {
        Log.d(TAG, "setIntoDownBookList content_id=" + content_id);
        Log.d(TAG, "icon_path=" + icon_path);
        Log.d(TAG, "url_path=" + url_path);
        Log.d(TAG, "chapter_id=" + chapter_id + "guid" + guid);
        if (myDatabase.checkBookContent_id(content_id) >= 0) {
            MyBookObject mybook = null;
            Iterator<MyBookObject> mit = myBookList.iterator();
            while (mit.hasNext()) {
                MyBookObject o = mit.next();
                if (o.getContentId().equals(content_id)) {
                    mybook = o;
                    break;
                }
            }
            // Assigns the instance field. The else branch declares a local bookid that shadows it,
            // so only books already in the database update the field.
            bookid = myDatabase.checkBookContent_id(content_id);
            myDatabase.updateYzlBooksKind(bookid, 3);
            String oldurl_path = myDatabase.getBookUrl_path(bookid);
            // A stored URL is kept, and the new one is saved only when none exists. The DownLoader
            // below still uses the url_path argument either way.
            if (oldurl_path == null || oldurl_path.length() == 0) {
                myDatabase.updateYzlBookurlPathStatement(content_id, url_path);
            }
            if (mybook != null) {
                mybook.setBookAuthor(bookauthor);
                mybook.setBookName(title);
                mybook.setDownpersent(0);
                mybook.setIsdown(true);
                mybook.setBookId(bookid);
            } else {
                mybook = new MyBookObject();
                mybook.setContentId(content_id);
                mybook.setBookAuthor(bookauthor);
                mybook.setBookName(title);
                mybook.setDownpersent(0);
                mybook.setIsdown(true);
                mybook.setBookId(bookid);
                myBookList.add(0, mybook);
            }
        } else { // 没有加入书架的下载行为
            myDatabase.insertYzlBookInfo(title, content_id, kind, download_time,
                    icon_path, size, url_path, chapter_id, bookauthor, guid);
            long bookid = myDatabase.checkBookContent_id(content_id);
            myDatabase.updateYzlBooksCompletebook(bookid, 1);
            if (myDatabase.getBookCharge_channel(bookid) < 2) {
                myDatabase.updateYzlBooksCharge_channel(bookid, charge_channel);
            }
            MyBookObject mybook = new MyBookObject();
            mybook.setContentId(content_id);
            mybook.setBookAuthor(bookauthor);
            mybook.setBookName(title);
            mybook.setDownpersent(0);
            mybook.setIsdown(true);
            mybook.setBookId(bookid);
            myBookList.add(0, mybook);
            ioImage(mycontext, content_id);
        }

        String savepath = BookShelfActivity.BookFilePath;
        // Kinds 1 and 2 download into a per-book subdirectory. Every other kind goes directly into
        // BookFilePath, as buildDownloadList also does.
        if (kind == 1 || kind == 2) {
            savepath += content_id;
            savepath += "/";
        }
        File filedir = new File(savepath);
        String filename = "" + content_id;
        if (guid == null || guid.length() == 0) {
            filename = filename + ".yzl";
        } else {
            filename = filename + ".meb";
        }
        DownLoader filedown = new DownLoader(url_path, filedir, filename);
        MyDownloadBookObject mydown = new MyDownloadBookObject();
        mydown.setContend_id(content_id);
        mydown.setCoverImg(false);
        mydown.setMyFileDownloader(filedown);
        myDownloadList.add(mydown);
        Log.d(TAG, "setIntoDownBookList myDownloadList.size="
                + myDownloadList.size() + " getDownStatus()=" + getDownStatus());
        // When the status is 2 after a stop or a Wi-Fi block, calling this restarts the queue from
        // its head.
        if (myDownloadList.size() > 0 && getDownStatus() != 1) {
            startDownloadBook();
        }
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK lets this start FBReader from a context that is not an Activity.
     * CLEAR_TOP brings an existing FBReader task entry to the top instead of stacking another.
     */
    private void openBookActivity(String uri, long bookDBid, Context mycontext) {
        mycontext.startActivity(
                new Intent(mycontext, FBReader.class)
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .setAction(Intent.ACTION_VIEW)
                        .putExtra("BookPath", uri)
                        .putExtra("BookDbId", bookDBid)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
    }

    /**
     * Returns the content id plus the icon path's extension, or null for a null or empty path.
     * Example: "7" with "a/b.png" gives "7.png".
     */
    public String genBookName(String icon_path, String content_id) {
        String icon_name = null;
        if (icon_path != null && icon_path.length() > 0) {
            icon_name = content_id + icon_path.substring(icon_path.lastIndexOf("."));
        }
        return icon_name;
    }

    /**
     * Starts the head of the queue. When the "key_wifi" preference is set and the network is not
     * Wi-Fi, it posts WifiLimit(0), sets status 2 and starts nothing.
     */
    public void startDownloadBook() {
        Log.i(TAG, "BookDownload startDownloadBook first");
        if (AireaderData.getInstance().getCurrNetMode() != NetCheck.NET_MODE_WIFI &&
                AireaderPrefs.getInstance().getBoolean("key_wifi")) {
            ObSender.getInstance().SendObj(
                    new WifiLimit(0));
            setDownStatus(2);
            return;
        }

        // Status 1 means a transfer already owns the queue, so a second call only logs and
        // returns.
        if (getDownStatus() != 1) {
            setDownStatus(1);
        } else {
            Log.e(TAG, "ERROR: DownStatus=" + getDownStatus());
            return;
        }

        Thread download = new Thread() {
            public void run() {
                try {
                    // The head is read on the new thread. If the queue is empty by then, the
                    // status drops back to 0.
                    if (myDownloadList.size() > 0)
                        myDownloadList.get(0).getMyFileDownloader()
                                .download(downlistener, myDownloadList.get(0));
                    else {
                        setDownStatus(0);
                    }
                } catch (Exception e) {
                    setDownStatus(0);
                    e.printStackTrace();
                    ObSender.getInstance().SendObj(
                            new FileDownloaderResult(myDownloadList.get(0),
                                    1));
                }
            }
        };
        download.start();
    }

    /**
     * Same Wi-Fi and status gating as startDownloadBook(), but it runs the given entry. The
     * callbacks use it to chain to a specific queue position.
     */
    public void startDownloadBook(final MyDownloadBookObject fileDownloader) {
        Log.i(TAG, "BookDownload startDownloadBook url:" + fileDownloader.getMyFileDownloader().getDownloadUrl());
        if (AireaderData.getInstance().getCurrNetMode() != NetCheck.NET_MODE_WIFI &&
                AireaderPrefs.getInstance().getBoolean("key_wifi")) {
            ObSender.getInstance().SendObj(
                    new WifiLimit(0));
            setDownStatus(2);
            return;
        }

        if (getDownStatus() != 1) {
            setDownStatus(1);
        } else {
            Log.e(TAG, "ERROR: DownStatus=" + getDownStatus());
            return;
        }

        Thread download = new Thread() {
            public void run() {
                try {
                    fileDownloader.getMyFileDownloader()
                            .download(downlistener, fileDownloader);
                } catch (Exception e) {
                    setDownStatus(0);
                    e.printStackTrace();
                    ObSender.getInstance().SendObj(
                            new FileDownloaderResult(fileDownloader,
                                    1));
                }
            }
        };
        download.start();
    }

    /**
     * Calls stop() on every queued downloader and sets status 2, leaving all entries in the queue.
     * An empty queue leaves the status unchanged.
     */
    public void stopDownloadBook() {
        Log.d(TAG, "BookDownload stopDownloadBook");
        if (myDownloadList.size() > 0) {
            for (int i = 0; i < myDownloadList.size(); i++) {
                if (myDownloadList.get(i).getMyFileDownloader() != null) {
                    myDownloadList.get(i).getMyFileDownloader().stop();
                }
            }
            setDownStatus(2);
        }
    }

    /**
     * Stops every entry whose content id matches, ignoring case, which covers both a book's file
     * and its cover. The status becomes 0, so a later start proceeds.
     */
    public void stopDownloadBook(MyBookObject cur_item) {
        Log.d(TAG, "BookDownload stopDownloadBook " + cur_item.getContentId());
        if (myDownloadList.size() > 0) {
            for (int i = 0; i < myDownloadList.size(); i++) {
                if (myDownloadList.get(i).getContend_id().
                        equalsIgnoreCase(cur_item.getContentId())
                        && myDownloadList.get(i).getMyFileDownloader() != null) {
                    myDownloadList.get(i).getMyFileDownloader().stop();
                }
            }
            setDownStatus(0);
        }
    }

    //找到对应的content_id的文件下载对象，该对象可能是文件下载也可能是封面
    public MyDownloadBookObject findDownloadBook(String ContentId) {
        // Returns the first match in queue order. A book's file and its cover share a content id,
        // so whichever was queued first is returned.
        Log.d(TAG, "BookDownload findDownloadBook " + ContentId);
        if (myDownloadList.size() > 0) {
            for (int i = 0; i < myDownloadList.size(); i++) {
                String contId = myDownloadList.get(i).getContend_id();
                if (contId != null &&
                        contId.equalsIgnoreCase(ContentId))
                    return (myDownloadList.get(i));
            }
        }
        return null;
    }

    /**
     * Result 0 removes the entry, so the following entry shifts into index i and starts. Any other
     * result keeps the entry and starts i+1. Example: in [A,B,C], A with 0 leaves [B,C] and starts
     * B; A with 1 leaves [A,B,C] and also starts B. If downObj is not found, nothing starts and
     * the status stays 0.
     */
    public void DownloadFinished(MyDownloadBookObject downObj, int result) {
        Log.d(TAG, "DownloadFinished url:" + downObj.getMyFileDownloader().getDownloadUrl() + " result:" + result);
        setDownStatus(0);
        for (int i = 0; i < myDownloadList.size(); i++) {
            if (myDownloadList.get(i).equals(downObj)) {
                if (result == 0) {
                    myDownloadList.remove(i);
                    if (myDownloadList.size() > i)
                        startDownloadBook(myDownloadList.get(i));
                } else {
                    if (myDownloadList.size() > i + 1)
                        startDownloadBook(myDownloadList.get(i + 1));
                }
                break;
            }
        }
    }

    /**
     * Shared by every DownLoader started here. Each callback casts its mark back to the
     * MyDownloadBookObject that was passed to download().
     */
    DownloadProgressListener downlistener = new DownloadProgressListener() {

        @Override
        public void onDownloadStart(String downloadurl, Object mark) {

        }

        @Override
        public void onDownloadSize(String downloadurl, int size, Object mark) {
            MyDownloadBookObject myDownloadBook = (MyDownloadBookObject)mark;
            Log.i(TAG, "getFileSize=" + myDownloadBook.getMyFileDownloader().getFileSize());
            Log.i(TAG, "size=" + size);
            Log.i(TAG, "name=" + myDownloadBook.getMyFileDownloader().getSaveFileName());
            // When the reported size equals the file size, no percentage or UI update is sent.
            // onDownloadFinish refreshes the shelf for the completed transfer.
            if (myDownloadBook.getMyFileDownloader().getFileSize() == size) {
                return;
            }
            long bookid = myDatabase.checkBookContent_id(myDownloadBook.getContend_id());
            // Cover entries have no shelf percentage, so only book files update one.
            if (!myDownloadBook.isCoverImg()) {
                for (int i = 0; i < myBookList.size(); i++) {
                    if (myBookList.get(i).getBookId() == bookid) {
                        myBookList.get(i).setDownpersent(myDownloadBook.getMyFileDownloader().getDownloadPercent());

                        ObSender.getInstance().SendObj(new CommonMessage(MessageCode.MSG_BOOKSHELF_UPDATE_UI, 0, "asdfadsf"));
                        break;
                    }
                }
            }

        }

        @Override
        public void onDownloadFinish(String downloadurl, Object mark) {
            MyDownloadBookObject myDownloadBook = (MyDownloadBookObject)mark;
            Log.i(TAG, "onDownloadFinish isFile:" + myDownloadBook.isCoverImg()
                    + " contentid:" + myDownloadBook.getContend_id()
                    + " url:" + downloadurl);

            // The save name decides the .meb branch below. Cover names end in ".bak", so covers
            // never take it.
            String bookname = myDownloadBook.getMyFileDownloader().getSaveFileName();
            long bookId = myDatabase.checkBookContent_id(myDownloadBook.getContend_id());

            // The final cover name is rebuilt from the database icon URL the same way ioImage
            // built it, and the ".bak" file is renamed to it. The rename's boolean result is not
            // checked.
            if (myDownloadBook.isCoverImg()) {//cover请求结束
                String path = BookShelfActivity.BookCoverPath;
                String imgUrl = myDatabase.getBookIcon_path(bookId);
                String coverName = myDownloadBook.getContend_id() +
                        imgUrl.substring(imgUrl.lastIndexOf("."));
                File bakFile = new File(path + coverName + ".bak");
                File coverFile = new File(path + coverName);
                bakFile.renameTo(coverFile);
            }

            if (bookname != null && bookname.endsWith(".meb")) {
                boolean readyMebTrans = true;
                // Books on charge channel 2 need BookFilePath/<content_id>.ticket. A missing file
                // has length 0, so only a missing ticket blocks conversion; an existing empty
                // ticket passes.
                if (myDatabase.getBookCharge_channel(bookId) == 2) {
                    String ticketName = BookShelfActivity.BookFilePath +
                            myDownloadBook.getContend_id() + ".ticket";
                    File f = new File(ticketName);
                    if (!f.exists() && f.length() == 0) {
                        readyMebTrans = false;
                    }
                }

                if (readyMebTrans) {
                    // On this path the kind is not reset and no FileDownloaderResult is sent from
                    // this class.
                    MebTransThread tMebTrans = new MebTransThread(bookname);
                    tMebTrans.start();
                } else {
                    // Kind 0 clears the downloading mark that initBookList reads from kind 3, and
                    // result 0 reports success.
                    myDatabase.updateYzlBooksKind(
                            myDatabase.checkBookContent_id(myDownloadBook.getContend_id()),
                            0L);
                    ObSender.getInstance().SendObj(
                            new FileDownloaderResult(myDownloadBook,
                                    0));
                }
            } else {
                // A finished non-.meb book file gets kind 0. Covers keep the book's kind, and both
                // post result 0.
                if (!myDownloadBook.isCoverImg()) {
                    myDatabase.updateYzlBooksKind(
                            myDatabase.checkBookContent_id(myDownloadBook.getContend_id()),
                            0L);
                    ObSender.getInstance().SendObj(
                            new FileDownloaderResult(myDownloadBook,
                                    0));
                } else {
                    ObSender.getInstance().SendObj(
                            new FileDownloaderResult(myDownloadBook,
                                    0));
                }
            }
            // Sent after every finish, whether for a cover or a book.
            ObSender.getInstance().SendObj(new CommonMessage(MessageCode.MSG_BOOKSHELF_UPDATE_UI, 0, "asdfadsf"));
        }

        @Override
        public void onDownloadError(Exception e, Object mark) {
            MyDownloadBookObject myDownloadBook = (MyDownloadBookObject)mark;
            Log.d(TAG, "onDownloadError url:" + myDownloadBook.getMyFileDownloader().getDownloadUrl());
            // The failed entry stays queued, the status is cleared and the next one is started.
            // When it was the last entry the status becomes 2, so a later start is allowed.
            setDownStatus(0);
            // If the failed entry is no longer in the queue, nothing is started and the status
            // stays 0.
            for (int i = 0; i < myDownloadList.size(); i++) {
                if (myDownloadList.get(i).equals(myDownloadBook)) {
                    if (myDownloadList.size() > i + 1)
                        startDownloadBook(myDownloadList.get(i + 1));
                    else {
                        setDownStatus(2);
                    }
                    break;
                }
            }

        }

        // The entry stays queued and the next one is started. Unlike onDownloadError, the status
        // is not reset first, so the next start goes ahead only if the status is already something
        // other than 1, for example after a stop call set it to 0 or 2.
        @Override
        public void onDownloadStop(String downloadurl, boolean delete, Object mark) {
            MyDownloadBookObject myDownloadBook = (MyDownloadBookObject)mark;
            Log.d(TAG, "onDownloadStop url:" + myDownloadBook.getMyFileDownloader().getDownloadUrl());
            for (int i = 0; i < myDownloadList.size(); i++) {
                if (myDownloadList.get(i).equals(myDownloadBook)) {
                    if (myDownloadList.size() > i + 1)
                        startDownloadBook(myDownloadList.get(i + 1));
                    else {
                        // The stopped entry was the last in the queue, so status 2 marks the queue
                        // as halted.
                        setDownStatus(2);
                    }
                    break;
                }
            }

        }
    };

    /**
     * True only with a non-empty queue and status 1. Status 2 after a stop or Wi-Fi block counts
     * as not downloading.
     */
    public boolean IsDownloading() {
        Log.d(TAG, "IsDownloading " + " myDownloadList.size()=" + myDownloadList.size()
                + " getDownStatus()=" + getDownStatus());
        return (myDownloadList.size() > 0 && getDownStatus() == 1);
    }
}
