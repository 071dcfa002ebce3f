/*
 * Fetches the details of one promoted app by id under /content/details, storing the client value
 * in AireaderData before AireaderProtGet runs and binding the reply to AppDetail.
 */
package com.lanbenor.aireader.protocol;

import android.util.Log;

import com.framework.winsland.common.protocol.OnProtocolResponseListener;
import com.lanbenor.aireader.AireaderData;
import com.lanbenor.aireader.AireaderProtocol;
import com.lanbenor.aireader.protocol.bean.AppDetail;

public class GetPomotionAppDetail extends AireaderProtocol {

    private GetPomotionAppDetail() {

    }

    public GetPomotionAppDetail(int MessageCode, String client, String appId,
            OnProtocolResponseListener callback) {
        super("/content/details/"+ appId);
        AireaderData protData = AireaderData.getInstance();
        // client is not part of the path; it is handed over only through AireaderData.
        protData.set_client(client);

        this.setRspGsonClass(AppDetail.class);
        Log.d("GetPomotionAppDetail", "");
        AireaderProtGet("GetPomotionAppDetail", MessageCode, callback);
    }

}
