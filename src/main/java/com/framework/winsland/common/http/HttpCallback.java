/*
 * Callback receiving a request's result code, argument and response entity.
 */
package com.framework.winsland.common.http;

import com.framework.winsland.common.bean.ResponseEntity;

public interface HttpCallback {
	public void onHttpResult(int id, Object obj, int resultCode, int resultArg,ResponseEntity responseEntity);
}
