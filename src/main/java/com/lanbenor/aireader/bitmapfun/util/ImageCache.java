/*
 * One process-wide LruCache of Bitmaps keyed by URL. Its capacity and entry sizes are both counted
 * in kilobytes, so evicting the least recently used images keeps the total under memCacheSize.
 */
package com.lanbenor.aireader.bitmapfun.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Memory cache of decoded images by URL, shared by every fetcher of the app.
 */
public class ImageCache {

	private static ImageCache sInstance;
	private LruCache<String, Bitmap> mMemoryCache;

	/** The first caller's params size the shared cache. */
	public static synchronized ImageCache getInstance(Context context, ImageCacheParams cacheParams) {
		if (sInstance == null) {
			sInstance = new ImageCache(cacheParams.memCacheSize);
		}
		return sInstance;
	}

	private ImageCache(int memCacheSizeKb) {
		mMemoryCache = new LruCache<String, Bitmap>(memCacheSizeKb) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				// Row bytes times height is the size of the pixel buffer: a 100×100 ARGB_8888
				// bitmap is 400×100 = 40000 bytes, which gives 39 KB. The minimum of 1 makes tiny
				// bitmaps still count.
				return Math.max(1, bitmap.getRowBytes() * bitmap.getHeight() / 1024);
			}
		};
	}

	public void addBitmapToCache(String url, Bitmap bitmap) {
		mMemoryCache.put(url, bitmap);
	}

	public Bitmap getBitmapFromMemCache(String url) {
		return mMemoryCache.get(url);
	}

	public void clearCaches() {
		mMemoryCache.evictAll();
	}

	public static class ImageCacheParams {
		/**
		 * The default is 5120 KB.
		 */
		int memCacheSize = 5 * 1024; // KB

		public ImageCacheParams(String uniqueName) {
		}

		public ImageCacheParams(Context context, String uniqueName) {
		}

		/** Sizes the memory cache as a share (0.05 to 0.8) of the application's memory. */
		public void setMemCacheSizePercent(Context context, float percent) {
			// For example, 0.1 of a 67108864-byte heap is 6710886.4 bytes; divided by 1024 that is
			// 6553.6, which rounds to 6554 KB.
			memCacheSize = Math.round(percent * Runtime.getRuntime().maxMemory() / 1024);
		}
	}
}
