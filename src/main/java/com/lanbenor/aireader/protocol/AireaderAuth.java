/*
 * Requests a token by posting an empty URL-encoded form to /oauth2/token as soon as it is
 * constructed, with Auth as the response type and Auth1 as the request name.
 */
package com.lanbenor.aireader.protocol;

import android.util.Log;

import com.framework.winsland.common.protocol.OnProtocolResponseListener;
import com.lanbenor.aireader.AireaderProtocol;
import com.lanbenor.aireader.protocol.bean.Auth;

public class AireaderAuth extends AireaderProtocol {
	private AireaderAuth() {
	}
	
	public AireaderAuth ( int MessageCode, OnProtocolResponseListener callback ) {
		super( "/oauth2/token" );
		setRspGsonClass( Auth.class );
		Log.d ( "Auth1", "" );
		AireaderProtPostUrlEncoded ( "Auth1", MessageCode, callback );
	}
}
