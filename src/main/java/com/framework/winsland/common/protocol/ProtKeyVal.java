/*
 * Pairs a protocol with the key ProtRecycle uses to cancel it later.
 */
package com.framework.winsland.common.protocol;

/**
 * 增加Protocol对象一旦分配，一定会有其跟随的Activity进行销毁时，判断自己Protocol工作是否完成的函数
 */
class ProtKeyVal {
    String key;
    BaseProtocol prot;

    public ProtKeyVal(String key, BaseProtocol prot) {
        this.key = key;
        this.prot = prot;
    }
}
