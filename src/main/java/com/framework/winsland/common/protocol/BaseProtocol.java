/*
 * Runs one HTTP request for each configured protocol object and turns the reply into a callback.
 * Callers set the server uri, path, query parameters, headers and method, then call startRequest.
 * It builds the URL and answers from a file cache when one is set and still fresh; otherwise it
 * hands the request to the shared HttpReqManager and records the returned id in httpList. The
 * manager reports back through onHttpResult, where only ids still in httpList are handled. The
 * subclass's parseResponse decides success, good bodies are written to the cache, and the listener
 * gets PROTOCOL_OK or PROTOCOL_ERR with a ProtocolErrCode.
 */
package com.framework.winsland.common.protocol;

import android.util.Log;

import com.framework.winsland.common.bean.ResponseEntity;
import com.framework.winsland.common.bean.LanbenorError;
import com.framework.winsland.common.http.HttpCallback;
import com.framework.winsland.common.http.HttpElement;
import com.framework.winsland.common.http.HttpReqManager;
import com.framework.winsland.common.log.Logger;
import com.framework.winsland.common.util.JavaUtil;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * 协议解析的基类
 */
public abstract class BaseProtocol implements HttpCallback {
    private static final String TAG = BaseProtocol.class.getSimpleName();
    public static final int DEFAULTREQ_TIMEOUT = 15000;
    public static final int PROTOCOL_OK = 0;
    public static final int PROTOCOL_ERR = 1;
    /**
     * -1 means no request is running; set from startTask's return and reset by cancelRequest.
     */
    private int httpId = -1;                    //http线程编号，用于与服务器交互
    /**
     * true sends GET; setMethodPost or the update-user method parameter switch it to POST.
     */
    private boolean getOrPost = true;           //默认为get
    private int cacheIndex = -1;                //缓存的模块编号
    private long expire;                        //超时期限
    private LanbenorError error;
    private int messageCode;                    //消息号，由各个业务模块在同一个activity中处理
    private Object resultData;

    private String uri = null;                  //服务器地址
    private String proxyIp = null;              //代理ip地址
    private int proxyPort = 80;                 //代理端口号
    private String uripath = null;              //路径
    private int timeOut = DEFAULTREQ_TIMEOUT;   //连接超时时间

    /**
     * Insertion-ordered, so query parameters appear in the URL in the order they were added.
     */
    protected LinkedHashMap<String, String> paramMap = null;   //存放求键值对参数
    protected Map<String, String> headerMap = null;            //头参数
    protected byte[] postData;                                  //http post的数据
    protected String postContentType = null;

    private OnProtocolResponseListener callback = null;

    /**
     * Requests in flight, keyed by the manager's id; a reply whose id is absent here is ignored.
     */
    private HashMap<Integer, HttpElement> httpList = new HashMap<Integer, HttpElement>();
    private String CacheDir = null;             //缓存目录
    private ProtocolCache protCache = null;
    /**
     * URL of the last startRequest, which is also the cache key when a reply is saved.
     */
    private String url = null;

    private boolean isAddRecycle = false;

    /**
     * Returns a fresh random transaction id that is used only in log lines. With no server uri
     * nothing is sent and no callback fires.
     */
    public String startRequest() {
        String transId = UUID.randomUUID().toString();
        url = uri;
        if (uri != null) {
            // generateUri must run before the parameter map is dropped below, since the query
            // string is built from it.
            url = generateUri();
            if (paramMap != null && paramMap.size() > 0) {
                // Dropped after use so a later addParam starts a new query instead of adding to
                // this one.
                paramMap.clear();
                paramMap = null;//start后不再接受数据
            }

            if (CacheDir != null) {         //开启了缓存
                if (protCache == null) {
                    protCache = new ProtocolCache(CacheDir);
                }
                // A hit is parsed and reported as success at once, with no network call and
                // without checking what parseResponse returned.
                byte[] content = protCache.getFromCache(url);
                if (content != null) {      //缓存命中
                    Logger.d(TAG, "transId:" + transId + ">< getOrPost=" + getOrPost + ", url=" + url + " , return from protCache");
                    ResponseEntity rspEntity = new ResponseEntity(getOrPost, 0, null, content);
                    parseResponse(rspEntity);
                    if (callback != null) {
                        callback.onProtocolResponse(this, PROTOCOL_OK, ProtocolErrCode.ERRCODE_NONE);
                    }
                    return transId;
                }
            }
            HttpElement element = new HttpElement();
            element.setTransactionId(transId);
            if (getOrPost) {
                // GET requests carry no content type, even if SendReqToServer passed one.
                postContentType = null;                             //get方式
            }
            element.setGetOrPost(getOrPost);

            // The manager hands results on under its own lock, so holding it here tracks the id
            // before its result can arrive.
            synchronized (HttpReqManager.getInstance()) {
            httpId = HttpReqManager.getInstance().startTask(url, proxyIp, proxyPort, headerMap, postData, postContentType, cacheIndex, this, timeOut);
            Logger.d(TAG, "transId:" + transId + ">> httpId=" + httpId + " getOrPost=" + getOrPost + ", url=" + url + " ,cacheIndex=" + cacheIndex);

            element.setId(httpId);
            element.setCacheIndex(cacheIndex);

            // A negative id means the manager refused the task, so the listener is told of a
            // network error and nothing is tracked.
            if (httpId < 0) {
                Log.e(TAG, "startRequest startTask return httpId=" + httpId);
                if (callback != null) {
                    callback.onProtocolResponse(this, PROTOCOL_ERR, ProtocolErrCode.ERRCODE_NET);
                }
            } else {
                httpList.put(httpId, element);
            }
            }
            if (headerMap != null) {
                for (Map.Entry<String, String> entry : headerMap.entrySet()) {
                    Logger.d(TAG, entry.getKey() + ": " + entry.getValue());
                }
            }
        }
        return transId;
    }

