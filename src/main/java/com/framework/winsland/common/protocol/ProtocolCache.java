/*
 * Stores raw reply bodies as files in one directory, one file per URL, named by the hex MD5 of the
 * URL. A read deletes and ignores a file last modified more than two hours ago; otherwise it
 * returns the whole file. Writes create the directory when needed and overwrite an older file for
 * the same URL.
 */
package com.framework.winsland.common.protocol;

import com.framework.winsland.common.util.CipherUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.Date;

/**
 * 协议的缓存文件，以URI的MD5做为文件名保存，缓存2小时
 */
public class ProtocolCache {
    String CacheDir;

    public ProtocolCache(String CacheDir) {
        this.CacheDir = CacheDir;
    }

    public String getCachedFileName(String url) {
        return CipherUtil.toHex(CipherUtil.MD5Encrypt(url));
    }

    /**
     * If the file cannot be opened, nothing is written and the error is only printed.
     */
    public void writeBuf2File(String fn, byte[] buf) {
        OutputStream os = null;
        try {
            os = new FileOutputStream(fn);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return;
        }
        try {
            os.write(buf);
        } catch (IOException e) {
            e.printStackTrace();
            // A part-written file would be served from the cache as the whole answer.
            new File(fn).delete();
        } finally {
            try {
                os.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Reads the file in one call into a buffer sized to the file's length. Returns null if the
     * file cannot be opened or the buffer cannot be allocated.
     */
    public byte[] readFile2Buf(String fn) {
        RandomAccessFile rf = null;
        byte[] byteBuffer = null;
        try {
            rf = new RandomAccessFile(fn, "r");
            long fLen = rf.length();
            byteBuffer = new byte[(int) fLen];
            rf.read(byteBuffer);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Throwable s) {
        } finally {
            if (rf != null) {
                try {
                    rf.close();
                } catch (IOException e) {
                }
            }
        }
        return byteBuffer;
    }

    public void saveToCache(String url, byte[] val) {
        File fcd = new File(CacheDir);
        if (!fcd.exists()){
            fcd.mkdirs();
        }
        String fn = getCurCachePath(url);
        writeBuf2File(fn, val);
    }

    public byte[] getFromCache(String url) {
        byte[] bds = null;
        // Same path as getCurCachePath, so reads find what saveToCache wrote.
        String filePath = CacheDir + "/" + getCachedFileName(url);
        File inFile = new File(filePath);
        if (inFile.exists()) {
            Date now = new Date();
            long fileTime = inFile.lastModified();
            long hapTime = now.getTime();
            //超过两小时就删除
            long InvalidTime = 2 * 60 * 60 * 1000;
            // Two hours is 7,200,000 ms. A file written three hours ago is 10,800,000 ms old, so
            // it is deleted and null is returned.
            if (hapTime - fileTime > InvalidTime) {
                inFile.delete();
                return bds;
            }
            bds = readFile2Buf(filePath);
        }
        return bds;
    }

    public String getCurCachePath(String url) {
        return CacheDir + "/" + getCachedFileName(url);
    }
}
