/*
 * Static helpers built on java.io, with every writer going through openOut. downloadFile passes
 * readStream's result into writeBuf2File, so the whole body is held in memory before the file is
 * opened. Failures are reported in different ways: readObject returns null, saveObject prints the
 * trace and returns false, and the other methods throw IOException.
 */
package com.lanbenor.aireader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URL;

/**
 * File helpers: serialised objects, raw buffers, a plain download and folder deletion.
 * Every writer creates the missing parent folders.
 */
public class FileUtils {

	/** The object serialised at path, or null when the file is missing or unreadable. */
	public static Object readObject(String path) {
		// Declared outside the try so that finally can close a stream that opened but then failed
		// to deserialise.
		ObjectInputStream in = null;
		try {
			in = new ObjectInputStream(new FileInputStream(path));
			return in.readObject();
		} catch (Exception e) {
			return null;
		} finally {
			try {
				if (in != null) in.close();
			} catch (IOException e) {
			}
		}
	}

	public static boolean saveObject(String path, Object obj) {
		try {
			ObjectOutputStream out = new ObjectOutputStream(openOut(path));
			try {
				out.writeObject(obj);
			} finally {
				out.close();
			}
			return true;
		} catch (IOException e) {
			// NotSerializableException is an IOException, so an object that cannot be serialised
			// also gives false.
			e.printStackTrace();
			return false;
		}
	}

	public static void writeBuf2File(String path, byte[] buf) throws IOException {
		FileOutputStream out = openOut(path);
		try {
			out.write(buf);
		} finally {
			out.close();
		}
	}

	/** Fetches url into destPath on the calling thread. */
	public static void downloadFile(String url, String destPath) throws IOException {
		writeBuf2File(destPath, readStream(new URL(url).openStream()));
	}

	/** Everything in reads from in, which is closed. */
	public static byte[] readStream(InputStream in) throws IOException {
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

	/** Deletes everything under path, and path itself when deleteThisPath is true. */
	public static void deleteFolderFile(String path, boolean deleteThisPath) throws IOException {
		File file = new File(path);
		File[] files = file.listFiles();
		if (files != null) {
			for (File f : files) {
				// Passing true deletes each child's contents and then the child itself; a plain
				// file lists as null and is simply deleted.
				deleteFolderFile(f.getPath(), true);
			}
		}
		// A path that does not exist is not treated as an error.
		if (deleteThisPath && file.exists() && !file.delete()) {
			throw new IOException("cannot delete " + path);
		}
	}

	private static FileOutputStream openOut(String path) throws IOException {
		File parent = new File(path).getParentFile();
		// The result of mkdirs is ignored; if it fails, the FileOutputStream constructor throws
		// FileNotFoundException.
		if (parent != null) parent.mkdirs();
		return new FileOutputStream(path);
	}
}
