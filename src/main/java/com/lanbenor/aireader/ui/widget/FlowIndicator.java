/*
 * Indicator contract that follows a ViewFlow's view switches and scroll positions.
 */
package com.lanbenor.aireader.ui.widget;

public interface FlowIndicator extends ViewFlow.ViewSwitchListener{
	
	public void setViewFlow(ViewFlow view);


	public void onScrolled(int h, int v, int oldh, int oldv);

}
