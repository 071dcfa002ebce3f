/*
 * Overlays a spinner and a grey one-line message onto an activity's content, placing both with
 * padding inside oversized layout boxes. The static show builds and attaches them; instance
 * methods then toggle both together or swap the text.
 */
package com.framework.lanbenor.common.widget;

import android.app.Activity;
import android.graphics.Color;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class WaitingBar {

	private ProgressBar progressBar = null;
	private TextView infoText = null;
	private WaitingBar(Activity activity,String waitInfo){
		final int HEIGHT = 60;
		final int PROGRESSBAR_WIDTH = 60;
		progressBar = new ProgressBar(activity);
		infoText = new TextView(activity);

		TextPaint paint = infoText.getPaint();
		// Measured with the TextView's own paint, in pixels, so the width matches what it renders.
		int TEXT_WIDTH = (int) paint.measureText(waitInfo);
		final int LAYOUT_WIDTH = PROGRESSBAR_WIDTH + TEXT_WIDTH + 16;

		DisplayMetrics dm = new DisplayMetrics(); 
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm); 

		int screenWidth = dm.widthPixels; 
		int screenHeight = dm.heightPixels;

		// Centre the bar horizontally, a quarter of the way down the screen
		int left = (screenWidth - LAYOUT_WIDTH)/2;
		int top = screenHeight/4; 
		// The box must include the padding, otherwise the padded spinner would be clipped.
		FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(
				left+PROGRESSBAR_WIDTH,top+HEIGHT); 
		progressBar.setPadding(left, top, 0, 0);
		activity.addContentView(progressBar, param);

		infoText.setTextColor(Color.GRAY);
		infoText.setText(waitInfo);
		infoText.setSingleLine();
		infoText.setGravity(Gravity.CENTER_VERTICAL);

		param = new FrameLayout.LayoutParams(
				left+10+PROGRESSBAR_WIDTH+TEXT_WIDTH,top+HEIGHT); 
		// The text starts 10 pixels right of the spinner's box.
		infoText.setPadding(left+10+PROGRESSBAR_WIDTH, top, 0, 0);
		activity.addContentView(infoText, param);
	}

	public static WaitingBar show(Activity activity,String waitInfo){
		return new WaitingBar(activity,waitInfo);
	}

	public void show(String waitInfo){
		infoText.setText(waitInfo);
		show();
	}

	public void show(){
		infoText.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.VISIBLE);
	}

	public void dismiss(){
		// Views stay attached while GONE, so show() can bring them back.
		infoText.setVisibility(View.GONE);
		progressBar.setVisibility(View.GONE);
	}
}
