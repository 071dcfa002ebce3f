/*
 * Adding 0.5 before the int cast rounds non-negative results: 3 dp at density 1.5 is 4.5, plus 0.5
 * gives 5.
 */
package com.framework.winsland.common.util;

import android.content.Context;

public class Dip2pxUtil {

	/**
	 * 说明：dp转px，按屏幕密度四舍五入
	 */
	public static int dip2px(Context context, float dpValue) {
		float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}
}
