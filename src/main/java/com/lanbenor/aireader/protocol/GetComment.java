/*
 * Fetches a page of comments for one book, passing offset and limit through AireaderData and
 * binding the reply to Comment.
 */
package com.lanbenor.aireader.protocol;

import android.util.Log;

import com.framework.winsland.common.protocol.OnProtocolResponseListener;
import com.lanbenor.aireader.AireaderData;
import com.lanbenor.aireader.AireaderProtocol;
import com.lanbenor.aireader.protocol.bean.Comment;

public class GetComment extends AireaderProtocol {

    private GetComment() {

    }

    public GetComment(int MessageCode, String bookId, int offset, int limit,
            OnProtocolResponseListener callback) {
        super("/ireader/details/" + bookId + "/comments");
        // Offset and limit are written to AireaderData ahead of the AireaderProtGet call that ends
        // the constructor.
        AireaderData protData = AireaderData.getInstance();
        protData.set_o(offset);
        protData.set_l(limit);
        this.setRspGsonClass(Comment.class);
        Log.d("GetComment", "");
        AireaderProtGet("GetComment", MessageCode, callback);
    }

}
