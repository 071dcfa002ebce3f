/*
 * A TextWatcher that acts only after each change; editText must be the view it watches, since the
 * cursor is set there.
 */
package com.lanbenor.aireader.ui;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Keeps an EditText's text at most maxLen characters: whatever goes past it is cut off, and the
 * cursor goes to the end.
 */
public class MaxLengthWatcher implements TextWatcher {
	private int maxLen;
	private EditText editText;

	public MaxLengthWatcher(int maxLen, EditText editText) {
		this.maxLen = maxLen;
		this.editText = editText;
	}

	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	public void afterTextChanged(Editable s) {
		if (s.length() > maxLen) {
			// E.g. maxLen 10 and a paste to 13 chars removes indexes 10 to 12; the nested callback
			// this delete causes then sees 10 and stops.
			s.delete(maxLen, s.length());
			editText.setSelection(s.length());
		}
	}
}
