/*
 * Sends the same request as AireaderAuth, an empty URL-encoded POST to /oauth2/token from the
 * constructor with Auth as the response type; only the log and request name, Auth2, differ.
 */
package com.lanbenor.aireader.protocol;

import android.util.Log;

import com.framework.winsland.common.protocol.OnProtocolResponseListener;
import com.lanbenor.aireader.AireaderProtocol;
import com.lanbenor.aireader.protocol.bean.Auth;

public class AireaderAuth2 extends AireaderProtocol {
	private AireaderAuth2() {
	}
	
	public AireaderAuth2( int MessageCode, OnProtocolResponseListener callback ) {
		super( "/oauth2/token" );
		setRspGsonClass( Auth.class );
		Log.d ( "Auth2", "" );
		AireaderProtPostUrlEncoded ( "Auth2", MessageCode, callback );
	}
}
