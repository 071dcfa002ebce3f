/*
 * Asks for the current client version with a GET to /client/version, issued from the constructor,
 * and registers Version as the response type.
 */
package com.lanbenor.aireader.protocol;

import android.util.Log;

import com.framework.winsland.common.protocol.OnProtocolResponseListener;
import com.lanbenor.aireader.AireaderProtocol;
import com.lanbenor.aireader.protocol.bean.Version;

public class CheckNewVersion extends AireaderProtocol {
	private CheckNewVersion() {
	}

	public CheckNewVersion ( int MessageCode, OnProtocolResponseListener callback ) {
		super( "/client/version" );
		setRspGsonClass( Version.class );
		Log.d ( "CheckNewVersion", "" );
		AireaderProtGet ( "CheckNewVersion", MessageCode, callback );
	}
}
