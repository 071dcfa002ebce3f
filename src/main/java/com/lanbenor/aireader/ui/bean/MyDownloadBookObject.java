/*
 * Describes one download job: the DownLoader for it, a URL, a content id and a flag for whether
 * the download is a cover image. All four are plain fields with getters and setters.
 */
package com.lanbenor.aireader.ui.bean;

import com.lanbenor.aireader.downLoader.DownLoader;

public class MyDownloadBookObject {
	
	private DownLoader myFileDownloader;
	private String url; 
	private String contend_id;
	private boolean coverImg ;
	public DownLoader getMyFileDownloader() {
		return myFileDownloader;
	}
	public void setMyFileDownloader(DownLoader myFileDownloader) {
		this.myFileDownloader = myFileDownloader;
	}
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	public String getContend_id() {
		return contend_id;
	}
	public void setContend_id(String contend_id) {
		this.contend_id = contend_id;
	}
	public boolean isCoverImg() {
		return coverImg;
	}
	public void setCoverImg(boolean coverImg) {
		this.coverImg = coverImg;
	}
	
	
}
