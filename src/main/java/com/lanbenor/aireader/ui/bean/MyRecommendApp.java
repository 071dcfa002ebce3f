/*
 * Wraps an AppDetail with two extra strings, an app URL and an icon URL, kept beside it; all three
 * start as null.
 */
package com.lanbenor.aireader.ui.bean;

import com.lanbenor.aireader.protocol.bean.AppDetail;

public class MyRecommendApp {
	private AppDetail myAppDetail;

	private String app_url;

	private String icon_url;

	public AppDetail getMyAppDetail() {
		return myAppDetail;
	}

	public void setMyAppDetail(AppDetail myAppDetail) {
		this.myAppDetail = myAppDetail;
	}

	public String getApp_url() {
		return app_url;
	}

	public void setApp_url(String app_url) {
		this.app_url = app_url;
	}

	public String getIcon_url() {
		return icon_url;
	}

	public void setIcon_url(String icon_url) {
		this.icon_url = icon_url;
	}
	
	

}
