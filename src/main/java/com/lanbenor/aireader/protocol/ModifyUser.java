/*
 * Posts changes to the current user's nickname and tag as URL-encoded fields and binds the reply
 * to Message.
 */
package com.lanbenor.aireader.protocol;

import android.util.Log;

import com.framework.winsland.common.protocol.OnProtocolResponseListener;
import com.lanbenor.aireader.AireaderProtocol;
import com.lanbenor.aireader.protocol.bean.Message;

public class ModifyUser extends AireaderProtocol {

    public ModifyUser(int MessageCode, String nickName, String tag,
            OnProtocolResponseListener callback) {
        super("/users/me/modify");
        // Only non-null fields are sent; with both null the post carries no fields, and the log
        // line reads "null&null".
        if (nickName != null){
        this.addUrlEncodedContent("nickName", nickName);
        }
        if (tag != null) {
            this.addUrlEncodedContent("tag", tag);
        }
        this.setRspGsonClass(Message.class);
        Log.d("ModifyUser", nickName + "&" + tag);
        AireaderProtPostUrlEncoded("ModifyUser", MessageCode, callback);
    }

}
