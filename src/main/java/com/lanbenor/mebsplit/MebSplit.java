package com.lanbenor.mebsplit;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.util.zip.GZIPInputStream;

/**
 * Book file container (.cgz chapter, .yzl and .yzl1 whole book): gzipped XHTML, encrypted
 * with AES under the MD5 of the key bytes.
 */
public class MebSplit {

	/** Encrypts the gzipped chapter at gzPath into the same path with ".gz" replaced by ".cgz". */
	public static void yzl_CryptoXhtml(String gzPath, byte[] key) {
		try {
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
			buf = CryptoUtils.decAES(readFile(new FileInputStream(path)), CryptoUtils.encMd5(key));
		} catch (GeneralSecurityException e) {
			throw new IOException(e.toString());
		}
		return new String(readFile(new GZIPInputStream(new ByteArrayInputStream(buf))), "UTF-8");
	}

	private static void cryptoFile(String src, String dst, byte[] key) throws IOException {
		byte[] buf;
		try {
			buf = CryptoUtils.encAES(readFile(new FileInputStream(src)), CryptoUtils.encMd5(key));
		} catch (GeneralSecurityException e) {
			throw new IOException(e.toString());
		}
		if (buf == null) {
			throw new IOException("encrypt failed: " + src);
		}
		FileOutputStream out = new FileOutputStream(dst);
		try {
			out.write(buf);
		} finally {
			out.close();
		}
	}

	private static byte[] readFile(InputStream in) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			byte[] b = new byte[8192];
			int n;
			while ((n = in.read(b)) > 0) {
				bos.write(b, 0, n);
			}
		} finally {
			in.close();
		}
		return bos.toByteArray();
	}
}
