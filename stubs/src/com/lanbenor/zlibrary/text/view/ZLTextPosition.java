/*
 * Stand-in for the vendored e-book engine: a position in the text as paragraph, element and
 * char index.
 */
package com.lanbenor.zlibrary.text.view;

public abstract class ZLTextPosition {
	protected int myParagraphIndex;
	protected int myElementIndex;
	protected int myCharIndex;

	protected ZLTextPosition(int paragraphIndex, int elementIndex, int charIndex) {
		myParagraphIndex = paragraphIndex;
		myElementIndex = elementIndex;
		myCharIndex = charIndex;
	}

	public int getParagraphIndex() {
		return myParagraphIndex;
	}

	public int getElementIndex() {
		return myElementIndex;
	}

	public int getCharIndex() {
		return myCharIndex;
	}
}
