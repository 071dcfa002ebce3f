/*
 * Sends user feedback text by posting it as a URL-encoded form to /users/me/feedback from the
 * constructor, with Message as the response type.
 */
package com.lanbenor.aireader.protocol;

import android.util.Log;

import com.framework.winsland.common.protocol.OnProtocolResponseListener;
import com.lanbenor.aireader.AireaderProtocol;
import com.lanbenor.aireader.protocol.bean.Message;

public class Feedback extends AireaderProtocol {
    private Feedback() {
    }

    //constructor
    public Feedback(int MessageCode, String content, OnProtocolResponseListener callback) {
        super( "/users/me/feedback" );
        //append classes param to protocol
        if(content != null) {
            addUrlEncodedContent( "content", content );
        }
        setRspGsonClass( Message.class );
        //output debug information
        Log.d ( "Feedback", String.valueOf( content ) );
        //request async http
        AireaderProtPostUrlEncoded ( "Feedback", MessageCode, callback );
    }
}
