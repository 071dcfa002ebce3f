/*
 * Pairs a MyDownloadBookObject with an integer result code, so one value tells which download is
 * meant and how it ended; both fields have setters.
 */
package com.lanbenor.aireader.ui.bean;

public class FileDownloaderResult {
    MyDownloadBookObject fileDown;
    int result;
    public FileDownloaderResult(MyDownloadBookObject fileDown, int result){
        this.fileDown = fileDown;
        this.result = result;
    }
    public MyDownloadBookObject getFileDown() {
        return fileDown;
    }
    public void setFileDown(MyDownloadBookObject fileDown) {
        this.fileDown = fileDown;
    }
    public int getResult() {
        return result;
    }
    public void setResult(int result) {
        this.result = result;
    }
}
