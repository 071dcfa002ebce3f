/*
 * Callback contract that turns a protocol response stream into a parsed object.
 */
package com.lanbenor.aireader;

import java.io.InputStream;

public  interface OnProtResponseParser {
	 	Object parseresponse(InputStream stream);
}
