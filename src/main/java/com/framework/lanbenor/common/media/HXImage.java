/*
 * Loads images into ImageViews through an ImageFetcher backed by a memory and disk image cache,
 * behind the LoadingImage interface. The constructor runs init, which builds the cache settings
 * and the fetcher. loading hands each URL and view to the fetcher, pause and resume switch its
 * early-exit flag, and destroy closes the cache.
 */
package com.framework.lanbenor.common.media;

import android.content.Context;
import android.widget.ImageView;

import com.lanbenor.aireader.bitmapfun.util.ImageCache;
import com.lanbenor.aireader.bitmapfun.util.ImageFetcher;

public class HXImage implements LoadingImage {

	/**
	 * Stays null until init runs; the constructor calls init, so every constructed instance has
	 * one.
	 */
	ImageFetcher mImageFetcher;

	public HXImage(Context context, int deflautImage_id,
			String image_cache_dir, int width, int height) {
		init(context, deflautImage_id, image_cache_dir, width, height);
	}

	@Override
	public void init(Context context, int deflautImage_id,
			String image_cache_dir, int width, int height) {
		ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(
				context, image_cache_dir);

		// Set memory cache to 25% of mem class
		cacheParams.setMemCacheSizePercent(context, 0.25f);

		// The ImageFetcher takes care of loading images into our ImageView
		// children asynchronously
		mImageFetcher = new ImageFetcher(context, width, height);
		mImageFetcher.setLoadingImage(deflautImage_id);
		mImageFetcher.addImageCache(cacheParams);

	}

	@Override
	public void destroy() {
		mImageFetcher.closeCache();
	}

	@Override
	public void loading(String imageUrl, ImageView image) {
		mImageFetcher.loadImage(imageUrl,image);
		
	}

	@Override
	public void pause() {
		// Early exit is set before the flush, so running tasks wind down while cached data is
		// written out.
		mImageFetcher.setExitTasksEarly(true);
		mImageFetcher.flushCache();

	}

	@Override
	public void resume() {
		mImageFetcher.setExitTasksEarly(false);

	}

	/**
	 * Gives callers direct access to the fetcher, bypassing the interface methods.
	 */
	public ImageFetcher getmImageFetcher() {
		return mImageFetcher;
	}


}
