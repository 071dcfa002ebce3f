/*
 * Gives a View an alpha that can be set on any API level. wrap attaches one zero-length,
 * fill-after Animation per View and reuses it for later calls. setAlpha stores the value and
 * invalidates the view, and each draw then calls applyTransformation, which copies mAlpha into the
 * Transformation.
 */
package com.framework.winsland.common.actionbarsherlock.internal.nineoldandroids.view.animation;

import android.os.Build;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

/**
 * 说明：API 11以前的View没有setAlpha，用一个常驻的Animation在绘制时施加透明度。
 */
public final class AnimatorProxy extends Animation {

	public static final boolean NEEDS_PROXY = Build.VERSION.SDK_INT < 11;

	/**
	 * Weak keys let a View be collected, and since each proxy refers to its View only weakly, the
	 * map value does not keep its key alive.
	 */
	private static final WeakHashMap<View, AnimatorProxy> PROXIES = new WeakHashMap<View, AnimatorProxy>();

	private final WeakReference<View> mView;
	private float mAlpha = 1;

	public static AnimatorProxy wrap(View view) {
		AnimatorProxy proxy = PROXIES.get(view);
		if (proxy == null) {
			proxy = new AnimatorProxy(view);
			PROXIES.put(view, proxy);
		}
		return proxy;
	}

	private AnimatorProxy(View view) {
		// Zero duration with fill-after keeps the transformation applied on every draw after the
		// animation ends.
		setDuration(0);
		setFillAfter(true);
		view.setAnimation(this);
		mView = new WeakReference<View>(view);
	}

	public float getAlpha() {
		return mAlpha;
	}

	public void setAlpha(float alpha) {
		// An unchanged alpha skips the redraw.
		if (mAlpha != alpha) {
			mAlpha = alpha;
			View view = mView.get();
			if (view != null) {
				view.invalidate();
			}
		}
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		t.setAlpha(mAlpha);
	}
}
