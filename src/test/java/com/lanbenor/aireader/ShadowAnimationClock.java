/*
 * Replaces AnimationUtils' clock in tests so each read advances Robolectric's system clock by one
 * millisecond and returns the new uptime.
 */
package com.lanbenor.aireader;

import android.os.SystemClock;
import android.view.animation.AnimationUtils;

import java.time.Duration;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * Test host (registered in robolectric.properties): the animation clock moves on 1 ms each time it
 * is read, as real time does while a scroll or fling computes its next step. Robolectric's clock
 * stands still while the main looper runs, so a scroller that posts itself again (the shop's
 * banner gallery, advanced by its timer) would otherwise never end.
 */
@Implements(AnimationUtils.class)
public class ShadowAnimationClock {

	@Implementation
	protected static long currentAnimationTimeMillis() {
		// Advancing before reading means successive calls never repeat a value, for example 1000
		// then 1001, so a scroller always sees time pass.
		ShadowSystemClock.advanceBy(Duration.ofMillis(1));
		return SystemClock.uptimeMillis();
	}
}
