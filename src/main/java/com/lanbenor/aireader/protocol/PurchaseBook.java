/*
 * Posts a book purchase with price, charge channel and an optional item id as URL-encoded fields,
 * binds the reply to Message and sets a timeout of 6000000 through setTimeOut before sending.
 */
package com.lanbenor.aireader.protocol;

import android.util.Log;

import com.framework.winsland.common.protocol.OnProtocolResponseListener;
import com.lanbenor.aireader.AireaderData;
import com.lanbenor.aireader.AireaderProtocol;
import com.lanbenor.aireader.protocol.bean.Message;

public class PurchaseBook extends AireaderProtocol {

    private PurchaseBook() {

    }

    public PurchaseBook(int MessageCode, long bookid, long itemId, long price, int charge_channel,
            OnProtocolResponseListener callback) {
        super("/users/me/ireader/" + bookid + "/purchase");
        AireaderData.getInstance();
        // itemId is left out only when exactly 0; negative ids are still sent.
        if (itemId != 0) {
            this.addUrlEncodedContent("itemId", itemId);
        }

        this.addUrlEncodedContent("price", price);
        this.addUrlEncodedContent("charge_channel", charge_channel);
        this.setRspGsonClass(Message.class);
        // Set before the post call that ends the constructor.
        this.setTimeOut(6000000);
        Log.d("PurchaseBook", "");
        AireaderProtPostUrlEncoded("PurchaseBook", MessageCode, callback);
    }

}
