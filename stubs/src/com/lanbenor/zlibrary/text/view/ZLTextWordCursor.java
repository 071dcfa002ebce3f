/*
 * Stand-in for the vendored e-book engine: the view's cursor on a word, made afresh as the
 * reader pages.
 */
package com.lanbenor.zlibrary.text.view;

public class ZLTextWordCursor extends ZLTextPosition {
	public ZLTextWordCursor(int paragraphIndex, int elementIndex, int charIndex) {
		super(paragraphIndex, elementIndex, charIndex);
	}
}
