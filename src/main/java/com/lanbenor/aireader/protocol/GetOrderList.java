/*
 * Fetches a page of the current user's orders under /users/me, with offset and limit passed
 * through AireaderData and the reply bound to OrderList.
 */
package com.lanbenor.aireader.protocol;

import android.util.Log;

import com.framework.winsland.common.protocol.OnProtocolResponseListener;
import com.lanbenor.aireader.AireaderData;
import com.lanbenor.aireader.AireaderProtocol;
import com.lanbenor.aireader.protocol.bean.OrderList;

public class GetOrderList extends AireaderProtocol {

    private GetOrderList() {

    }

    public GetOrderList(int MessageCode, int offset, int limit,
            OnProtocolResponseListener callback) {
        super("/users/me/ireader/order");
        // Both paging values are written before AireaderProtGet ends the constructor.
        AireaderData protData = AireaderData.getInstance();
        protData.set_o(offset);
        protData.set_l(limit);
        this.setRspGsonClass(OrderList.class);
        Log.d("GetOrderList", "");
        AireaderProtGet("GetOrderList", MessageCode, callback);
    }

}
