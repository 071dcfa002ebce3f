/*
 * Lets a view take and drop listeners that are told when it attaches to or detaches from a window.
 */
package com.framework.winsland.common.actionbarsherlock.internal.view;

/**
 * @hide
 */
public interface View_HasStateListenerSupport {
    public void addOnAttachStateChangeListener(
            View_OnAttachStateChangeListener listener);

    public void removeOnAttachStateChangeListener(
            View_OnAttachStateChangeListener listener);
}
