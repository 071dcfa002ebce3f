/*
 * Fetches a page of the app ranking whose id is APP_RANKS_ID, passing client, offset and limit
 * through AireaderData and binding the reply to AppList.
 */
package com.lanbenor.aireader.protocol;

import android.util.Log;

import com.framework.winsland.common.protocol.OnProtocolResponseListener;
import com.lanbenor.aireader.AireaderData;
import com.lanbenor.aireader.AireaderProtocol;
import com.lanbenor.aireader.protocol.bean.AppList;

public class GetPomotionAppList extends AireaderProtocol {

    /**
     * Fixed ranking id appended to the path, giving /client/ranks/70 for every request.
     */
    public static final String APP_RANKS_ID = "70";

    private GetPomotionAppList() {

    }

    public GetPomotionAppList(int MessageCode, String client, int offset, int limit,
            OnProtocolResponseListener callback) {
        super("/client/ranks/" + APP_RANKS_ID);
        AireaderData protData = AireaderData.getInstance();
        protData.set_client(client);
        protData.set_o(offset);
        protData.set_l(limit);
        this.setRspGsonClass(AppList.class);
        Log.d("GetPomotionAppList", "");
        AireaderProtGet("GetPomotionAppList", MessageCode, callback);
    }

}
