/*
 * Fetches the correlationRecommend list for one book and binds the reply as a List of
 * GuessLikeItem; the request is started from the constructor.
 */
package com.lanbenor.aireader.protocol;

import android.util.Log;

import com.framework.winsland.common.protocol.OnProtocolResponseListener;
import com.google.gson.reflect.TypeToken;
import com.lanbenor.aireader.AireaderProtocol;
import com.lanbenor.aireader.protocol.bean.GuessLikeItem;

import java.util.List;

public class GetGuessLike extends AireaderProtocol {

    private GetGuessLike() {

    }

    public GetGuessLike(int MessageCode, String bookId, OnProtocolResponseListener callback) {
        super("/ireader/details/" + bookId + "/correlationRecommend");
        // The TypeToken keeps the generic element type so the JSON array maps to GuessLikeItem
        // objects.
        this.setRspGsonClass(new TypeToken<List<GuessLikeItem>>() {
        }.getType());
        Log.d("GetGuessLike", "");
        AireaderProtGet("GetGuessLike", MessageCode, callback);
    }

}
