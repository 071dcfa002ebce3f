/*
 * setMainProgress clamps the value and invalidates the view; onDraw then paints a full
 * half-transparent black track and a white arc over it, inside the largest square centred in the
 * view.
 */
package com.lanbenor.aireader.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Round download progress over a shelf cover: a ring that fills clockwise from the top as the
 * progress goes from 0 to 100 percent.
 */
public class CircleProgress extends View {
	private int mainProgress = 0;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF oval = new RectF();

	public CircleProgress(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setStyle(Paint.Style.STROKE);
	}

	public void setMainProgress(int percent) {
		// Out-of-range values are clamped: 150 draws as 100 and -5 as 0.
		mainProgress = Math.max(0, Math.min(100, percent));
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float size = Math.min(getWidth(), getHeight());
		float stroke = size / 10;
		float left = (getWidth() - size) / 2 + stroke;
		float top = (getHeight() - size) / 2 + stroke;
		// The oval is inset by one stroke width, and the stroke is centred on it, so the ring
		// stays inside the square. For example, a 200x100 view gives size 100 and stroke 10, so
		// the oval runs from (60,10) to (140,90).
		oval.set(left, top, left + size - 2 * stroke, top + size - 2 * stroke);
		paint.setStrokeWidth(stroke);
		paint.setColor(0x80000000);
		canvas.drawArc(oval, 0, 360, false, paint);
		paint.setColor(Color.WHITE);
		// The sweep starts at -90 degrees, the top, and runs clockwise: 25 percent gives
		// 25*360/100f = 90 degrees.
		canvas.drawArc(oval, -90, mainProgress * 360 / 100f, false, paint);
	}
}
