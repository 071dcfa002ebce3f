/*
 * Fetches a page of a book's chapter list, with offset and limit written to AireaderData before
 * AireaderProtGet is called, and binds the reply to Chapters.
 */
package com.lanbenor.aireader.protocol;

import android.util.Log;

import com.framework.winsland.common.protocol.OnProtocolResponseListener;
import com.lanbenor.aireader.AireaderData;
import com.lanbenor.aireader.AireaderProtocol;
import com.lanbenor.aireader.protocol.bean.Chapters;

public class GetChapterList extends AireaderProtocol {

    private GetChapterList() {

    }

    public GetChapterList(int MessageCode, String ContentId, int offset, int limit,
            OnProtocolResponseListener callback) {
        super("/ireader/details/" + ContentId + "/chapters");
        // Paging goes through the object from AireaderData.getInstance(), not through this
        // request, so both values are set before the call on the last line.
        AireaderData protData = AireaderData.getInstance();
        protData.set_o(offset);
        protData.set_l(limit);
        this.setRspGsonClass(Chapters.class);
        Log.d("GetChapterList", "");
        AireaderProtGet("GetChapterList", MessageCode, callback);
    }

}
