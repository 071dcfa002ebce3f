/*
 * Sets the /portalapi path and sends the getToken action through CmreadProtGet with the given
 * message code and callback; no parameters, headers or parser are added here.
 */
package com.lanbenor.aireader.cmreadprotocol;

import com.framework.winsland.common.protocol.OnProtocolResponseListener;
import com.lanbenor.aireader.CmreadProtocol;

/**
 * 刷新token: GET /portalapi with Action "getToken" and no parameters; the user is known from the
 * common headers (user-id, ClientHash, Cookie). The result is the reply's result-code (NormalMsg);
 * a token element in the reply (encrypted as for authenticate4) replaces the stored token.
 */
public class CmreadGetToken extends CmreadProtocol {

	public CmreadGetToken(int MessageCode, OnProtocolResponseListener callback) {
		super("/portalapi");
		CmreadProtGet("getToken", MessageCode, callback);
	}
}
