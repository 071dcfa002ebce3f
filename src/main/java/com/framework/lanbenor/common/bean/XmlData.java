/*
 * Pairs one Data node's id and value, each stored by its setter as given, with no checks.
 */
package com.framework.lanbenor.common.bean;

/**
 * 说明：应用描述xml中的一个Data节点（id, value）
 */
public class XmlData {

	private String id;
	private String value;

	public void setId(String id) {
		this.id = id;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
