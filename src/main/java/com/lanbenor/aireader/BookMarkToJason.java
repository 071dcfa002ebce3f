/*
 * Serialises the reading progress and bookmarks of the given local book ids into one JSON array.
 * Each book whose content id is found in BooksDatabase yields one Bookmarks entry, holding first
 * an automatic category-0 bookmark for the stored reading position and then a category-1 entry for
 * each user bookmark. Books without a content id are skipped.
 */
package com.lanbenor.aireader;

import com.google.gson.Gson;
import com.lanbenor.aireader.protocol.bean.Bookmark;
import com.lanbenor.aireader.protocol.bean.Bookmarks;
import com.lanbenor.fbreader.library.BooksDatabase;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class BookMarkToJason {
    private Gson gson = new Gson();
    /**
     * Never cleared, so calling bookmarkToJason twice on one instance returns the first call's
     * books again plus the new ones.
     */
    private List<Bookmarks> bookmarks = new ArrayList<Bookmarks>();
    private BooksDatabase myDatabase = AireaderData.getInstance().getMyDatabase();

    public String bookmarkToJason(List<Long> id_list){
        for (Long id : id_list) {
            Bookmarks myBookmarks = new Bookmarks();
            List<Bookmark> myBookmarkItemList = new ArrayList<Bookmark>();

            String contend_id = myDatabase.getBookContent_id(id);
            if(contend_id != null) {
                // The content id must be numeric, or Long.parseLong throws NumberFormatException.
                long book_id = Long.parseLong(contend_id);
                myBookmarks.setBookId(book_id);

                int chapter_id = (int) myDatabase.getBookStateChapter(id);
                int chapterIdex = (int) myDatabase.getBookStateSubChapter(id);
                int word = myDatabase.getStoredPosition(id).getElementIndex();
                int paragraph = myDatabase.getStoredPosition(id).getParagraphIndex();
                int charindex = myDatabase.getStoredPosition(id).getCharIndex();
                // The order is sub-chapter, paragraph, element, char; for example, sub-chapter 2,
                // paragraph 15, element 3 and char 0 give "2|15|3|0".
                String autoPostion = chapterIdex + "|" + paragraph + "|" + word + "|" + charindex;

                Bookmark automatic = new Bookmark();
                automatic.setCategory(0);
                long time = myDatabase.getBookStateTime(id);
                Date myDate;
                // A stored time of 0 or less falls back to the current time.
                if (time > 0) {
                    myDate = new Date();
                    myDate.setTime(time);
                } else {
                    myDate = new Date();
                }

                // Produces a 14-digit local-time stamp running from year to second.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
                String time_str = sdf.format(myDate);
                //将时间转化为“yyyyMMddHHmmss”格式的字符串
                automatic.setCreated_on(time_str);
                automatic.setExtract(null);
                automatic.setPostion(autoPostion);
                automatic.setItemId(chapter_id);
                myBookmarkItemList.add(automatic);
                if (myDatabase.loadBookmarks(id, true).size() > 0) {
                    for (final com.lanbenor.fbreader.library.Bookmark bookmark : myDatabase.loadBookmarks(id, true)) {
                        Bookmark nonautomatic = new Bookmark();
                        nonautomatic.setCategory(1);
                        nonautomatic.setItemId(myDatabase.getBookmarksChapter(bookmark.getId()));
                        // A user bookmark's position is its sub-chapter, a "|", then the
                        // bookmark's own position string, with its chapter used as the item id.
                        String str = myDatabase.getBookmarksSubChapter(bookmark.getId()) + "|";
                        nonautomatic.setExtract(bookmark.getText());
                        nonautomatic.setCreated_on(bookmark.getCreateTime());
                        str += bookmark.getPosition();
                        nonautomatic.setPostion(str);
                        myBookmarkItemList.add(nonautomatic);
                    }
                }
                myBookmarks.setBookmark(myBookmarkItemList);
                bookmarks.add(myBookmarks);
            }
        }

        return gson.toJson(bookmarks);
    }
}
