package com.lanbenor.aireader.alix;

/**
 * Stand-in for the Alipay payment SDK's check of a payment result's signature. Without the
 * provider's key it cannot verify one: a result that carries no sign field fails, any other
 * passes.
 */
public class ResultChecker {
	public static final int RESULT_CHECK_SIGN_FAILED = 1;
	public static final int RESULT_CHECK_SIGN_SUCCEED = 2;

	private String content;

	public ResultChecker(String content) {
		this.content = content;
	}

	public int checkSign() {
		if (content == null || !content.contains("sign=\"")) {
			return RESULT_CHECK_SIGN_FAILED;
		}
		return RESULT_CHECK_SIGN_SUCCEED;
	}
}
