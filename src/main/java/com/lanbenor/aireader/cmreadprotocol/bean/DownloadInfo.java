/*
 * Holds two addresses, a size and a MIME type; only url and ticketURL have getters, so size and
 * mimeType are written but are readable only inside this package.
 */
package com.lanbenor.aireader.cmreadprotocol.bean;

/**
 * Download address of a whole book and of its DRM ticket.
 */
public class DownloadInfo {
	String url;
	String ticketURL;
	long size;
	String mimeType;

	public String getUrl() {
		return url;
	}

	public String getTicketURL() {
		return ticketURL;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setTicketURL(String ticketURL) {
		this.ticketURL = ticketURL;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}
}
