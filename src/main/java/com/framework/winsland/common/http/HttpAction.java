/*
 * Runs an HTTP request on its own thread for the request described by an HttpElement. startTask
 * builds a client with the element's timeouts and proxy, then wakes run, whose loop calls doWork.
 * doWork builds a GET or POST with headers, an optional Range header and gzip support, and reads
 * the whole body into a ResponseEntity. It then reports the result to HttpReqManager through
 * exitRun. stopTask aborts the request in flight, and the element's exit flag is checked before
 * and after sending.
 */
package com.framework.winsland.common.http;

import android.util.Log;

import com.framework.winsland.common.bean.ResponseEntity;
import com.framework.winsland.common.debug.UnhandledExceptionHandler;
import com.framework.winsland.common.log.Logger;
import com.framework.winsland.common.util.JavaUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public final class HttpAction extends Thread {
    private static final String TAG = HttpAction.class.getSimpleName();

    private HttpElement httpElement = null;

    private HttpClient httpClient = null;

    private HttpUriRequest request = null;

    private RandomAccessFile fileOut = null;

    /**
     * Set by startTask; while true, another startTask is refused and stopTask may abort.
     */
    private volatile boolean isWorking = false;

    /**
     * Tells run to call doWork instead of waiting.
     */
    private volatile boolean needWorking = false;

    private HttpParams httpParameters;

    private OutputStream cache;

    private ResponseEntity responseEntity;

    public HttpAction(HttpElement httpElement) {
        this.httpElement = httpElement;
    }

    public void reset() {
        httpClient = null;
        request = null;

        fileOut = null;

        isWorking = false;
        needWorking = false;
    }

    /**
     * Aborting makes execute or the body read throw, so doWork reports HTTP_ERR.
     */
    public synchronized void stopTask() {
        if (isWorking) {
            if (request != null) {
                request.abort();
            }
        }
    }

    public synchronized boolean startTask() {
        boolean ret = false;

        Log.v(TAG, "start task");
        if (isWorking) {
            return ret;
        }

        if (!this.createHttpClient()) {
            isWorking = false;
            return ret;
        }
        isWorking = true;
        needWorking = true;
        // Called under this method's lock, as notify requires; it wakes run if it is waiting.
        notify();
        ret = true;
        return ret;
    }

    private boolean createHttpClient() {
        httpParameters = new BasicHttpParams();

        // The element's timeOut, in milliseconds, bounds both connecting and each socket read;
        // HttpElement defaults it to 30000.
        HttpConnectionParams.setConnectionTimeout(httpParameters, httpElement.getTimeOut());

        HttpConnectionParams.setSoTimeout(httpParameters, httpElement.getTimeOut());

        httpClient = new DefaultHttpClient(httpParameters);

        // A proxy is set only for a non-empty IP; HttpElement defaults the port to 80.
        if ((null != httpElement.getProxyIp()) && (httpElement.getProxyIp().length() > 0)) {
            HttpHost proxy = new HttpHost(httpElement.getProxyIp(), httpElement.getProxyPort());
            httpClient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
        }

        return true;
    }

    private void closeFile() {
    }

    private boolean openFile() {
        return true;
    }

    /**
     * 
     * @Title: getRequest
     * @Description: 获取URL请求
     * @return HttpUriRequest
     */
    private HttpUriRequest getRequest() {
        HttpUriRequest iReq;
        boolean getOrPost = httpElement.getGetOrPost();
        // getOrPost true means GET; a POST carries a body only when one was set.
        if (getOrPost) {
            iReq = new HttpGet(httpElement.getUrl());
        } else {
            HttpPost httpPost = new HttpPost(httpElement.getUrl());
            if (null != httpElement.getPostBody()) {
                HttpEntity entity = new ByteArrayEntity(httpElement.getPostBody());
                httpPost.setEntity(entity);
            }
            iReq = httpPost;
        }

        Map<String, String> header = httpElement.getHeadersMap();

        if (null != header) {
            Set<String> set = header.keySet();
            for (Iterator<String> it = set.iterator(); it.hasNext();) {
                String key = it.next();
                String val = header.get(key);
                iReq.setHeader(key, val);
            }
        }

        int downLen = httpElement.getDownLen();
        int startIndex = httpElement.getStartIndex();

        // Example: startIndex 100 and downLen 50 give bytes=100-149, while startIndex 100 and
        // downLen -1 give the open range bytes=100-. The defaults, 0 and -1, send no Range header.
        if ((startIndex > 0) || (downLen > 0)) {
            StringBuffer buf = new StringBuffer("bytes=");
            buf.append(startIndex);
            buf.append("-");
            if (downLen > 0)
                buf.append(downLen + startIndex - 1);
            iReq.setHeader("Range", buf.toString());
        }

        // Because gzip is always requested, doWork checks Content-Encoding and unzips when needed.
        iReq.setHeader("Accept-Encoding", "gzip");

        return iReq;
    }

    /**
     * Reports the result code with resultArg 0 and the response, which may be null, then the exit,
     * to HttpReqManager.
     */
    private void exitRun(int ret) {
        HttpReqManager.getInstance().notifyHttpResult(httpElement, ret, 0,responseEntity);
        HttpReqManager.getInstance().notifyHttpExit(httpElement);
        httpClient = null;
    }

    @Override
    public void run() {

        try {
            // 异常捕获
            new UnhandledExceptionHandler();
            while (true) {
                // Waits on this object until startTask sets needWorking and calls notify.
                synchronized (this) {
                    if (!needWorking)
                        wait();
                }

                doWork();

            }// end of while
        } catch (Exception e) {
            Logger.e(TAG, JavaUtil.getDetailFromThrowable(e));
        }
    }

    public void doWork() throws Exception {
        boolean doneOk = true;
        int ret = HttpReqManager.HTTP_OK;

        Log.v(TAG, "start download");
        Log.v(TAG, httpElement.getUrl());
        responseEntity = null;

        String isGzip = "";

        if (openFile()) {
            request = getRequest();
        } else {
            ret = HttpReqManager.HTTP_ERR;
            exitRun(ret);
            return;
        }

        // With the exit flag set, the request is never sent and the result is HTTP_ERR.
        if ((request == null) || (httpElement.getSetExit())) {
            ret = HttpReqManager.HTTP_ERR;
            closeFile();
            exitRun(ret);
            return;
        }

        InputStream instream = null;

        StringBuffer strBuf = new StringBuffer();
        try {

            // Uses the client made by the latest startTask.
            HttpResponse response = this.httpClient.execute(request);
            if (httpElement.getSetExit()) {
                ret = HttpReqManager.HTTP_ERR;
                closeFile();
                exitRun(ret);
                return;
            }
            int status = response.getStatusLine().getStatusCode();

            // 200, 206 and 302 are accepted; any other status throws, is caught below, and gives
            // HTTP_ERR.
            if ((status != 200) && (status != 206) && (status != 302)) {
                Logger.e(TAG, "status=" + status + " url:" + httpElement.getUrl());
                throw new RuntimeException();
            }

            HttpEntity entity = response.getEntity();
            /* 请求结果头信息 */
            if (null != entity) {
                Header[] req_headers = response.getHeaders("Content-Encoding");
                // If several Content-Encoding headers come back, the last value decides.
                for (int i = 0; i < req_headers.length; i++) {
                    isGzip = req_headers[i].getValue();
                }
                if (null == isGzip || "".equals(isGzip) || !isGzip.contains("gzip")) {
                    instream = entity.getContent();
                } else {
                    instream = new GZIPInputStream(entity.getContent());
                }
                try {
                    // Each byte is stored as a char from 0 to 255. Encoding with ISO-8859-1 maps
                    // each such char back to the same byte, so binary bodies come back unchanged.
                    while (true) {
                        int val = instream.read();
                        if (val == -1) {
                            break;
                        }
                        strBuf.append((char) val);
                    }
                    /* 获取返回的所有头信息 */
                    Header[] headers = response.getAllHeaders();
                    HashMap<String, String> headerMap = new HashMap<String, String>();
                    headerMap.clear();
                    // A header name that repeats keeps only its last value.
                    for (int iheader = 0; iheader < headers.length; iheader++) {
                        headerMap.put(headers[iheader].getName(), headers[iheader].getValue());
                    }
                    responseEntity = new ResponseEntity(httpElement.getGetOrPost(), status, headerMap, strBuf.toString().getBytes("ISO-8859-1"));
                } catch (IOException ex) {
                    throw ex;
                } catch (RuntimeException ex) {
                    // Aborting releases the connection before the exception moves on.
                    request.abort();
                    throw ex;
                } finally {
                    try {
                        if (null != instream) {
                            instream.close();
                        }
                    } catch (Exception e) {

                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            doneOk = false;
        } finally {
            // Shutting down the connection manager ends this client, so the next request needs a
            // new one from startTask.
            closeFile();
            this.httpClient.getConnectionManager().shutdown();
        }

        // A response without an entity still counts as success, leaving responseEntity null.
        if (!doneOk) {
            ret = HttpReqManager.HTTP_ERR;
        	Logger.e(TAG, "down err");
        } else {
            Logger.v(TAG, "down ok");
        }
        exitRun(ret);
    }
}
