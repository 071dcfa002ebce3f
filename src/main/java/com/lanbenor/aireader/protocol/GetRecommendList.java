/*
 * Fetches the recommendation list, which takes no parameters, and binds the reply as a List of
 * RecommendItem.
 */
package com.lanbenor.aireader.protocol;

import android.util.Log;

import com.framework.winsland.common.protocol.OnProtocolResponseListener;
import com.google.gson.reflect.TypeToken;
import com.lanbenor.aireader.AireaderProtocol;
import com.lanbenor.aireader.protocol.bean.RecommendItem;

import java.util.List;

public class GetRecommendList extends AireaderProtocol {

    private GetRecommendList() {

    }

    public GetRecommendList(int MessageCode, OnProtocolResponseListener callback) {
        super("/ireader/recommends");
        // The anonymous TypeToken carries the List<RecommendItem> type so a JSON array can be
        // bound.
        this.setRspGsonClass(new TypeToken<List<RecommendItem>>() {
        }.getType());
        Log.d("GetRecommendList", "");
        AireaderProtGet("GetRecommendList", MessageCode, callback);
    }

}
