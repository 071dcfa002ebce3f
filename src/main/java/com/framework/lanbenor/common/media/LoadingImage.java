/*
 * Declares an image-loader lifecycle of setup, per-view loading, pause, resume and teardown, which
 * HXImage implements.
 */
package com.framework.lanbenor.common.media;

import android.content.Context;
import android.widget.ImageView;

public interface LoadingImage {
	
	void init(Context context, int deflautImage_id, String image_cache_dir,int width,int height);
	
	void destroy();

	void pause();
		
	void resume();
	
	void loading(String url,ImageView image);
		
	
}
