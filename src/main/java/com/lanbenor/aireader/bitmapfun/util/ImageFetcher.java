/*
 * loadImage tags the view with its URL and shows a cached bitmap at once. Otherwise it shows the
 * loading image and starts one thread per request that downloads, subsamples and caches the image,
 * then posts the result to the main looper. The tag check there drops results for views that have
 * since been given another URL. mExitTasksEarly is read by those threads, so it skips downloads
 * that have not started yet and stops results from being shown.
 */
package com.lanbenor.aireader.bitmapfun.util;

import java.net.URL;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.lanbenor.aireader.FileUtils;

/**
 * Loads images by URL on a background thread into ImageViews, scaled down to about the
 * requested size, through an ImageCache. The view shows the loading image meanwhile.
 */
public class ImageFetcher {

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final int mWidth;
	private final int mHeight;
	private int mLoadingImage;
	private ImageCache mImageCache;
	private Context mContext;
	private volatile boolean mExitTasksEarly = false;

	public ImageFetcher(Context context, int imageWidth, int imageHeight) {
		mContext = context;
		mWidth = imageWidth;
		mHeight = imageHeight;
	}

	public void setLoadingImage(int resId) {
		mLoadingImage = resId;
	}

	public void setImageCache(ImageCache imageCache) {
		mImageCache = imageCache;
	}

	public void addImageCache(ImageCache.ImageCacheParams cacheParams) {
		setImageCache(ImageCache.getInstance(mContext, cacheParams));
	}

	/** The cache lives in memory only: there is nothing to write out or close. */
	public void flushCache() {
	}

	public void closeCache() {
	}

	public void setExitTasksEarly(boolean exitTasksEarly) {
		mExitTasksEarly = exitTasksEarly;
	}

	/** The cached image of url, or null; never fetches. */
	public Bitmap getCacheImage(String url) {
		return mImageCache == null || url == null ? null : mImageCache.getBitmapFromMemCache(url);
	}

	public void loadImage(final String url, final ImageView imageView) {
		Bitmap bitmap = getCacheImage(url);
		// The tag is set before any return, so a cache hit or a null url also makes a download
		// still running for the view's earlier URL be dropped.
		imageView.setTag(url);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			return;
		}
		imageView.setImageResource(mLoadingImage);
		// A null url just leaves the loading image in place.
		if (url == null) {
			return;
		}
		new Thread() {
			public void run() {
				if (mExitTasksEarly) {
					return;
				}
				final Bitmap b = fetch(url);
				if (b == null) {
					return;
				}
				if (mImageCache != null) {
					mImageCache.addBitmapToCache(url, b);
				}
				mHandler.post(new Runnable() {
					public void run() {
						if (!mExitTasksEarly && url.equals(imageView.getTag())) {
							imageView.setImageBitmap(b);
						}
					}
				});
			}
		}.start();
	}

	private Bitmap fetch(String url) {
		try {
			byte[] data = FileUtils.readStream(new URL(url).openStream());
			BitmapFactory.Options options = new BitmapFactory.Options();
			// The first pass only reads the image size into options, without allocating pixels.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(data, 0, data.length, options);
			int sample = 1;
			// The sample doubles while halving once more still leaves both sides at or above the
			// target. For 1000×800 and a 200×200 target: 500,400 fits, so 2; 250,200 fits, so 4;
			// 125 is below 200, so it stops and the image decodes at about 250×200. A target side
			// of 0 or less keeps the sample at 1.
			while (mWidth > 0 && mHeight > 0 && options.outWidth / (sample * 2) >= mWidth
					&& options.outHeight / (sample * 2) >= mHeight) {
				sample *= 2;
			}
			options.inJustDecodeBounds = false;
			options.inSampleSize = sample;
			return BitmapFactory.decodeByteArray(data, 0, data.length, options);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
