/*
 * Runs the app store authentication chain on its own thread and stores the app access and device
 * tokens in AireaderData. run chooses between a full AppAuth request and a quick AppAuth2 from the
 * stored app tokens, and one listener handles each reply and issues the next request. The full
 * path goes AppAuth, AppRegister, AppAuth2. Only the AppAuth2 reply posts a CommonMessage for
 * APP_ID_AISTOREAUTH, with result 0.
 */
package com.lanbenor.aireader.service;

import android.util.Log;

import com.framework.winsland.common.ObSender;
import com.framework.winsland.common.protocol.BaseProtocol;
import com.framework.winsland.common.protocol.OnProtocolResponseListener;
import com.lanbenor.aireader.AireaderData;
import com.lanbenor.aireader.MessageCode;
import com.lanbenor.aireader.protocol.AppAuth;
import com.lanbenor.aireader.protocol.AppAuth2;
import com.lanbenor.aireader.protocol.AppRegister;
import com.lanbenor.aireader.protocol.bean.Auth;
import com.lanbenor.aireader.protocol.bean.Register;
import com.lanbenor.aireader.ui.bean.CommonMessage;

public class AistoreAuthThread extends Thread {
	private static final String TAG = AistoreAuthThread.class.getSimpleName();

	int logMethod = 0;

	public AistoreAuthThread(int LoginMethod) {
		logMethod = LoginMethod;
	}

	@Override
	public void run() {
		OnProtocolResponseListener protRsp = new OnProtocolResponseListener() {

			@Override
			public void onProtocolResponse(BaseProtocol obj, int result,
					int errCode) {
				// A non-OK result is dropped here, and no CommonMessage is posted for it.
				if (result == BaseProtocol.PROTOCOL_OK) {
					int msgCode = obj.getMessageCode();
					Object data = obj.getResultData();
					switch (msgCode) {
					// Full auth reply: the app access token is stored, then registration starts
					// with this listener, so its reply returns to this switch.
					case MessageCode.MSG_LOADING_AISTOREAUTH:
						if (data instanceof Auth) {
							Auth auth = (Auth) data;
							AireaderData.getInstance().set_app_access_token(
									auth.access_token);

							new AppRegister(
									MessageCode.MSG_LOADING_AISTOREREGISTER, this);

						} else {
							// In every case, a reply of the wrong type is only logged, and the
							// chain stops without posting a result.
							Log.e(TAG, "onEvent instance error msgCode="
									+ msgCode);
						}
						break;
					// Last step on both paths. The token is stored before success is posted, so
					// receivers of the message find it already set.
					case MessageCode.MSG_LOADING_AISTOREAUTH2:
						if (data instanceof Auth) {
							Auth auth = (Auth) data;

							AireaderData.getInstance().set_app_access_token(
									auth.access_token);
							ObSender.getInstance().SendObj(
									new CommonMessage(
											MessageCode.APP_ID_AISTOREAUTH,
											0, "鉴权完成"));

						} else {
							Log.e(TAG, "onEvent instance error msgCode="
									+ msgCode);
						}
						break;
					// The device token is stored before AppAuth2 is created.
					case MessageCode.MSG_LOADING_AISTOREREGISTER:
						if (data instanceof Register) {
							Register reg = (Register) data;

							AireaderData.getInstance().set_app_device_token(
									reg.getDevice_token());

							new AppAuth2(
									MessageCode.MSG_LOADING_AISTOREAUTH2, this);
						} else {
							Log.e(TAG, "onEvent instance error msgCode="
									+ msgCode);
						}
						break;
					default:
						Log.e(TAG, "unknown MessageCode: " + msgCode);
						break;
					}
				}
			}
		};

		String access_token = AireaderData.getInstance()
				.get_app_access_token();
		String device_token = AireaderData.getInstance()
				.get_app_device_token();
		// only log whether the tokens are present, never their values
		Log.d(TAG, "app_access_token set=" + (access_token != null && access_token.length() > 0)
				+ " app_device_token set=" + (device_token != null && device_token.length() > 0));

		if (logMethod != 0 || access_token == null || access_token.length() <= 0
				|| device_token == null || device_token.length() <= 0) {
			new AppAuth(MessageCode.MSG_LOADING_AISTOREAUTH,
					protRsp);
		} else {
			new AppAuth2(
					MessageCode.MSG_LOADING_AISTOREAUTH2, protRsp);
		}
	}
}
