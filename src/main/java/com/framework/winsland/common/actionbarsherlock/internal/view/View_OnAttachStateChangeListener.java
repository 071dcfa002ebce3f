package com.framework.winsland.common.actionbarsherlock.internal.view;

import android.view.View;

/**
 * @hide
 */
public interface View_OnAttachStateChangeListener {
    /**
     * Called when a view is attached to a window; v is that view.
     */
    public void onViewAttachedToWindow(View v);

    /**
     * Called when a view is detached from a window.
     *
     * @param v The view that was detached from a window
     */
    public void onViewDetachedFromWindow(View v);

}
