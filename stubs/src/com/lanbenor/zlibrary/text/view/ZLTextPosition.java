/*
 * Stand-in for the vendored e-book engine: a position in the text as paragraph, element and
 * char index.
 */
package com.lanbenor.zlibrary.text.view;

public abstract class ZLTextPosition {
	public abstract int getParagraphIndex();

	public abstract int getElementIndex();

	public abstract int getCharIndex();
}
