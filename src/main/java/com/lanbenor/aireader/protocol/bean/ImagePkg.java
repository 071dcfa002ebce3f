/*
 * Holds the one string field that UploadImage's reply is parsed into.
 */
package com.lanbenor.aireader.protocol.bean;

public class ImagePkg {
	public String imagePkg;
}
