/*
 * Posts a purchase for one promoted app to /apps/pomotion/{id}/purchase; the client value goes
 * through AireaderData, no form fields are added, and the reply is bound to Message.
 */
package com.lanbenor.aireader.protocol;

import android.util.Log;

import com.framework.winsland.common.protocol.OnProtocolResponseListener;
import com.lanbenor.aireader.AireaderData;
import com.lanbenor.aireader.AireaderProtocol;
import com.lanbenor.aireader.protocol.bean.Message;

public class PurchaseApp extends AireaderProtocol {

    private PurchaseApp() {

    }

    /**
     * @param id
     *            apps pomotion id
     */
    public PurchaseApp(int MessageCode, String client, String id, OnProtocolResponseListener callback) {
        // The id is concatenated as given, so a null id yields the path segment "null".
        super("/apps/pomotion/" + id + "/purchase");
        AireaderData protData = AireaderData.getInstance();
        protData.set_client(client);

        this.setRspGsonClass(Message.class);
        Log.d("PurchaseApp", "");
        AireaderProtPostUrlEncoded("PurchaseApp", MessageCode, callback);
    }

}
