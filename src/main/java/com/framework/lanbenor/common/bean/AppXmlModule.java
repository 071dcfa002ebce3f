/*
 * Holds the values read from one App node of an application description XML: four attribute
 * strings, the Ver and Url texts, and the Data children as a list of XmlData. Every field has a
 * setter only, and nothing in the class reads the values back.
 */
package com.framework.lanbenor.common.bean;

import java.util.List;

/**
 * 说明：应用描述xml的App节点：属性appType, appName, name, id，子节点Ver, Url和若干Data
 */
public class AppXmlModule {

	private String appName;
	private String appType;
	private String id;
	private String name;
	private String ver;
	private String url;
	/**
	 * Null until setAppData is called; the list is stored as given, without a copy.
	 */
	private List<XmlData> appData;

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public void setAppType(String appType) {
		this.appType = appType;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setVer(String ver) {
		this.ver = ver;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setAppData(List<XmlData> appData) {
		this.appData = appData;
	}
}
