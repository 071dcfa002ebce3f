package com.framework.winsland.common.actionbarsherlock.app;

import android.app.Fragment;

/**
 * 说明：Fragment基类，基于平台Fragment。
 */
public abstract class SherlockFragment extends Fragment {
}
