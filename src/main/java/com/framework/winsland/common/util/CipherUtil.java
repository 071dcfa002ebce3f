/*
 * MD5Encrypt hashes the UTF-8 bytes of a string, and toHex turns any byte array, such as that
 * 16-byte digest, into two lowercase hex characters per byte. The checked exceptions are rethrown
 * as RuntimeException.
 */
package com.framework.winsland.common.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class CipherUtil {

	private static final char[] HEX = "0123456789abcdef".toCharArray();

	/**
	 * 说明：字符串（UTF-8）的MD5摘要，16字节
	 */
	public static byte[] MD5Encrypt(String src) {
		try {
			return MessageDigest.getInstance("MD5").digest(src.getBytes("UTF-8"));
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * 说明：字节数组转小写十六进制字符串
	 */
	public static String toHex(byte[] data) {
		StringBuilder sb = new StringBuilder(data.length * 2);
		for (int i = 0; i < data.length; i++) {
			// The mask after the shift drops the sign bits. For byte 0xAB (-85), >>4 gives -6 and
			// &0x0f gives 10, which is 'a'; the low nibble is 11, which is 'b'.
			sb.append(HEX[(data[i] >> 4) & 0x0f]);
			sb.append(HEX[data[i] & 0x0f]);
		}
		return sb.toString();
	}
}
