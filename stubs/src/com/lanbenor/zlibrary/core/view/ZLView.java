/*
 * Stand-in for the vendored e-book engine's view base: only the page-turn animation kinds.
 */
package com.lanbenor.zlibrary.core.view;

public abstract class ZLView {
	public static enum Animation {
		curl, slide
	}
}
