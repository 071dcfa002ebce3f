/*
 * Turns a JSON reply into a result object; null signals failure.
 */
package com.framework.winsland.common.protocol;

import com.google.gson.stream.JsonReader;

public interface OnResolveResponseListener {
    public Object parseresponse(JsonReader rsprd);
}
