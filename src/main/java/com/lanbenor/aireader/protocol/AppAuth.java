/*
 * Posts an empty URL-encoded form to /oauth2/token from the constructor, with Auth as the response
 * type; apart from the AppAuth1 log and request name it matches AireaderAuth.
 */
package com.lanbenor.aireader.protocol;

import android.util.Log;

import com.framework.winsland.common.protocol.OnProtocolResponseListener;
import com.lanbenor.aireader.AireaderProtocol;
import com.lanbenor.aireader.protocol.bean.Auth;

public class AppAuth extends AireaderProtocol {
	private AppAuth() {
	}
	
	public AppAuth ( int MessageCode, OnProtocolResponseListener callback ) {
		super( "/oauth2/token" );
		setRspGsonClass( Auth.class );
		Log.d ( "AppAuth1", "" );
		AireaderProtPostUrlEncoded ( "AppAuth1", MessageCode, callback );
	}
}
