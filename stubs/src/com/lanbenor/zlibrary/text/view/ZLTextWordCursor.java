/*
 * Stand-in for the vendored e-book engine: the view's cursor on a word, which moves as the
 * reader pages.
 */
package com.lanbenor.zlibrary.text.view;

public class ZLTextWordCursor extends ZLTextPosition {
	public ZLTextWordCursor(int paragraphIndex, int elementIndex, int charIndex) {
		moveTo(paragraphIndex, elementIndex, charIndex);
	}

	public void moveTo(int paragraphIndex, int elementIndex, int charIndex) {
		myParagraphIndex = paragraphIndex;
		myElementIndex = elementIndex;
		myCharIndex = charIndex;
	}
}
