package com.framework.winsland.common.actionbarsherlock.app;

import android.app.Activity;

/**
 * 说明：可承载Fragment的Activity基类（平台Activity自带Fragment支持）。
 */
public abstract class SherlockFragmentActivity extends Activity {
}
