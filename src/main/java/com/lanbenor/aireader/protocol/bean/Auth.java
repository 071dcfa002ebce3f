/*
 * Its single field is public, so callers read access_token directly.
 */
package com.lanbenor.aireader.protocol.bean;

/**
 * Reply of the auth requests.
 */
public class Auth {
	public String access_token;
}
