/*
 * Adds nothing to Gallery except the XML-inflation constructor, so it behaves as a plain Gallery.
 */
package com.lanbenor.aireader.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

/**
 * The app detail screen's screenshot gallery.
 */
public class MyGallery extends Gallery {

	public MyGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
