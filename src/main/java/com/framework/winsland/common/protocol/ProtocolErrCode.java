/*
 * Codes for BaseProtocol callbacks and LanbenorError, telling apart success, network, reply-format
 * and business failures.
 */
package com.framework.winsland.common.protocol;

public class ProtocolErrCode {
    public static final int ERRCODE_NONE = 0;          /* 成功 */
    public static final int ERRCODE_NET = 10;        /* 网络错误，不能连接服务器 */
    public static final int ERRCODE_RSPFMT = 20;     /* 返回格式有问题 */
    public static final int ERRCODE_BUSINESS = 30;   /* 业务逻辑错误 */
}
