package com.framework.winsland.common.actionbarsherlock.view;

/**
 * Interface for use with action items whose views wish to participate in various collapsing
 * behaviors.
 */
public interface CollapsibleActionView {
    /**
     * Called when the action view has been expanded by the user action.
     */
    public void onActionViewExpanded();

    /**
     * Called when the action view has been collapsed by the user action.
     */
    public void onActionViewCollapsed();
}
