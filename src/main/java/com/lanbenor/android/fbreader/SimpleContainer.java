/*
 * A FrameLayout with only the Context constructor, so it can be built in code but not inflated
 * from XML.
 */
package com.lanbenor.android.fbreader;

import android.content.Context;
import android.widget.FrameLayout;

/** A plain container view that an activity can take as its whole content. */
public class SimpleContainer extends FrameLayout {
	public SimpleContainer(Context context) {
		super(context);
	}
}
