/*
 * Every field has a setter, but only uri and imagePkg have getters, so id, idx, imageType, width
 * and height are written but readable only inside this package. idx is an int, while the other
 * numbers are longs.
 */
package com.lanbenor.aireader.protocol.bean;

/**
 * Where one image of an image package is, as GetImage reads it.
 */
public class ImageResInd {
	String uri;
	long id;
	int idx;
	long imagePkg;
	long imageType;
	long width;
	long height;

	public String getUri() {
		return uri;
	}

	public long getImagePkg() {
		return imagePkg;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

	public void setId(long id) {
		this.id = id;
	}

	public void setIdx(int idx) {
		this.idx = idx;
	}

	public void setImagePkg(long imagePkg) {
		this.imagePkg = imagePkg;
	}

	public void setImageType(long imageType) {
		this.imageType = imageType;
	}

	public void setWidth(long width) {
		this.width = width;
	}

	public void setHeight(long height) {
		this.height = height;
	}
}
