/*
 * Logs debugging details about the display and single views to the Android log under the class's
 * simple name. The static display method only reads the application's DisplayMetrics. The instance
 * method logs a view's class, screen position and declared layout size, plus the text size for
 * text views. It then registers a one-shot global layout listener that logs the measured size once
 * layout has run. The listener reads the instance fields curView and bLayout, so one instance
 * reports at most one post-layout size.
 */
package com.lanbenor.aireader.ui;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

public class DbgUITools {
	private static final String TAG = DbgUITools.class.getSimpleName();
	
	private View curView;
	private boolean bLayout = false;
	
	/**
	 * Collects every value into one string so the metrics appear as a single multi-line debug
	 * entry.
	 */
	public static void PrintDisplayMetrics(Context cx) {
		String s = "";
		DisplayMetrics dm = new DisplayMetrics();
		dm = cx.getApplicationContext().getResources().getDisplayMetrics();
		int screenWidth = dm.widthPixels; 
		int screenHeight = dm.heightPixels;
		float density = dm.density;
		float scaledDensity = dm.scaledDensity;
		int densityDpi = dm.densityDpi;
		float xdpi = dm.xdpi;
		float ydpi = dm.ydpi;
		s += "he absolute width of the display in pixels: " + String.valueOf(screenWidth) + "\n";
		s += "The absolute height of the display in pixels: " + String.valueOf(screenHeight) + "\n";
		s += "The logical density of the display: " + String.valueOf(density) + "\n";
		s += "A scaling factor for fonts displayed on the display: " + String.valueOf(scaledDensity) + "\n";
		s += "The screen density expressed as dots-per-inch: " + String.valueOf(densityDpi) + "\n";
		s += "The exact physical pixels per inch of the screen in the X dimension: " + String.valueOf(xdpi) + "\n";
		s += "The exact physical pixels per inch of the screen in the Y dimension: " + String.valueOf(ydpi) + "\n";
		Log.d(TAG, s);
	}
	
	public void Print(final View v) {
		curView = v;
		Log.d(TAG, "class:" + v.getClass().getSimpleName() + " name:" + v.toString());
		int[] loc = new int[2];
		v.getLocationOnScreen(loc);
		Log.d(TAG, "x=" + loc[0] + "y=" + loc[1]);
		// Layout params hold the requested size, which can be the negative MATCH_PARENT or
		// WRAP_CONTENT constants rather than pixels; the real size is known only in the listener
		// below.
		ViewGroup.LayoutParams lp = v.getLayoutParams();
		Log.d(TAG, "w=" + lp.width + " h=" + lp.height);
		
		ViewTreeObserver vto = v.getViewTreeObserver();   
		// The listener reads curView and bLayout from this instance, so it reports the view this
		// instance last printed, and only once per instance; each listener removes itself after
		// its first layout pass.
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
	            @Override
	            public void onGlobalLayout() {
	            	v.getViewTreeObserver().removeGlobalOnLayoutListener(this);
	            	// log the real size only once, after the first layout pass
	            	if (bLayout == false) {
	            		bLayout = true;
		               Log.d(TAG, "class:" + curView.getClass().getSimpleName() + " name:" + curView.toString());
		               Log.d(TAG, "onGlobalLayout w=" + curView.getWidth() + " h=" + curView.getHeight());
	            	}
	            }
	    });		
		if (v instanceof TextView) {
			TextView t = (TextView) v;
			Log.d(TAG, "Text Size=" + t.getTextSize());
		}
	}
}
