/*
 * Requests the user's bookshelf with a GET to /users/me/ireader/bookshelf from the constructor,
 * with Rank as the response type.
 */
package com.lanbenor.aireader.protocol;

import android.util.Log;

import com.framework.winsland.common.protocol.OnProtocolResponseListener;
import com.lanbenor.aireader.AireaderData;
import com.lanbenor.aireader.AireaderProtocol;
import com.lanbenor.aireader.protocol.bean.Rank;

public class GetBackupBook extends AireaderProtocol {
	private GetBackupBook() {
	}

	//constructor
	public GetBackupBook( int MessageCode, int offset, int limit, OnProtocolResponseListener callback ) {
		super( "/users/me/ireader/bookshelf" );
		//append classes param to protocol
		AireaderData protData = AireaderData.getInstance();
		// Offset and limit are not added to this request directly; they are stored on the shared
		// AireaderData instance before the GET is sent.
		protData.set_o(offset);
		protData.set_l(limit);
		setRspGsonClass( Rank.class );
		//output debug information
		Log.d ( "GetBackupBook", "" );
		//request async http
		AireaderProtGet ( "GetBackupBook", MessageCode, callback );
	}
}
