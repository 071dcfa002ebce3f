/*
 * Callback for download events (start, stop, finish, size and error), each also handed an Object
 * argument.
 */
package com.framework.winsland.common.download;

public interface DownloadProgressListener {
    // download on start
    public void onDownloadStart(String uri, Object obj);

    public void onDownloadStop(String uri, boolean close, Object obj);

    public void onDownloadFinish(String uri, Object obj);

    public void onDownloadSize(String bytes, int code, Object obj);

    public void onDownloadError(Exception e, Object obj);
}
