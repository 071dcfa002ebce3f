/*
 * Keeps one process-wide pool of reusable byte arrays and a fixed set of paired in-memory output
 * and input streams. Callers take a stream slot with allocCache and reach its streams by the
 * returned index through getOutCache and getInCache. They give the slot back with freeCache, which
 * resets both streams. Byte arrays are lent with getBuffer and returned with putBuffer.
 * getInstance creates the instance lazily and deInstance closes and drops it, so the next
 * getInstance builds a new pool.
 */
package com.framework.winsland.common.cache;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class StreamCache {
    /**
     * Spare arrays taken from and returned to the end of the list, so the pool is last-in,
     * first-out.
     */
    private ArrayList<byte[]> cacheBuffer;
    private BytesOutputStream[] outCache;
    private BytesInputStream[] inCache;
    /**
     * True for each slot not handed out; freeCacheSize counts these.
     */
    private boolean[] streamFree;
    private int cacheSize = 4;
    private int freeCacheSize;
    /**
     * Slot where the next allocCache scan starts.
     */
    private int index;
    private static StreamCache instance = null;
    public static int bufSize = 128;

    private StreamCache() {
        this.allocBuffer();
        this.allocStream();
    }

    private void allocStream() {
        this.outCache = new BytesOutputStream[this.cacheSize];
        this.inCache = new BytesInputStream[this.cacheSize];
        this.streamFree = new boolean[this.cacheSize];
        for (int i = 0; i < this.cacheSize; i++) {
            this.outCache[i] = new BytesOutputStream();
            // Each input stream is built over the output stream of the same slot.
            this.inCache[i] = new BytesInputStream(this.outCache[i]);
            this.streamFree[i] = true;
        }
        this.freeCacheSize = this.cacheSize;
        this.index = 0;
    }

    public synchronized byte[] getBuffer() {
        byte[] ret = null;
        int size = this.cacheBuffer.size();
        if (size != 0) {
            // When the pool is empty the result is null.
            ret = this.cacheBuffer.remove(size - 1);
        }
        return ret;
    }

    public synchronized void putBuffer(byte[] b) {
        // There is no length check, so arrays of any size join the pool.
        this.cacheBuffer.add(b);
    }

    private void allocBuffer() {
        this.cacheBuffer = new ArrayList<byte[]>(StreamCache.bufSize);
        for (int i = 0; i < StreamCache.bufSize; i++) {
            byte[] b = new byte[BytesOutputStream.SEGMENT_LEN];
            this.cacheBuffer.add(b);
        }
    }

    private void closeAllCache() {
        for (int i = 0; i < this.cacheSize; i++) {
            try {
                if (this.outCache[i] != null) {
                    this.outCache[i].close();
                }

            } catch (Exception e) {

            } finally {
                this.outCache[i] = null;
            }
            try {
                if (this.inCache[i] != null) {
                    this.inCache[i].close();
                }
            } catch (Exception e) {

            } finally {
                this.inCache[i] = null;
            }
            this.freeCacheSize = this.cacheSize;
            this.index = 0;
        }
    }

    public void freeAllCache() {
        for (int i = 0; i < this.cacheSize; i++) {
            this.outCache[i] = null;
            this.inCache[i] = null;
        }
        this.freeCacheSize = this.cacheSize;
        this.index = 0;
    }

    public static synchronized StreamCache getInstance() {
        if (instance == null) {
            instance = new StreamCache();
        }
        return instance;
    }

    public static void deInstance() {
        if (instance != null) {
            instance.closeAllCache();
        }
        instance = null;
    }

    public synchronized int allocCache() {
        int ret = -1;
        // With every slot taken the result is -1, which getOutCache and getInCache cannot use as
        // an array index.
        if (this.freeCacheSize == 0) {
            return ret;
        }
        // Scans round-robin from index and wraps at cacheSize; it relies on freeCacheSize matching
        // the free flags to end. Example with 4 slots, index 1 and slots 1 and 2 taken: the scan
        // moves to 2, then 3, and returns 3.
        while (!this.streamFree[this.index]) {
            this.index++;
            if (this.index >= this.cacheSize) {
                this.index = 0;
            }
        }
        this.streamFree[this.index] = false;
        this.freeCacheSize--;
        return this.index;
    }

    public OutputStream getOutCache(int index) {
        return this.outCache[index];
    }

    public InputStream getInCache(int index) {
        return this.inCache[index];
    }

    public synchronized void freeCache(int index) {
        this.freeCacheSize++;
        try {
            this.outCache[index].reset();
            this.inCache[index].reset();
        } catch (Exception e) {
        } finally {
            this.streamFree[index] = true;
        }
        // Pointing index at the freed slot lets the next allocCache return it without scanning.
        this.index = index;
    }

}
