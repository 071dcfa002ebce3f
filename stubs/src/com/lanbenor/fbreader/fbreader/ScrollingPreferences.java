/*
 * Stand-in for the vendored e-book engine's scrolling preferences: the page-turn animation,
 * kept in SharedPreferences. ZLAndroidApplication creates it in onCreate.
 */
package com.lanbenor.fbreader.fbreader;

import android.content.Context;
import android.content.SharedPreferences;

import com.lanbenor.zlibrary.core.view.ZLView;

public class ScrollingPreferences {
	private static ScrollingPreferences ourInstance;

	public static ScrollingPreferences Instance() {
		return ourInstance;
	}

	public static class Option {
		private final SharedPreferences myPreferences;

		Option(SharedPreferences preferences) {
			myPreferences = preferences;
		}

		public ZLView.Animation getValue() {
			return ZLView.Animation.valueOf(myPreferences.getString("Animation", ZLView.Animation.slide.name()));
		}

		public void setValue(ZLView.Animation value) {
			myPreferences.edit().putString("Animation", value.name()).commit();
		}
	}

	public final Option AnimationOption;

	public ScrollingPreferences(Context context) {
		AnimationOption = new Option(context.getSharedPreferences("Scrolling", Context.MODE_PRIVATE));
		ourInstance = this;
	}
}
