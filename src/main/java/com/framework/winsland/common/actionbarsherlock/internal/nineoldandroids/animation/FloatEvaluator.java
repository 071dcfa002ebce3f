package com.framework.winsland.common.actionbarsherlock.internal.nineoldandroids.animation;

/**
 * Linear interpolation over any Number; the result is always a Float.
 */
public class FloatEvaluator implements TypeEvaluator<Number> {

    /**
     * This function returns the result of linearly interpolating the start and end values, with
     * <code>fraction</code> representing the proportion between the start and end values. The
     * calculation is a simple parametric calculation: <code>result = x0 + t * (x1 - x0)</code>,
     * where <code>x0</code> is <code>startValue</code>, <code>x1</code> is <code>endValue</code>,
     * and <code>t</code> is <code>fraction</code>.
     *
     * @param fraction   The fraction from the starting to the ending values
     * @param startValue The start value.
     * @param endValue   The end value.
     * @return A linear interpolation between the start and end values, given the
     * <code>fraction</code> parameter.
     */
    public Float evaluate(float fraction, Number startValue, Number endValue) {
        // A null start or end value throws NullPointerException when unboxed.
        float startFloat = startValue.floatValue();
        // Example: start 10, end 20, fraction 0.25 gives 10 + 0.25 * 10 = 12.5; fractions outside
        // 0..1 extrapolate past the ends.
        return startFloat + fraction * (endValue.floatValue() - startFloat);
    }
}
