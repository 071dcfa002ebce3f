/*
 * Runs the cmread authentication chain on its own thread. It sends an auth request first,
 * refreshes the token with retries when auth reports certain codes, and runs a DRM registration
 * when no registration code is stored. One listener handles every reply: it reads the server code
 * into resultCode and issues the next request with itself as callback. The outcome, 0 for done or
 * 1 for failure, goes to the given Handler, or to ObSender when none was given.
 */
package com.lanbenor.aireader.service;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.framework.winsland.common.ObSender;
import com.framework.winsland.common.protocol.BaseProtocol;
import com.framework.winsland.common.protocol.OnProtocolResponseListener;
import com.lanbenor.aireader.AireaderPrefs;
import com.lanbenor.aireader.MessageCode;
import com.lanbenor.aireader.cmreadprotocol.CmreadAuth4;
import com.lanbenor.aireader.cmreadprotocol.CmreadDrmReg;
import com.lanbenor.aireader.cmreadprotocol.CmreadGetToken;
import com.lanbenor.aireader.cmreadprotocol.bean.NormalMsg;
import com.lanbenor.aireader.ui.bean.CommonMessage;

public class CmreadAuthThread extends Thread {
	private static final String TAG = CmreadAuthThread.class.getSimpleName();

	Handler msgHandler = null;

	/**
	 * Shared by the auth retry and the refresh retry and never reset, so one run sends at most
	 * three refresh requests after failures.
	 */
	int AuthRetry = 0;
	/**
	 * Last server code seen. A reply without a NormalMsg leaves the previous value, which starts
	 * at 0.
	 */
	long resultCode = 0L;

	public CmreadAuthThread(Handler handler) {
		msgHandler = handler;
	}

	/**
	 * The int parameter resultCode hides the long field of the same name. It carries the 0/1
	 * status, not the server code.
	 */
	private void sendResult(int resultCode, String resultMsg) {
		if (msgHandler != null) {
			Message m = msgHandler.obtainMessage();
			m.what = MessageCode.APP_ID_CMREADAUTH;
			m.arg1 = resultCode;
			m.obj = resultMsg;
			msgHandler.sendMessage(m);
		} else {
			ObSender.getInstance().SendObj(
					new CommonMessage(MessageCode.APP_ID_CMREADAUTH, resultCode, resultMsg));
		}
	}

	@Override
	public void run() {
		OnProtocolResponseListener protRsp = new OnProtocolResponseListener() {

			@Override
			public void onProtocolResponse(BaseProtocol obj, int result,
					int errCode) {
				if (result == BaseProtocol.PROTOCOL_OK) {
					Object rst = obj.getResultData();
					if (rst instanceof NormalMsg) {
						resultCode = ((NormalMsg) rst).getResultCode();
					}
					switch (obj.getMessageCode()) {
					case MessageCode.MSG_LOADING_CMREADAUTH4:
						if (resultCode == 0L) {
							String regCode = AireaderPrefs
									.getInstance()
									.getString(
											"cmread_regcode");

							// A missing or empty cmread_regcode means DRM registration must run
							// before auth counts as done.
							if (regCode == null || regCode.length() == 0) {
								new CmreadDrmReg(
										MessageCode.MSG_LOADING_CMREADDRMREG,
										this);
							} else {
								sendResult(0,
										"鉴权完成");
							}
						} else if (resultCode == 9001L
								|| resultCode == 9002L
								|| resultCode == 9003L
								|| resultCode == 9004L
								|| resultCode == 4001L) {
							// Trace: auth 9001 moves AuthRetry from 0 to 1 and refreshes, and
							// refresh code 0 repeats auth. After three such rounds AuthRetry is 3,
							// and the next 9001 reports failure.
							if (AuthRetry < 3) {
								AuthRetry++;
								new CmreadGetToken(
										MessageCode.MSG_LOADING_CMREADGETTOKEN,
										this);
							} else {
								sendResult(1,
										"鉴权失败");
								Log.e(TAG,
										"MSG_LOADING_CMREADAUTH4 fail AuthRetry="
												+ AuthRetry + " resultCode=" + resultCode);
							}
						} else {
							sendResult(1,
									"鉴权失败");
						}
						break;
					case MessageCode.MSG_LOADING_CMREADDRMREG:
						if (resultCode == 0L) {
							sendResult(0,
									"鉴权完成");
						} else {
							sendResult(1,
									"鉴权失败");
						}
						break;
					// With a fresh token, auth 10141 is retried. Only 9001 to 9003 retry the
					// refresh here; any other code, 4001 too, reports failure.
					case MessageCode.MSG_LOADING_CMREADGETTOKEN:
						// Without a NormalMsg, the refresh reply counts as failure, whatever value
						// resultCode still holds.
						if (rst instanceof NormalMsg) {
							if (resultCode == 0L) {
								new CmreadAuth4(
										MessageCode.MSG_LOADING_CMREADAUTH4,
										this);
							} else
								if (resultCode == 9001L
									|| resultCode == 9002L
									|| resultCode == 9003L) {
								if (AuthRetry < 3) {
									AuthRetry++;
									new CmreadGetToken(
											MessageCode.MSG_LOADING_CMREADGETTOKEN,
											this);
								} else {
									sendResult(1,
											"鉴权失败");
									Log.e(TAG,
											"MSG_LOADING_CMREADGETTOKEN fail AuthRetry="
													+ AuthRetry
													+ " resultCode="
													+ resultCode);
								}
							} else {
								sendResult(1,
										"鉴权失败");
							}
						} else {
							sendResult(1,
									"鉴权失败");
						}
						break;
					}
				} else {
					// A non-OK result ends the chain with failure, whichever request it answered.
					sendResult(1, "鉴权失败");
					Log.e(TAG, "MessageCode=" + obj.getMessageCode()
							+ " fail AuthRetry=" + AuthRetry + " resultCode=" + resultCode);
				}
			}
		};

		new CmreadAuth4(MessageCode.MSG_LOADING_CMREADAUTH4, protRsp);
	}
}
