/*
 * Stand-in for the vendored e-book engine: a position that does not change.
 */
package com.lanbenor.zlibrary.text.view;

public class ZLTextFixedPosition extends ZLTextPosition {
	public ZLTextFixedPosition(int paragraphIndex, int elementIndex, int charIndex) {
		super(paragraphIndex, elementIndex, charIndex);
	}
}
