/*
 * A TextView that turns on end ellipsizing at construction; maxLines itself comes from callers or
 * layout attributes.
 */
package com.lanbenor.aireader.ui;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Text that stops at its maxLines with an ellipsis at the end of the last line; changing
 * maxLines (folded 3, expanded 20) lays it out again.
 */
public class TextViewMoreLines extends TextView {

	public TextViewMoreLines(Context context) {
		// Routes views built in code through the constructor that sets the ellipsis.
		this(context, null);
	}

	public TextViewMoreLines(Context context, AttributeSet attrs) {
		super(context, attrs);
		setEllipsize(TextUtils.TruncateAt.END);
	}
}
