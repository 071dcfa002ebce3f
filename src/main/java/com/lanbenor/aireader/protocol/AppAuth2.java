/*
 * Posts an empty URL-encoded form to /oauth2/token from the constructor, with Auth as the response
 * type, under the log and request name AppAuth2.
 */
package com.lanbenor.aireader.protocol;

import android.util.Log;

import com.framework.winsland.common.protocol.OnProtocolResponseListener;
import com.lanbenor.aireader.AireaderProtocol;
import com.lanbenor.aireader.protocol.bean.Auth;

public class AppAuth2 extends AireaderProtocol {
	private AppAuth2() {
	}
	
	public AppAuth2( int MessageCode, OnProtocolResponseListener callback ) {
		super( "/oauth2/token" );
		setRspGsonClass( Auth.class );
		Log.d ( "AppAuth2", "" );
		AireaderProtPostUrlEncoded ( "AppAuth2", MessageCode, callback );
	}
}
