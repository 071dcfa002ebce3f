/*
 * Shows a spinning loading screen inside an activity, then stops it with an optional message and
 * retry action. startLoading replaces the activity's content with the loading layout and sets the
 * image and text fields that every other method uses, so it must run first.
 */
package com.lanbenor.aireader.ui.widget;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.framework.winsland.R;

public class LoadingPage {
	private ImageView loadingImage;
	private TextView loading_txt;
	private RotateAnimation mAnimation = null;
	private Activity activity = null;

	public LoadingPage(Activity activity) {
		this.activity = activity;
	}

	public void startLoading() {
		// Replaces the whole content view of the activity, so the screen shown before is gone
		// until the caller sets a new one.
		activity.setContentView(R.layout.ar_loading_bar);

		LayoutInflater.from(activity);

		loadingImage = (ImageView) activity.findViewById(R.id.loading_image);
		// RELATIVE_TO_SELF with 0.5f spins the image around its own centre. One turn takes 800 ms
		// and repeats until stopAnimation clears it.
		mAnimation = new RotateAnimation(0f, 359f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		mAnimation.setInterpolator(new LinearInterpolator());
		mAnimation.setRepeatCount(Animation.INFINITE);
		mAnimation.setDuration(800);
		mAnimation.setFillAfter(true);
		// Clears any animation still on the image before the new one starts.
		loadingImage.clearAnimation();
		loadingImage.startAnimation(mAnimation);
		loading_txt = (TextView) activity.findViewById(R.id.loading_txt);
		loading_txt.setText("加载中...");
	}

	public void startAnimation() {
		loadingImage.startAnimation(mAnimation);
	}
	
	public void stopAnimation() {
		loadingImage.clearAnimation();
	}
	
	/**
	 * A null text keeps the current message.
	 */
	public void setLoadingText(String text) {
		if (text != null){
			loading_txt.setText(text);
		} 
	}
	
	
	public void stopLoading() {
		stopAnimation();
	}

	public void stopLoading(String text) {
		stopAnimation();
		setLoadingText(text);
	}

	/**
	 * The message view itself becomes the retry target, and the listener stays until it is
	 * replaced.
	 */
	public void stopLoading(String text, OnClickListener retryOnClick) {
		stopAnimation();
		setLoadingText(text);
		loading_txt.setOnClickListener(retryOnClick);
	}
	

}
