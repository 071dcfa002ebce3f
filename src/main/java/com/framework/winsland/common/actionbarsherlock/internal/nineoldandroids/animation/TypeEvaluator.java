package com.framework.winsland.common.actionbarsherlock.internal.nineoldandroids.animation;

/**
 * Implementations map an animation fraction to a value of type T between the two endpoints.
 */
public interface TypeEvaluator<T> {

    /**
     * Returns the value for the given <code>fraction</code> of the way from the start value
     * to the end value.
     *
     * @param fraction   The fraction from the starting to the ending values
     * @param startValue The start value.
     * @param endValue   The end value.
     * @return The value for the given <code>fraction</code>.
     */
    T evaluate(float fraction, T startValue, T endValue);

}