    public String generateUri() {
        StringBuilder sb = new StringBuilder();
        sb.append(uri);
        if (uri.endsWith("/")) {
            sb.deleteCharAt(uri.length() - 1);
        }
        if (uripath != null) {
            if (!uripath.startsWith("/")) {
                sb.append("/");
            }
            sb.append(uripath);
        }

        if (paramMap != null) {
            // A path that already ends in "?" does not get a second one.
            if (uripath == null || !uripath.endsWith("?")) {
                sb.append("?");
            }
            Object[] keys = paramMap.keySet().toArray();
            for (Object key1 : keys) {
                String key = (String) key1;
                sb.append(key);
                sb.append("=");
                try {
                    sb.append(URLEncoder.encode(paramMap.get(key).toString(), "UTF-8").trim());
                } catch (Exception e) {
                    Logger.e(TAG, JavaUtil.getDetailFromThrowable(e));
                }
                sb.append("&");
            }
        }
        String ret = sb.toString();
        // Each pair is followed by "&", so the last one is trimmed here.
        if (ret.endsWith("&")) {
            ret = ret.replaceAll("&$", "");
        }
        return ret;
    }

    /**
     * Cancels every tracked task through the manager and clears the listener, so replies that
     * still arrive reach no callback.
     */
    public synchronized void cancelRequest() {
        Log.d(TAG, "cancelRequest begin" + this);
        Object[] keys = httpList.keySet().toArray();
        for (Object key1 : keys) {
            HttpReqManager.getInstance().cancelTask(Integer.parseInt(key1.toString()), true);
        }
        httpId = -1;
        cacheIndex = -1;
        callback = null;
        Log.d(TAG, "cancelRequest end" + this);
    }

    public void setCacheDir(String cacheDir) {
        this.CacheDir = cacheDir;
    }

    /**
     * Null until a cache object exists, which happens on the first startRequest with a cache dir
     * or the first cached reply.
     */
    public String getCurCachePath() {
        return (protCache != null ? protCache.getCurCachePath(url) : null);
    }

    public void setCacheExpire(long Expire) {
        this.expire = Expire;
    }

    public void setCallback(OnProtocolResponseListener callback) {
        this.callback = callback;
    }

    /**
     * @param httpId         发出请求时的id
     * @param obj            HttpManager中的数据对象类
     * @param result         HttpManager中的错误类型
     * @param error          错误号
     * @param responseEntity HttpEntry对象，没有则为null
     */
    @Override
    public void onHttpResult(int httpId, Object obj, int result, int error, ResponseEntity responseEntity) {
        processHttpRsp(httpId, obj, result, error, responseEntity);
    }

