/*
 * Requests the bookmarks stored for one book, building the path from the book id and writing
 * category, offset and limit to the AireaderData object before AireaderProtGet runs; the reply is
 * bound to BookmarkList.
 */
package com.lanbenor.aireader.protocol;

import android.util.Log;

import com.framework.winsland.common.protocol.OnProtocolResponseListener;
import com.lanbenor.aireader.AireaderData;
import com.lanbenor.aireader.AireaderProtocol;
import com.lanbenor.aireader.protocol.bean.BookmarkList;

public class GetBackupBookmark extends AireaderProtocol {

    /**
     * Keeps the request from being built without a book id, paging values and a callback.
     */
    private GetBackupBookmark() {

    }

    public GetBackupBookmark(int MessageCode, String bookId, int category, int offset,
            int limit, OnProtocolResponseListener callback) {
        super("/users/me/ireader/" + bookId + "/bookmark");
        AireaderData protData = AireaderData.getInstance();
        protData.set_category(category);
        protData.set_o(offset);
        protData.set_l(limit);
        this.setRspGsonClass(BookmarkList.class);
        Log.d("GetBackupBookmark", "");
        AireaderProtGet("GetBackupBookmark", MessageCode, callback);
    }

}
