/*
 * Fetches the items of one category by id and binds the reply as a List of CategoryItem, calling
 * AireaderProtGet from the constructor.
 */
package com.lanbenor.aireader.protocol;

import android.util.Log;

import com.framework.winsland.common.protocol.OnProtocolResponseListener;
import com.google.gson.reflect.TypeToken;
import com.lanbenor.aireader.AireaderProtocol;
import com.lanbenor.aireader.protocol.bean.CategoryItem;

import java.util.List;

public class GetCatalog extends AireaderProtocol {

    private GetCatalog() {

    }

    public GetCatalog(int MessageCode, String categoryId, OnProtocolResponseListener callback) {
        super("/ireader/category/" + categoryId);
        // An anonymous TypeToken subclass keeps the List<CategoryItem> element type so Gson can
        // bind a JSON array.
        this.setRspGsonClass(new TypeToken<List<CategoryItem>>() {
        }.getType());
        Log.d("GetCatalog", "");
        AireaderProtGet("GetCatalog", MessageCode, callback);
    }

}
