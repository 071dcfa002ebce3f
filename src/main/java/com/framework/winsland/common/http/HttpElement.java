/*
 * Holds the settings and state of one HTTP request: URL, method, headers, body, proxy, timeout,
 * byte range, result callback and the HttpAction that runs it. HttpAction reads these through the
 * getters when it builds and sends the request, and checks the exit flag before and after sending.
 * reset restores most fields to defaults. It leaves the proxy, headers, body, save path,
 * transaction id and action unchanged.
 */
package com.framework.winsland.common.http;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

public final class HttpElement {
    private int id = -1;

    // file or buffer
    private boolean fileOrBuf;


    private String savePath;

    private String url = null;
    private boolean getOrPost = true;

    private Map<String, String> headerMap = null;

    private byte[] body = null;

    private String proxyIp = null;

    private int proxyPort = 80;

    private HttpAction httpAction;

    /**
     * HttpAction reads this before and after sending; when true, the request ends with HTTP_ERR.
     */
    private boolean setExit = false;
    private boolean autoDelete;

    private HttpCallback httpCallback = null;

    private int timeOut;

    private int startIndex;
    private int downLen;
    private boolean trunc;
    private int cacheIndex;
    private Object obj;
    private String transactionId;

    /* 事务ID */
    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }


    public HttpElement() {
        this.httpAction = null;
        reset();
    }

    /**
     * Defaults are GET, a 30000 ms timeout, start 0 with downLen -1 (so no Range header), cache
     * index -1, no callback and no URL.
     */
    public void reset() {
        startIndex = 0;
        downLen = -1;
        // 保存模式
        trunc = true;
        timeOut = 30000;
        // 操作对象
        obj = null;
        // 未使用缓存
        cacheIndex = -1;
        fileOrBuf = true;
        // 退出
        setExit = false;
        httpCallback = null;
        getOrPost = true;
        url = null;
        id = -1;
        // 不删除文件
        autoDelete = false;
    }

    public int getCacheIndex() {
        return cacheIndex;
    }

    public void setCacheIndex(int index) {
        cacheIndex = index;
    }

    public Object getObj() {
        return obj;
    }

    public void setObj(Object obj) {
        this.obj = obj;
    }

    public boolean getSetExit() {
        return setExit;
    }

    /**
     * autoDel is stored along with the flag and later decides whether deleteCache removes the
     * saved file.
     */
    public void setSetExit(boolean setExit, boolean autoDel) {
        this.setExit = setExit;
        autoDelete = autoDel;
    }

    public HttpAction getHttpAction() {
        return httpAction;
    }

    public void setHttpAction(HttpAction httpAction) {
        this.httpAction = httpAction;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public void setStartIndex(int startIndex) {
        this.startIndex = startIndex;
    }

    /* 下载长度 */
    public int getDownLen() {
        return downLen;
    }

    public void setDownLen(int downLen) {
        this.downLen = downLen;
    }

    /* 超时时间 */
    public int getTimeOut() {
        return timeOut;
    }

    public void setTimeOut(int timeOut) {
        this.timeOut = timeOut;
    }

    public void setGetOrPost(boolean getOrPost) {
        this.getOrPost = getOrPost;
    }

    public boolean getGetOrPost() {
        return getOrPost;
    }

    public void setTrunc(boolean trunc) {
        this.trunc = trunc;
    }

    public boolean getTrunc() {
        return trunc;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getProxyIp() {
        return proxyIp;
    }

    public void setProxyIp(String proxyIp) {
        this.proxyIp = proxyIp;
    }

    public int getProxyPort() {
        return proxyPort;
    }

    public void setProxyPort(int port) {
        this.proxyPort = port;
    }

    public Map<String, String> getHeadersMap() {
        return headerMap;
    }

    public void setHeadersMap(Map<String, String> headers) {
        // One LinkedHashMap is reused and cleared first, so a second call replaces the headers
        // instead of adding to them. Entries keep the given map's iteration order, and a null
        // argument throws NullPointerException.
        if (headerMap != null) {
            if (!headerMap.isEmpty()) {
                headerMap.clear();
            }
        } else {
            headerMap = new LinkedHashMap<String, String>();
        }
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            headerMap.put(entry.getKey(), entry.getValue());
        }
    }

    public byte[] getPostBody() {
        return body;
    }

    public void setPostBody(byte[] postBody) {
        if (postBody == null) {
            body = null;
        } else {
            // Stores a copy, so later changes to the caller's array do not alter the body.
            body = new byte[postBody.length];
            System.arraycopy(postBody, 0, body, 0, postBody.length);
        }
    }

    public void setPostContentType(String PostContentType) {
        // Needs setHeadersMap called first; otherwise headerMap is null and this throws
        // NullPointerException.
        headerMap.put("Content-type", PostContentType);
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /* 保存为文件 is True */
    public void setFileOrBuf(boolean fileOrBuf) {
        this.fileOrBuf = fileOrBuf;
    }

    public boolean getFileOrBuf() {
        return fileOrBuf;
    }

    public String getSavePath() {
        return savePath;
    }

    public void setSavePath(String savePath) {
        this.savePath = savePath;
    }

    public HttpCallback getHttpCallback() {
        return httpCallback;
    }

    public void setHttpCallback(HttpCallback httpCallback) {
        this.httpCallback = httpCallback;
    }

    /* 删除缓存 */
    public void deleteCache() {
        // Deletes only when autoDelete was set through setSetExit and the element is in file mode;
        // failures, including a null savePath, are ignored.
        if (autoDelete) {
            try {
                if (fileOrBuf) {
                    File file = new File(savePath);
                    file.delete();
                }
            } catch (Exception e) {

            }
        }
    }
}
