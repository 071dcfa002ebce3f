/*
 * Uploads bookmark data by posting the caller's body string unchanged as JSON to
 * /users/me/ireader/bookmark, with Success as the response type; the constructor sends it.
 */
package com.lanbenor.aireader.protocol;

import android.util.Log;

import com.framework.winsland.common.protocol.OnProtocolResponseListener;
import com.lanbenor.aireader.AireaderProtocol;
import com.lanbenor.aireader.protocol.bean.Success;

public class BackupBookmark extends AireaderProtocol {
	private BackupBookmark() {
	}
	
	public BackupBookmark( int MessageCode, String body, OnProtocolResponseListener callback ) {
		super( "/users/me/ireader/bookmark" );
		setRspGsonClass( Success.class );
		Log.d ( "BackupBookmark", "" );
		AireaderProtPostJson( "BackupBookmark", body, MessageCode, callback );
	}
}
