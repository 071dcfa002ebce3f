/*
 * Base Android Service that funnels protocol responses and Observable updates into one dispatch
 * method. That method sends timer and update codes to the onTimer and onUpdate hooks. Every other
 * code goes to the abstract onEvent as a success flag, result data and an error. Failed or
 * data-less results get a default error attached before onEvent sees them.
 */
package com.framework.winsland.common;

import android.app.Service;

import com.framework.winsland.common.bean.LanbenorError;
import com.framework.winsland.common.debug.Debugger;
import com.framework.winsland.common.log.Logger;
import com.framework.winsland.common.protocol.BaseProtocol;
import com.framework.winsland.common.protocol.OnProtocolResponseListener;
import com.framework.winsland.common.protocol.ProtocolErrCode;
import com.framework.winsland.common.util.JavaUtil;

import java.util.Observable;
import java.util.Observer;

/**
 * @type Service基类
 */
public abstract class BaseService extends Service implements Observer,
		OnProtocolResponseListener {
	private static final String TAG = BaseService.class.getSimpleName();
	/* 网络断开提示语 */
	private static final String NETWORK_ERR_INFO = "网络连接失败！";
	/* 服务器解析数据错误 */
	private static final String PARSE_ERR_INFO = "服务器返回数据格式错误，解析失败！";
	/* 等待提示语 */
	private static final String SHOW_WAITING_INFO = "正在获取数据...";

	@Override
	public void onProtocolResponse(BaseProtocol obj, int result, int errCode) {
		Debugger.Assert(obj != null, "error: BaseProtocol can not be null");
		// Only a failed result with no error attached yet gets a default; an error the protocol
		// set itself is kept.
		if (result == BaseProtocol.PROTOCOL_ERR && obj.getError() == null) {
			switch (errCode) {
			case ProtocolErrCode.ERRCODE_NET:
				obj.setError(new LanbenorError(ProtocolErrCode.ERRCODE_NET, 0,
						NETWORK_ERR_INFO));
				break;
			case ProtocolErrCode.ERRCODE_RSPFMT:
				obj.setError(new LanbenorError(ProtocolErrCode.ERRCODE_RSPFMT, 0,
						PARSE_ERR_INFO));
				break;
			// -1 and any code not listed above map to a generic unknown error.
			case -1:
			default:
				obj.setError(new LanbenorError(-1, 0, "未知错误"));
				break;
			}
		}
		/** 发送消息到消息队列 进行处理 */
		sendMessage(obj.getMessageCode(), result, errCode, obj);
	}

	/**
	 * Runs on the caller's thread. The protocol's message code picks the branch, so a code equal
	 * to MSG_TIMER or MSG_UPDATE would go to onTimer or onUpdate instead of onEvent.
	 */
	public void sendMessage(int msgType, int arg1, int arg2, Object obj) {
		boolean bSuccess;
		switch (msgType) {
		case SysMessageCode.MSG_TIMER:
			onTimer(arg1);
			break;
		case SysMessageCode.MSG_UPDATE:
			onUpdate(ObSender.getInstance(), obj);
			break;
		default:
			/* 0 成功，其他为失败 */
			bSuccess = false;
			// arg1 carries the protocol result; only PROTOCOL_OK counts as success.
			if (arg1 == BaseProtocol.PROTOCOL_OK) {
				bSuccess = true;
			}
			try {
				LanbenorError err = ((BaseProtocol) obj).getError();
				Object data = ((BaseProtocol) obj).getResultData();
				if (!bSuccess && err == null) {
					((BaseProtocol) obj).setError(new LanbenorError(-1, 0,
							"数据异常,请重新尝试!"));
				}
				// Null result data turns even an OK response into a failure and overwrites any
				// error already set.
				if (data == null) {
					bSuccess = false;
					((BaseProtocol) obj).setError(new LanbenorError(-1, 0,
							"服务器异常,请稍后重试!"));
				}
				onEvent(msgType, bSuccess, data, ((BaseProtocol) obj).getError());
			} catch (Throwable e) {
				Logger.e(TAG, JavaUtil.getDetailFromThrowable(e));
			}
			break;
		}
	}

	/**
	 * @type 发给UI事件的消息处理
	 */
	public abstract void onEvent(int msgType, boolean success, Object data,
			LanbenorError error);

	/**
	 * @type 处理timer发来的消息
	 */
	public void onTimer(int event) {

	}

	/** 处理Obserable的update信息 */
	@Override
	public void update(Observable observable, Object data) {
		// The update payload travels as obj, and onUpdate receives the ObSender singleton rather
		// than the Observable that fired.
		sendMessage(SysMessageCode.MSG_UPDATE, 0, 0, data);
	}

	public abstract void onUpdate(Observable observable, Object data);
}
