/*
 * Posts a rating comment for one book as a URL-encoded form, with Message as the response type;
 * the constructor sends the request immediately.
 */
package com.lanbenor.aireader.protocol;

import android.util.Log;

import com.framework.winsland.common.protocol.OnProtocolResponseListener;
import com.lanbenor.aireader.AireaderProtocol;
import com.lanbenor.aireader.protocol.bean.Message;

public class AddComment extends AireaderProtocol {
    private AddComment() {
    }

    //constructor
    public AddComment(int MessageCode,String bookId,String title,String comment,float rating, String nickName,OnProtocolResponseListener callback) {
        // The book id goes into the path as given. A null title or comment is left out of the
        // form, while rating and nickName are always added.
        super( "/ireader/details/"+bookId+"/comments" );
        //append classes param to protocol
        if(title != null) {
            addUrlEncodedContent( "title", title );
        }
        if(comment != null) {
            addUrlEncodedContent( "comment", comment );
        }
        addUrlEncodedContent( "rating", rating );
        addUrlEncodedContent( "nickName", nickName );
        setRspGsonClass( Message.class );
        //output debug information
        Log.d ( "AddComment", "bookId:"+bookId );
        //request async http
        AireaderProtPostUrlEncoded ( "AddComment", MessageCode, callback );
    }
}
