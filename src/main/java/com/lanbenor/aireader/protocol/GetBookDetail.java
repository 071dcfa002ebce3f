/*
 * Fetches details for one book: the book id is appended to the path, the reply is bound to
 * BookInfo, and AireaderProtGet is called as the constructor's last step.
 */
package com.lanbenor.aireader.protocol;

import android.util.Log;

import com.framework.winsland.common.protocol.OnProtocolResponseListener;
import com.lanbenor.aireader.AireaderProtocol;
import com.lanbenor.aireader.protocol.bean.BookInfo;

public class GetBookDetail extends AireaderProtocol {

    private GetBookDetail() {

    }

    public GetBookDetail(int MessageCode, String bookId, OnProtocolResponseListener callback) {
        super("/ireader/details/" + bookId);
        this.setRspGsonClass(BookInfo.class);
        Log.d("GetBookDetail", "");
        AireaderProtGet("GetBookDetail", MessageCode, callback);
    }

}
