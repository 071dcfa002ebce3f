/*
 * Registers with the DRM service: the request targets /drmc/authenticate on DRM_URL, carries a
 * ReqDigest header built from CmreadData, and goes out as the drmreg GET inside the constructor,
 * with no response parser installed.
 */
package com.lanbenor.aireader.cmreadprotocol;

import com.framework.winsland.common.protocol.OnProtocolResponseListener;
import com.lanbenor.aireader.CmreadData;
import com.lanbenor.aireader.CmreadProtocol;

/**
 * 注册DRM
 */
public class CmreadDrmReg extends CmreadProtocol {
	CmreadData protData = CmreadData.getInstance();

	private CmreadDrmReg() {	}

	public CmreadDrmReg( int MessageCode, OnProtocolResponseListener callback ) {
		super("/drmc/authenticate");
		super.setServerUri(DRM_URL);
		addHeader("ReqDigest", protData.gen_ReqDigest());
		CmreadProtGet("drmreg", MessageCode, callback );
	}

}
