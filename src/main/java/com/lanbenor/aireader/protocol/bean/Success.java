/*
 * Holds a public list of Long values in the field success.
 */
package com.lanbenor.aireader.protocol.bean;

import java.util.List;

public class Success {
     
	public List<Long> success;
}
