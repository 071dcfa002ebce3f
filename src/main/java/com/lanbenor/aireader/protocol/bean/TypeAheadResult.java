/*
 * Holds a list of title strings, read through getTile and set through setTitle.
 */
package com.lanbenor.aireader.protocol.bean;

import java.util.List;

public class TypeAheadResult {
	 private List<String> title;
	 
	 public List<String> getTile() {
		return title;
	 }

	public void setTitle(List<String> title) {
		this.title = title;
	}

}
