/*
 * Adds itself to the given root at construction and starts GONE, so a panel only needs to build it
 * and toggle visibility.
 */
package com.lanbenor.android.fbreader;

import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

/**
 * A row of buttons laid over the reader's text, at the bottom or floating in the middle; hidden
 * until its panel shows it.
 */
public class PopupWindow extends LinearLayout {
	public static enum Location {
		Bottom, Floating
	}

	private final FBReader myActivity;

	public PopupWindow(FBReader activity, RelativeLayout root, Location location, boolean fillWidth) {
		super(activity);
		myActivity = activity;
		setBackgroundColor(0xCC333333);
		final RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(
				fillWidth ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		// Bottom pins it to the root's bottom edge and Floating centers it vertically; both are
		// centered horizontally, and fillWidth stretches it across the root.
		p.addRule(location == Location.Bottom ? RelativeLayout.ALIGN_PARENT_BOTTOM : RelativeLayout.CENTER_VERTICAL);
		p.addRule(RelativeLayout.CENTER_HORIZONTAL);
		root.addView(this, p);
		setVisibility(GONE);
	}

	public FBReader getActivity() {
		return myActivity;
	}
}
