/*
 * Specializes BaseProtocol for JSON replies: the body is handed as a JsonReader to an
 * OnResolveResponseListener, and the object it returns becomes the result data. SendParamToServer
 * points the request at the configured SERVER_URI and adds a random transactionId parameter plus
 * the caller's parameters. It sends the request as a GET unless a parameter switches it to POST.
 */
package com.framework.winsland.common.protocol;

import com.framework.winsland.common.ConfigReader;
import com.framework.winsland.common.SysMessageCode;
import com.framework.winsland.common.bean.ResponseEntity;
import com.framework.winsland.common.bean.LanbenorError;
import com.framework.winsland.common.log.Logger;
import com.framework.winsland.common.util.CipherUtil;
import com.framework.winsland.common.util.JavaUtil;
import com.google.gson.stream.JsonReader;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class CResolveProtocol extends BaseProtocol {
    private static final String TAG = CResolveProtocol.class.getSimpleName();
    public static final String APP_KEY_VALUE = "YOUR_APP_KEY";     /* 应用Key */
    public static final String APP_SECRET_VALUE = "YOUR_APP_SECRET";   /* 应用密钥 */
    public static final String NUMBER_ORG_ID = "2";     /* 机构ID */
    public static final String APP_VERSION = "1.0";     /* APK版本 */

    private OnResolveResponseListener onresolveresponse = null;

    @Override
    protected boolean parseResponse(ResponseEntity rsp) {
        boolean parsed = false;

        if (rsp.getContentbuf() != null) {
            InputStream contentStream = new ByteArrayInputStream(rsp.getContentbuf());
            if (contentStream != null) {
                JsonReader rsprd = new JsonReader(new InputStreamReader(contentStream));
                try {
                    Object resObject = onresolveresponse.parseresponse(rsprd);
                    if (resObject == null) {
                        // The error carries ERRCODE_BUSINESS and 404, so callers can read it with
                        // getError after the failure callback.
                        setError(new LanbenorError(ProtocolErrCode.ERRCODE_BUSINESS, 404, "errordescription"));
                    } else {
                        setResultData(resObject);
                        parsed = true;
                    }
                } catch (Exception e) {
                    Logger.e(TAG, JavaUtil.getDetailFromThrowable(e));
                }
            }
        }
        return parsed;
    }

    /**
     * Also sets the server uri, so it must run before the request starts; the returned id is not
     * used by the callers here.
     */
    private String addCommonParam() {
        setServerUri(ConfigReader.getInstance().getProperty("SERVER_URI"));
        String transactionId = UUID.randomUUID().toString();
        addParam("transactionId", transactionId);
        return transactionId;
    }

    public CResolveProtocol SetUriPath(String uripath) {
        setUripath(uripath);
        return this;
    }

    /**
     * Parameters are added after transactionId, in the map's iteration order, and the request is
     * sent with no body and no content type.
     */
    public void SendParamToServer(Map<String, String> Params, int MessageCode, OnProtocolResponseListener callback) {
        addCommonParam();
        Set<String> keys = Params.keySet();
        Iterator<String> iterator = keys.iterator();
        while (iterator.hasNext()) {
            String param = iterator.next();
            addParam(param, Params.get(param));
        }
        SendReqToServer(null, null, MessageCode, callback);
    }

    /**
     * Uses SysMessageCode.MSG_REQUEST as the message code.
     */
    public void SendParamToServer(Map<String, String> Params, OnProtocolResponseListener callback) {
        SendParamToServer(Params, SysMessageCode.MSG_REQUEST, callback);
    }

    /**
     * Must be set before a reply arrives, since parseResponse calls it for every body.
     */
    public void setOnResolveResponseListener(OnResolveResponseListener onresolveresponse) {
        this.onresolveresponse = onresolveresponse;
    }

    private String signParam() {
        Object[] keys = paramMap.keySet().toArray();
        Arrays.sort(keys);
        StringBuilder sb = new StringBuilder();
        sb.append(APP_SECRET_VALUE);
        for (Object key1 : keys) {
            String key = (String) key1;
            String value = paramMap.get(key).toString();
            sb.append(key);
            sb.append(value);
        }
        sb.append(APP_SECRET_VALUE);
        return CipherUtil.toHex(CipherUtil.MD5Encrypt(sb.toString())).toUpperCase();
    }
}
