/*
 * Wraps a public list of RecommendItem entries in items.
 */
package com.lanbenor.aireader.protocol.bean;

import java.util.List;

public class Recommends {
  
	public List<RecommendItem> items;
	
}
