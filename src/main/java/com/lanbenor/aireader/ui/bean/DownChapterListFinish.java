/*
 * Carries the outcome of a chapter-list download: an integer result code, the content id as a
 * string, a chapter index and a total. The constructor sets all four and each also has a setter.
 * Nothing here interprets the result code.
 */
package com.lanbenor.aireader.ui.bean;

public class DownChapterListFinish {
    private int result;
    private String contentId;
    private long chapterIdx;
    private long total;
  
    /**
     * Arguments are stored in the order result, content id, chapter index, total.
     */
    public DownChapterListFinish(int result, String ContentId, long ChapterIdx, long Total){
        this.result = result;
        this.contentId = ContentId;
        this.chapterIdx = ChapterIdx;
        this.total = Total;
    }
    public int getResult() {
        return result;
    }
    public void setResult(int result) {
        this.result = result;
    }
    public String getContentId() {
        return contentId;
    }
    public void setContentId(String contentId) {
        this.contentId = contentId;
    }
    public long getChapterIdx() {
        return chapterIdx;
    }
    public void setChapterIdx(long chapterIdx) {
        this.chapterIdx = chapterIdx;
    }
    public long getTotal() {
        return total;
    }
    public void setTotal(long total) {
        this.total = total;
    }
}
