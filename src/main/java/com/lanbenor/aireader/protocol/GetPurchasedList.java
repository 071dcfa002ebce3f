/*
 * Sends a purchase for one book as URL-encoded form fields to its /purchase path with
 * AireaderProtPostUrlEncoded and binds the reply to Message.
 */
package com.lanbenor.aireader.protocol;

import android.util.Log;

import com.framework.winsland.common.protocol.OnProtocolResponseListener;
import com.lanbenor.aireader.AireaderProtocol;
import com.lanbenor.aireader.protocol.bean.Message;

public class GetPurchasedList extends AireaderProtocol {

    private GetPurchasedList() {

    }

    public GetPurchasedList(int MessageCode, String bookId, long itemId, long price,
            int charge_channel, OnProtocolResponseListener callback) {
        super("/users/me/ireader/" + bookId + "/purchase");
        this.addUrlEncodedContent("price", price);
        this.addUrlEncodedContent("charge_channel", charge_channel);

        // itemId is sent only when positive, so 0 or a negative id leaves the field out;
        // PurchaseBook instead sends any non-zero itemId.
        if (itemId > 0) {
            this.addUrlEncodedContent("itemId", itemId);
        }

        this.setRspGsonClass(Message.class);
        Log.d("GetPurchasedList", "");
        AireaderProtPostUrlEncoded("GetPurchasedList", MessageCode, callback);
    }
}
