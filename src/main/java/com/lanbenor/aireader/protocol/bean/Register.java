/*
 * Its fields are public, and only device_token also has a getter; image_pkg is boxed so that it
 * can hold null.
 */
package com.lanbenor.aireader.protocol.bean;

/**
 * Reply of the register requests; image_pkg stays null when the user has no avatar.
 */
public class Register {
	public String device_token;
	public String nick_name;
	public Long image_pkg;

	public String getDevice_token() {
		return device_token;
	}
}
