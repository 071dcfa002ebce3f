/*
 * Stand-in for the vendored e-book engine's application object: the one live reader
 * (Instance()) and its actions by id, which the reading screen's menus, taps and popup
 * buttons run.
 */
package com.lanbenor.zlibrary.core.application;

import java.util.HashMap;

public abstract class ZLApplication {
	private static ZLApplication ourInstance;

	public static ZLApplication Instance() {
		return ourInstance;
	}

	private final HashMap<String, ZLAction> myIdToActionMap = new HashMap<String, ZLAction>();

	protected ZLApplication() {
		ourInstance = this;
	}

	public final void addAction(String actionId, ZLAction action) {
		myIdToActionMap.put(actionId, action);
	}

	public final boolean isActionVisible(String actionId) {
		final ZLAction action = myIdToActionMap.get(actionId);
		return action != null && action.isVisible();
	}

	public final void runAction(String actionId, Object... params) {
		final ZLAction action = myIdToActionMap.get(actionId);
		if (action != null && action.isVisible()) {
			action.run(params);
		}
	}

	public static abstract class ZLAction {
		public boolean isVisible() {
			return true;
		}

		protected abstract void run(Object... params);
	}
}
