package com.framework.winsland.common.protocol;

/**
 * 错误返回定义如下：
 * <p/>
 * 1.errorDescription:错误描述
 * 2.solution:解决方案
 * 3.errorCode:错误码
 */
public class ErrorResponse {
    /**
     * Fields are 0 or null until something assigns them.
     */
    public int errorCode;
    public String errorDescription;
    public String solution;
}
