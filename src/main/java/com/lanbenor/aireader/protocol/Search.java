/*
 * Runs a search: the key and field go to AireaderData as q and c along with offset and limit, then
 * AireaderProtGet is called and the reply is bound to SearchResult.
 */
package com.lanbenor.aireader.protocol;

import android.util.Log;

import com.framework.winsland.common.protocol.OnProtocolResponseListener;
import com.lanbenor.aireader.AireaderData;
import com.lanbenor.aireader.AireaderProtocol;
import com.lanbenor.aireader.protocol.bean.SearchResult;

public class Search extends AireaderProtocol {

    private Search() {

    }

    public Search(int MessageCode, String HiLightkey, String field, int offset, int limit,
            OnProtocolResponseListener callback) {
        super("/search");
        AireaderData protData = AireaderData.getInstance();
        // All four values are written before the request call on the constructor's last line.
        protData.set_q(HiLightkey);
        protData.set_c(field);
        protData.set_o(offset);
        protData.set_l(limit);
        this.setRspGsonClass(SearchResult.class);
        Log.d("Search", "");
        AireaderProtGet("Search", MessageCode, callback);
    }

}
