/*
 * Holds one protocol failure as three values fixed at construction, and only errorCode has a
 * getter. For example, new LanbenorError(10, 0, null).toString() gives "LanbenorError[10,0,null]".
 */
package com.framework.winsland.common.bean;

/**
 * 说明：协议错误。errorType取ProtocolErrCode（10网络，20格式，30业务，-1其他），
 *      errorCode为业务错误号（非业务错误为0），errorDescription为错误描述。
 */
public class LanbenorError {

	private int errorType;
	private int errorCode;
	private String errorDescription;

	public LanbenorError(int errorType, int errorCode, String errorDescription) {
		this.errorType = errorType;
		this.errorCode = errorCode;
		this.errorDescription = errorDescription;
	}

	public int getErrorCode() {
		return errorCode;
	}

	@Override
	public String toString() {
		return "LanbenorError[" + errorType + "," + errorCode + "," + errorDescription + "]";
	}
}
