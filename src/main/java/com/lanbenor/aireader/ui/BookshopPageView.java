/*
 * Callbacks each bookshop page implements so the main activity can start, stop, and forward
 * updates and events to it.
 */
package com.lanbenor.aireader.ui;

import com.framework.winsland.common.bean.LanbenorError;

import java.util.Observable;

public interface BookshopPageView {

	abstract public void onStart();

	abstract public void onDestory();

	abstract public void onUpdate(Observable observable, Object data);

	abstract public void onEvent(int msgCode, boolean success, Object data, LanbenorError error);

}
