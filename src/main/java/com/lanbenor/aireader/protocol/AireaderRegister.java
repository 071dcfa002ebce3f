/*
 * Registers the device by posting its identifiers from the shared AireaderData instance to /users
 * as a URL-encoded form, with Register as the response type; the constructor sends the request.
 */
package com.lanbenor.aireader.protocol;

import android.util.Log;

import com.framework.winsland.common.protocol.OnProtocolResponseListener;
import com.lanbenor.aireader.AireaderData;
import com.lanbenor.aireader.AireaderProtocol;
import com.lanbenor.aireader.protocol.bean.Register;

public class AireaderRegister extends AireaderProtocol {
	private AireaderRegister() {
	}

	public AireaderRegister ( int MessageCode, OnProtocolResponseListener callback ) {
		super( "/users" );
		// All seven values, including appStoreVersion, are read from the singleton at construction
		// time, so they must already be set there when this object is created.
		AireaderData protData = AireaderData.getInstance();
		addUrlEncodedContent( "imsi", protData.get_imsi() );
		addUrlEncodedContent( "guid", protData.get_guid() );
		addUrlEncodedContent( "appStoreVersion", protData.get_appStoreVersion() );
		addUrlEncodedContent( "model", protData.get_model() );
		addUrlEncodedContent( "osVer", protData.get_osVer() );
		addUrlEncodedContent( "imei", protData.get_imei() );
		addUrlEncodedContent( "manufactor", protData.get_manufactor() );
		setRspGsonClass( Register.class );
		Log.d ( "AireaderRegister", "imsi:" + protData.get_imsi() );
		Log.d ( "AireaderRegister", "guid:" + protData.get_guid() );
		Log.d ( "AireaderRegister", "appStoreVersion:" + protData.get_appStoreVersion() );
		Log.d ( "AireaderRegister", "model:" + protData.get_model() );
		Log.d ( "AireaderRegister", "osVer:" + protData.get_osVer() );
		Log.d ( "AireaderRegister", "imei:" + protData.get_imei() );
		Log.d ( "AireaderRegister", "manufactor:" + protData.get_manufactor() );
		
		// Sending comes last, after the form fields and the response type are in place.
		AireaderProtPostUrlEncoded ( "AireaderRegister", MessageCode, callback );
	}
}
