/*
 * Wraps an ImageCache and an ImageFetcher behind LoadingImage. The constructor runs init, which
 * sizes the cache from the given directory and a quarter of the app's memory. init then gives the
 * fetcher the target width and height, the placeholder image and that cache. loading and
 * getCacheImage go through the fetcher and clearCaches goes through the cache, so init must have
 * run before any of them. pause, resume and destroy do nothing.
 */
package com.lanbenor.aireader.bitmapfun.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.framework.lanbenor.common.media.LoadingImage;

public class DownLoadImgCache implements LoadingImage {
    
     
    static final float MEM_PERCENT = 0.25f;  // share of the application's memory
    ImageCache imgCache;
    ImageFetcher mImageFetcher;

    public DownLoadImgCache(Context context , int deflautImage_id , String image_cache_dir, int width, int height)
    {
        init( context ,deflautImage_id ,  image_cache_dir,  width,  height);
    }

    @Override
    public void init(Context context ,int deflautImage_id ,String image_cache_dir, int width, int height)
    {
        //初始化缓存
        ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(
                image_cache_dir);      
        cacheParams.setMemCacheSizePercent(context, MEM_PERCENT);
        imgCache =ImageCache.getInstance(context, cacheParams);        
      
        //初始化下载器
        mImageFetcher = new ImageFetcher(context, width,height);
        mImageFetcher.setLoadingImage( deflautImage_id );
        // The fetcher is given the same cache instance that clearCaches later empties.
        mImageFetcher.setImageCache(imgCache);
    }

    public void clearCaches()
    {
        imgCache.clearCaches();
    }

    @Override
    public void loading(String imageUrl, ImageView imageView)
    {
        mImageFetcher.loadImage(imageUrl, imageView);
    }

    public Bitmap getCacheImage(String imageUrl)
    {
        return mImageFetcher.getCacheImage(imageUrl);
    }

    public ImageFetcher getmImageFetcher()
    {
        return mImageFetcher;
    }

    public void stop() {
        // This only sets the fetcher's exit-early flag; no cache is cleared and nothing is
        // released.
        mImageFetcher.setExitTasksEarly(true);
    }

    @Override
    public void pause() {
    }

    @Override
    public void resume() {
    }

    @Override
    public void destroy() {
    }


}
