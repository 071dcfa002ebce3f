/*
 * Provides MD5 digests, Base64 text and AES encryption and decryption of whole byte arrays.
 * MebSplit hashes its key with encMd5 and passes the 16-byte digest to encAES or decAES. Every AES
 * call goes through aes(), which picks the mode by whether an IV is given. Two overloads turn
 * security failures into a null return, and the others throw them.
 */
package com.lanbenor.mebsplit;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import android.util.Base64;

import com.framework.winsland.common.util.CipherUtil;

/**
 * MD5, Base64 and AES helpers. AES without an IV is AES/ECB/PKCS5Padding, with an IV
 * AES/CBC/PKCS5Padding; the key is used as given (16 bytes, an MD5 digest).
 */
public class CryptoUtils {

	public static byte[] encMd5(byte[] data) throws NoSuchAlgorithmException {
		return MessageDigest.getInstance("MD5").digest(data);
	}

	public static byte[] encMd5(String s) throws NoSuchAlgorithmException {
		// getBytes uses the platform's default charset, so non-ASCII text hashes according to that
		// charset.
		return encMd5(s.getBytes());
	}

	public static String encBase64Md5(String s) throws NoSuchAlgorithmException {
		return encBase64(encMd5(s));
	}

	public static String encMd5ToHex(String s) throws NoSuchAlgorithmException {
		// The 16-byte digest as hex text, through CipherUtil.
		return CipherUtil.toHex(encMd5(s));
	}

	public static String encBase64(byte[] b) {
		// NO_WRAP keeps the output on one line with no line breaks.
		return Base64.encodeToString(b, Base64.NO_WRAP);
	}

	/** Returns null when the key is unusable. */
	public static byte[] encAES(byte[] data, byte[] key) {
		try {
			// Failures are printed and turn into null, so callers must check the result, as
			// MebSplit.cryptoFile does.
			return aes(Cipher.ENCRYPT_MODE, null, key, data);
		} catch (GeneralSecurityException e) {
			e.printStackTrace();
			return null;
		}
	}

	public static byte[] decAES(byte[] data, byte[] key) throws GeneralSecurityException {
		return aes(Cipher.DECRYPT_MODE, null, key, data);
	}

	/** Base64 text, as gen_token makes it, back to the plain string. */
	public static String decAES(String text, byte[] key) throws GeneralSecurityException {
		// Base64.DEFAULT decoding accepts line breaks in the text; the plain bytes become a String
		// in the default charset.
		return new String(decAES(Base64.decode(text, Base64.DEFAULT), key));
	}

	/** Returns null when the ticket does not decrypt. */
	public static byte[] decAES(byte[] iv, byte[] key, byte[] data) {
		try {
			return aes(Cipher.DECRYPT_MODE, iv, key, data);
		} catch (GeneralSecurityException e) {
			e.printStackTrace();
			return null;
		}
	}

	private static byte[] aes(int mode, byte[] iv, byte[] key, byte[] data) throws GeneralSecurityException {
		// The key must be 16, 24 or 32 bytes long or init throws InvalidKeyException; an MD5
		// digest gives 16 bytes, which means AES-128.
		SecretKeySpec spec = new SecretKeySpec(key, "AES");
		Cipher cipher;
		// A null IV selects ECB, which takes no IV.
		if (iv == null) {
			cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(mode, spec);
		} else {
			cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			// CBC needs a 16-byte IV here.
			cipher.init(mode, spec, new IvParameterSpec(iv));
		}
		// With PKCS5 padding the ciphertext is always rounded up to the next multiple of 16: 20
		// bytes become 32, and 16 bytes also become 32. On decryption a wrong key usually fails
		// the padding check with BadPaddingException.
		return cipher.doFinal(data);
	}
}
