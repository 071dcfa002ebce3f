/*
 * Stand-in for the vendored e-book engine's resource tree: a resource is its key path
 * ("dialog/button/yes"), and its value is that path, as there are no resource files.
 */
package com.lanbenor.zlibrary.core.resources;

public class ZLResource {
	private final String myKey;

	public static ZLResource resource(String key) {
		return new ZLResource(key);
	}

	private ZLResource(String key) {
		myKey = key;
	}

	public ZLResource getResource(String key) {
		return new ZLResource(myKey + "/" + key);
	}

	public String getValue() {
		return myKey;
	}
}
