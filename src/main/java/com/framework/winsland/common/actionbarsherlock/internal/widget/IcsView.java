package com.framework.winsland.common.actionbarsherlock.internal.widget;

import android.view.View;

final class IcsView {
    private IcsView() {
    }

    /**
     * @hide
     * <p/>
     * Return the full state of the view's measured dimensions encoded with
     * {@link View#MEASURED_STATE_TOO_SMALL} if necessary. The measured width and measured height are
     * combined this way to avoid needing to pass around two integers or defining a new wrapper
     * class.
     *
     * @param view The view being measured
     * @return A full view dimension including state.
     */
    public static int getMeasuredStateInt(View view) {
        int width = view.getMeasuredWidth();
        int height = view.getMeasuredHeight();
        // Width keeps only its state bits.
        width &= View.MEASURED_STATE_MASK;
        // Height's state bits move down by MEASURED_HEIGHT_STATE_SHIFT so they sit below the
        // width's and both fit in one int.
        height >>= View.MEASURED_HEIGHT_STATE_SHIFT;
        return width | (height & (View.MEASURED_STATE_MASK >> View.MEASURED_HEIGHT_STATE_SHIFT));
    }
}
