/*
 * Fetches a page of one collection by id from /ireader/collection, passing offset and limit
 * through AireaderData and binding the reply to Rank.
 */
package com.lanbenor.aireader.protocol;

import android.util.Log;

import com.framework.winsland.common.protocol.OnProtocolResponseListener;
import com.lanbenor.aireader.AireaderData;
import com.lanbenor.aireader.AireaderProtocol;
import com.lanbenor.aireader.protocol.bean.Rank;

public class GetRank extends AireaderProtocol {

    private GetRank() {

    }

    public GetRank(int MessageCode, String rankId, int offset, int limit,
            OnProtocolResponseListener callback) {
        super("/ireader/collection/" + rankId);
        // Paging values are set before AireaderProtGet, the constructor's last call.
        AireaderData protData = AireaderData.getInstance();
        protData.set_o(offset);
        protData.set_l(limit);
        this.setRspGsonClass(Rank.class);
        Log.d("GetRank", "");
        AireaderProtGet("GetRank", MessageCode, callback);
    }

}