    /**
     * Only HTTP_OK with a body that parseResponse accepts gives PROTOCOL_OK, and that body is then
     * cached if a cache dir is set. An OK status without a body, or a body that is rejected, gives
     * ERRCODE_RSPFMT; HTTP_ERR gives ERRCODE_NET.
     */
    private void processHttpRsp(int httpId, Object obj, int result, int param, ResponseEntity responseEntity) {
        int ret = -1;
        int errCode = ProtocolErrCode.ERRCODE_NONE;
        boolean bFoundResponse = false;
        if (httpList.containsKey(httpId)) {
            HttpElement element = httpList.get(httpId);
            if (null != element) {
                Logger.d(TAG, "transId:" + element.getTransactionId() + "<< httpId=" + httpId + ", result=" + result);
                // result 0: http成功
                if (result == HttpReqManager.HTTP_OK) {
                    if (responseEntity != null) {
                        bFoundResponse = true;
                        try {
                            if (parseResponse(responseEntity)) {
                                if (CacheDir != null) {
                                    if (protCache == null) {
                                        protCache = new ProtocolCache(CacheDir);
                                    }
                                    protCache.saveToCache(url, responseEntity.getContentbuf());
                                }
                                ret = PROTOCOL_OK;
                            } else {
                                ret = PROTOCOL_ERR;
                                errCode = ProtocolErrCode.ERRCODE_RSPFMT;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    if (!bFoundResponse) {
                        ret = PROTOCOL_ERR;
                        errCode = ProtocolErrCode.ERRCODE_RSPFMT;
                    }
                }

                // result 1: http失败
                if (result == HttpReqManager.HTTP_ERR) {
                    ret = PROTOCOL_ERR;
                    errCode = ProtocolErrCode.ERRCODE_NET;
                }

                // The entry is removed before the callback, so a repeated result for the same id
                // is ignored.
                httpList.remove(httpId);
                if (callback != null) {
                    callback.onProtocolResponse(this, ret, errCode);
                }
            }
        }
    }

    /**
     * Subclasses read the reply and store the outcome, returning true only if the body was
     * understood.
     */
    protected abstract boolean parseResponse(ResponseEntity rsp);

    /**
     * A null value becomes an empty string. The pair method=METHOD_VALUE_UPDATE_USER also switches
     * the request to POST.
     */
    public void addParam(String key, String val) {
        if (val == null) {
            val = "";
        }
        if (paramMap == null) {
            paramMap = new LinkedHashMap<String, String>();
        }
        paramMap.put(key, val);

        if ("method".equals(key) && "METHOD_VALUE_UPDATE_USER".equals(val)) {
            getOrPost = false;
        }
    }

    public void addParam(String key, boolean val) {
        addParam(key, String.valueOf(val));
    }

    public void addParam(String key, int val) {
        addParam(key, String.valueOf(val));
    }

    public void addParam(String key, long val) {
        addParam(key, String.valueOf(val));
    }

    public void addParam(String key, double val) {
        addParam(key, String.valueOf(val));
    }

    public void addHeader(String key, String val) {
        if (val == null) {
            val = "";
        }
        if (headerMap == null) {
            headerMap = new LinkedHashMap<String, String>();
        }
        headerMap.put(key, val);
    }

    public void addHeader(String key, boolean val) {
        addHeader(key, String.valueOf(val));
    }

    public void addHeader(String key, int val) {
        addHeader(key, String.valueOf(val));
    }

    public void addHeader(String key, long val) {
        addHeader(key, String.valueOf(val));
    }

    public void addHeader(String key, double val) {
        addHeader(key, String.valueOf(val));
    }

    protected void setTimeOut(int timeOut) {
        // Negative values are ignored and the previous timeout is kept; the default is 15000.
        if (timeOut >= 0) {
            this.timeOut = timeOut;
        }
    }

    public void setServerUri(String uri) {
        this.uri = uri;
    }

    public void setProxy(String ip, int port) {
        proxyIp = ip;
        proxyPort = port;
    }

    public void setUripath(String uripath) {
        this.uripath = uripath;
    }

    public void setMethodPost() {
        getOrPost = false;
    }

    //公共部分，消息号，用来在handler中处理消息
    public int getMessageCode() {
        return messageCode;
    }

    public void setMessageCode(int messageCode) {
        this.messageCode = messageCode;
    }


    public Object getResultData() {
        return resultData;
    }

    public void setResultData(Object resultData) {
        this.resultData = resultData;
    }

    public LanbenorError getError() {
        return error;
    }

    public void setError(LanbenorError error) {
        this.error = error;
    }

    /**
     * Sets body, content type, listener and message code, then starts at once; for a GET,
     * startRequest discards the content type.
     */
    public void SendReqToServer(final String ContentType, final byte[] PostBody, int MessageCode, OnProtocolResponseListener callback) {
        this.postContentType = ContentType;
        this.postData = PostBody;
        this.callback = callback;
        this.messageCode = MessageCode;
        isAddRecycle = false;
        startRequest();
    }

    /*
    增加Protocol对象一旦分配，一定会有其跟随的Activity进行销毁时，判断自己Protocol工作是否完成的函数
    */
    public void AddRecycle(String AddActDesc) {
        // Registers this protocol with ProtRecycle under the given key, so ProtRecycle.remove with
        // that key cancels it.
        isAddRecycle = true;
        ProtRecycle.getInstance().add(AddActDesc, this);
    }
}
