/*
 * A HorizontalScrollView whose alpha, when AnimatorProxy.NEEDS_PROXY holds, is read and set
 * through an AnimatorProxy wrapping this view rather than through the platform's own alpha, and
 * that proxy is also attached as the view's animation.
 */
package com.framework.winsland.common.actionbarsherlock.internal.nineoldandroids.widget;

import android.content.Context;
import android.view.View;
import android.widget.HorizontalScrollView;

import com.framework.winsland.common.actionbarsherlock.internal.nineoldandroids.view.animation.AnimatorProxy;

public class NineHorizontalScrollView extends HorizontalScrollView {

    private final AnimatorProxy mProxy = AnimatorProxy.NEEDS_PROXY ? AnimatorProxy.wrap(this) : null;

    public NineHorizontalScrollView(Context context) {
        super(context);
    }

    @Override
    public void setVisibility(int visibility) {
        // With a proxy, GONE drops the animation and VISIBLE reattaches the proxy, while INVISIBLE
        // leaves it as it is.
        if (mProxy != null) {
            if (visibility == View.GONE) {
                clearAnimation();
            } else if (visibility == View.VISIBLE) {
                setAnimation(mProxy);
            }
        }
        super.setVisibility(visibility);
    }

    public float getAlpha() {
        return AnimatorProxy.NEEDS_PROXY ? mProxy.getAlpha() : super.getAlpha();
    }

    public void setAlpha(float alpha) {
        if (AnimatorProxy.NEEDS_PROXY) {
            mProxy.setAlpha(alpha);
        } else {
            super.setAlpha(alpha);
        }
    }
}
