/*
 * Converts gzipped XHTML book files to and from an encrypted container. Writing reads the whole
 * source file, AES-encrypts it under MD5(key) and writes the result to a new path. Reading
 * reverses this by decrypting, then gunzipping and decoding the text as UTF-8. Crypto errors come
 * out as IOException.
 */
package com.lanbenor.mebsplit;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.zip.GZIPInputStream;

import com.lanbenor.aireader.FileUtils;

/**
 * Book file container (.cgz chapter, .yzl and .yzl1 whole book): gzipped XHTML, encrypted
 * with AES under the MD5 of the key bytes.
 */
public class MebSplit {

	/** Encrypts the gzipped chapter at gzPath into the same path with ".gz" replaced by ".cgz". */
	public static void yzl_CryptoXhtml(String gzPath, byte[] key) {
		try {
			// Drops the last three characters, so "c/12.gz" becomes "c/12.cgz"; any IOException is
			// only printed, so the caller gets no signal when it fails.
			cryptoFile(gzPath, gzPath.substring(0, gzPath.length() - 3) + ".cgz", key);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** A whole book as the cmread server serves it (gzipped XHTML) becomes the container at yzlPath. */
	public static void yzl_TransMeb(String mebPath, String yzlPath, byte[] key) throws IOException {
		cryptoFile(mebPath, yzlPath, key);
	}

	/** The XHTML inside a .cgz/.yzl/.yzl1 file; a wrong key fails with an IOException. */
	public static String yzl_DecryptXhtml(String path, byte[] key) throws IOException {
		byte[] buf;
		try {
			// The key is hashed with MD5 first, to match cryptoFile; a decryption failure such as
			// a bad padding is wrapped as IOException.
			buf = CryptoUtils.decAES(FileUtils.readStream(new FileInputStream(path)), CryptoUtils.encMd5(key));
		} catch (GeneralSecurityException e) {
			throw new IOException(e.toString());
		}
		// The plain bytes are still gzipped, so they are unzipped in memory before being decoded
		// as UTF-8.
		return new String(FileUtils.readStream(new GZIPInputStream(new ByteArrayInputStream(buf))), "UTF-8");
	}

	private static void cryptoFile(String src, String dst, byte[] key) throws IOException {
		byte[] buf;
		try {
			// encMd5 can throw NoSuchAlgorithmException, while encAES signals a bad key by
			// returning null.
			buf = CryptoUtils.encAES(FileUtils.readStream(new FileInputStream(src)), CryptoUtils.encMd5(key));
		} catch (GeneralSecurityException e) {
			throw new IOException(e.toString());
		}
		// The null check turns encAES's silent failure into an IOException, so no empty file is
		// written.
		if (buf == null) {
			throw new IOException("encrypt failed: " + src);
		}
		FileUtils.writeBuf2File(dst, buf);
	}
}
