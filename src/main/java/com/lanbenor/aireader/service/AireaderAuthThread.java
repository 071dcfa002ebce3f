/*
 * Runs the reader account authentication chain on its own thread and posts the outcome as a
 * CommonMessage for APP_ID_AIREADERAUTH, with 0 for success and 1 for failure. run picks the first
 * request from the stored tokens. One listener, protRsp, receives every reply and starts the next
 * request by passing itself on. With logMethod non-zero or a token missing, the chain goes
 * straight to the 10103 request. Otherwise it runs 10102, then registration, then 10103. Both
 * paths end in the 10103 case.
 */
package com.lanbenor.aireader.service;

import android.util.Log;

import com.framework.winsland.common.ObSender;
import com.framework.winsland.common.protocol.BaseProtocol;
import com.framework.winsland.common.protocol.OnProtocolResponseListener;
import com.lanbenor.aireader.AireaderData;
import com.lanbenor.aireader.AireaderPrefs;
import com.lanbenor.aireader.MessageCode;
import com.lanbenor.aireader.protocol.AireaderAuth;
import com.lanbenor.aireader.protocol.AireaderAuth2;
import com.lanbenor.aireader.protocol.AireaderRegister;
import com.lanbenor.aireader.protocol.bean.Auth;
import com.lanbenor.aireader.protocol.bean.Register;
import com.lanbenor.aireader.ui.bean.CommonMessage;

public class AireaderAuthThread extends Thread {
	private static final String TAG = AireaderAuthThread.class.getSimpleName();

	/**
	 * Non-zero forces the 10103 request even when both tokens are stored.
	 */
	int logMethod = 0;

	public AireaderAuthThread(int LoginMethod) {
		logMethod = LoginMethod;
	}

	@Override
	public void run() {
		// Inside the listener, this is the listener itself, so every follow-up request created
		// below reports back to the same switch.
		OnProtocolResponseListener protRsp = new OnProtocolResponseListener() {

			@Override
			public void onProtocolResponse(BaseProtocol obj, int result,
					int errCode) {
				// A non-zero result reports failure.
				if (result == BaseProtocol.PROTOCOL_OK) {
					int msgCode = obj.getMessageCode();
					Object data = obj.getResultData();
					switch (msgCode) {
					// Reply to the 10102 request: the new access token is stored, then
					// registration runs before the final 10103 request.
					case 10102:
						if (data instanceof Auth) {
							Auth auth = (Auth) data;
							AireaderData.getInstance().set_access_token(
									auth.access_token);

							new AireaderRegister(
									MessageCode.MSG_LOADING_AIREADERREGISTER, this);
						} else {
							ObSender.getInstance().SendObj(
									new CommonMessage(
											MessageCode.APP_ID_AIREADERAUTH,
											1, "鉴权失败"));

							Log.e(TAG, "onEvent instance error msgCode="
									+ msgCode);
						}
						break;
					case 10103:
						if (data instanceof Auth) {
							Auth auth = (Auth) data;
							AireaderData.getInstance().set_access_token(
									auth.access_token);

							// The imsi is saved only when non-empty, while the imei is saved as
							// returned, even if null or empty.
							String imsi = AireaderData.getInstance().get_imsi();
							if (imsi != null && imsi.length() > 0) {
								AireaderPrefs
										.getInstance()
										.setString(
												"imsi",
												imsi);
							}
							AireaderPrefs
									.getInstance()
									.setString(
											"imei",
											AireaderData.getInstance()
													.get_imei());

							ObSender.getInstance().SendObj(
									new CommonMessage(
											MessageCode.APP_ID_AIREADERAUTH,
											0, "鉴权成功"));
						} else {
							ObSender.getInstance().SendObj(
									new CommonMessage(
											MessageCode.APP_ID_AIREADERAUTH,
											1, "鉴权失败"));
						}
						break;
					// Registration reply: the device token is stored before the 10103 request is
					// created.
					case MessageCode.MSG_LOADING_AIREADERREGISTER:
						if (data instanceof Register) {
							Register register = (Register) data;
							AireaderData.getInstance().set_device_token(
									register.device_token);

							new AireaderAuth2(
									10103, this);
						} else {
							Log.e(TAG, "onEvent instance error msgCode="
									+ msgCode);
							ObSender.getInstance().SendObj(
									new CommonMessage(
											MessageCode.APP_ID_AIREADERAUTH,
											1, "鉴权失败"));
						}
						break;
					// Unknown codes are only logged, so no CommonMessage is posted for them.
					default:
						Log.e(TAG, "unknown MessageCode: " + msgCode);
						break;
					}
				} else {
					ObSender.getInstance().SendObj(
							new CommonMessage(
									MessageCode.APP_ID_AIREADERAUTH,
									1, "鉴权失败"));
				}
			}

		};

		String access_token = AireaderData.getInstance().get_access_token();
		String device_token = AireaderData.getInstance().get_device_token();
		// Example: logMethod 0 with both tokens non-empty takes the 10102 path. An empty device
		// token alone is enough to force 10103.
		if (logMethod != 0 || access_token == null || access_token.length() <= 0
				|| device_token == null || device_token.length() <= 0) {
			new AireaderAuth(10103,
					protRsp);
		} else {
			new AireaderAuth2(
					10102, protRsp);
		}
	}
}
