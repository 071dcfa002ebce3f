/*
 * Read-only from outside this package: version has a getter but no setter.
 */
package com.lanbenor.aireader.protocol.bean;

/**
 * Newest version name the server offers.
 */
public class Version {
	String version;

	public String getVersion() {
		return version;
	}
}
