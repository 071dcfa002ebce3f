/*
 * Requests deletion of a book by posting an empty URL-encoded form to
 * /users/me/ireader/<bookId>/delete from the constructor, with Message as the response type.
 */
package com.lanbenor.aireader.protocol;

import android.util.Log;

import com.framework.winsland.common.protocol.OnProtocolResponseListener;
import com.lanbenor.aireader.AireaderProtocol;
import com.lanbenor.aireader.protocol.bean.Message;

public class DeleteBook extends AireaderProtocol {
	private DeleteBook() {
	}
	
	public DeleteBook( int MessageCode, String bookId, OnProtocolResponseListener callback ) {
		super( "/users/me/ireader/"+bookId+"/delete" );
		setRspGsonClass( Message.class );
		Log.d ( "DeleteBook", "" );
		AireaderProtPostUrlEncoded( "DeleteBook", MessageCode, callback );
	}
}
