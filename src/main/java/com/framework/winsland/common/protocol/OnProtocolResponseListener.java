/*
 * Receives each request's outcome: PROTOCOL_OK or PROTOCOL_ERR, plus a ProtocolErrCode.
 */
package com.framework.winsland.common.protocol;

//本客户端中每个协议都应该有一个业务回调函数，以保证异步请求能获得需要的数据
public interface OnProtocolResponseListener {
    void onProtocolResponse(BaseProtocol fromProt, int result, int err_code);
}
