/*
 * Keeps protocols grouped under a caller-chosen key so they can be cancelled together.
 * BaseProtocol.AddRecycle adds the entries. remove(key) cancels and drops every entry with that
 * key, while remove(prot) drops only the first entry for that protocol and does not cancel it.
 */
package com.framework.winsland.common.protocol;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 增加Protocol对象一旦分配，一定会有其跟随的Activity进行销毁时，判断自己Protocol工作是否完成的函数
 */
public class ProtRecycle {
    private static final String TAG = ProtRecycle.class.getSimpleName();
    private static ProtRecycle ourInstance = null;
    /**
     * Created on first add as a synchronized list and shared through the static field.
     */
    private static List<ProtKeyVal> recycleList = null;     //existed Protocol Only

    public static ProtRecycle getInstance() {
        if (null == ourInstance) {
            ourInstance = new ProtRecycle();
        }
        return ourInstance;
    }

    public void add(String key, BaseProtocol prot) {
        if (recycleList == null) {
            recycleList = Collections.synchronizedList(new ArrayList<ProtKeyVal>());
        }
        recycleList.add(new ProtKeyVal(key, prot));
    }

    /**
     * iter counts the starting size and index moves on only when an entry is kept, so each entry
     * is visited once despite removals. For [A, B, A] with key A: the first A goes, leaving [B,
     * A]; B is kept and index becomes 1; the second A goes, leaving [B]. A null entry ends the
     * scan.
     */
    public void remove(String key) {
        if ((recycleList == null) || (recycleList.size() == 0)) {
            return;
        }
        Log.d(TAG, "ProtRecycle.remove:" + key + " begin recycleMap.size=" + recycleList.size());
        int index = 0;
        int iter = recycleList.size();
        while (iter > 0) {
            ProtKeyVal protKeyVal = recycleList.get(index);
            iter--;
            if (protKeyVal == null) {
                break;
            }
            if (protKeyVal.key.equals(key)) {
                protKeyVal.prot.cancelRequest();
                recycleList.remove(index);
            }else {
                index++;
            }
        }
        Log.d(TAG, "ProtRecycle.remove:" + key + " finished recycleMap.size=" + recycleList.size());
    }

    /**
     * Compares with equals and stops after the first match; a null entry ends the scan.
     */
    public void remove(BaseProtocol prot) {
        if ((recycleList == null) || (recycleList.size() == 0)) {
            return;
        }
        int index = 0;
        int iter = recycleList.size();
        while (iter > 0) {
            ProtKeyVal protKeyVal = recycleList.get(index);
            iter--;
            if (protKeyVal == null) {
                break;
            }
            if (protKeyVal.prot.equals(prot)) {
                recycleList.remove(index);
                break;
            }else {
                index++;
            }
        }
    }
}
