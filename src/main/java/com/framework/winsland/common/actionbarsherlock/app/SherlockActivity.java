/*
 * Subclasses get getSupportActionBar, which simply returns the platform getActionBar(), null when
 * the theme has no window action bar.
 */
package com.framework.winsland.common.actionbarsherlock.app;

import android.app.ActionBar;

import com.framework.winsland.common.BaseActivity;

/**
 * 说明：带ActionBar的Activity基类，ActionBar即平台的ActionBar（主题需带窗口ActionBar）。
 */
public abstract class SherlockActivity extends BaseActivity {

	public ActionBar getSupportActionBar() {
		return getActionBar();
	}
}
