/*
 * A bare View with only the inflation constructor; it neither draws nor handles anything itself.
 */
package com.lanbenor.aireader.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * The flowing view a FlowIndicator follows. Nothing in the app places one; only the type and its
 * switch listener, which FlowIndicator extends, are needed.
 */
public class ViewFlow extends View {

	public ViewFlow(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Callback given the view switched to and its position in the flow.
	 */
	public interface ViewSwitchListener {
		void onSwitched(View view, int position);
	}
}
