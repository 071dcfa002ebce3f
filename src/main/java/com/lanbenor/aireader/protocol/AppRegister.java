/*
 * Registers the device at /users like AireaderRegister, posting identifiers from the shared
 * AireaderData instance as a URL-encoded form from the constructor. Unlike AireaderRegister, it
 * sends appStoreVersion fixed at 1.0.
 */
package com.lanbenor.aireader.protocol;

import android.util.Log;

import com.framework.winsland.common.protocol.OnProtocolResponseListener;
import com.lanbenor.aireader.AireaderData;
import com.lanbenor.aireader.AireaderProtocol;
import com.lanbenor.aireader.protocol.bean.Register;

public class AppRegister extends AireaderProtocol {
	private AppRegister() {
	}

	public AppRegister ( int MessageCode, OnProtocolResponseListener callback ) {
		super( "/users" );
		AireaderData protData = AireaderData.getInstance();
		addUrlEncodedContent( "imsi", protData.get_imsi() );
		addUrlEncodedContent( "guid", protData.get_guid() );
		addUrlEncodedContent( "appStoreVersion", "1.0" ); //set fixed version
		addUrlEncodedContent( "model", protData.get_model() );
		addUrlEncodedContent( "osVer", protData.get_osVer() );
		addUrlEncodedContent( "imei", protData.get_imei() );
		addUrlEncodedContent( "manufactor", protData.get_manufactor() );
		setRspGsonClass( Register.class );
		Log.d ( "AireaderRegister", "imsi:" + protData.get_imsi() );
		Log.d ( "AireaderRegister", "guid:" + protData.get_guid() );
		// This logs the singleton's appStoreVersion, which can differ from the fixed 1.0 actually
		// sent; all these entries use the AireaderRegister tag, while the request is named
		// AppRegister.
		Log.d ( "AireaderRegister", "appStoreVersion:" + protData.get_appStoreVersion() );
		Log.d ( "AireaderRegister", "model:" + protData.get_model() );
		Log.d ( "AireaderRegister", "osVer:" + protData.get_osVer() );
		Log.d ( "AireaderRegister", "imei:" + protData.get_imei() );
		Log.d ( "AireaderRegister", "manufactor:" + protData.get_manufactor() );
		
		AireaderProtPostUrlEncoded ( "AppRegister", MessageCode, callback );
	}
}
