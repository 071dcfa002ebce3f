/*
 * Draws a row of dots that marks the current page out of a set count, with one dot in the selected
 * colour and the rest in the normal colour. Count, spacing, radius and both colours come from XML
 * attributes, with the field values as defaults. next and previous move the selection with
 * wrap-around, and each change calls invalidate to redraw. onMeasure sizes the view to fit the row
 * unless the parent fixes its size.
 */
package com.lanbenor.aireader.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.lanbenor.zlibrary.ui.android.R;

public class PageIndicator extends View {
	private int count = 5;
	private int selected = 0;

	private float space = 9f;
	private float radius = 9f;
	private int point_normal_color = 0xff666666;
	private int point_selected_color = 0xff000000;
	Paint paint = new Paint();
	
	public PageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);

		TypedArray array = context.obtainStyledAttributes(attrs,
				R.styleable.PageIndicator);
		count = array.getInteger(R.styleable.PageIndicator_count, count);
		space = array.getDimension(R.styleable.PageIndicator_dotSpace, space);
		radius = array.getDimension(R.styleable.PageIndicator_radius, radius);
		point_normal_color = array.getColor(R.styleable.PageIndicator_unselectedColor, point_normal_color);
		point_selected_color = array.getColor(R.styleable.PageIndicator_selectedColor, point_selected_color);
		array.recycle();
		
		Log.i("MobilePad", "count="+count+",space="+space+",radius="+radius+",point_normal_color="+point_normal_color+",point_selected_color="+point_selected_color);
	}
	/**
	 * No range check is made: a value outside 0..count-1 leaves every dot in the normal colour.
	 */
	public void setSelected(int selected) {
		this.selected = selected;
		invalidate();
	}
	public void setCount(int count) {
		this.count = count;
		invalidate();
	}
	/**
	 * Wraps around: with count 5, next from 4 goes to 0 and previous from 0 goes to 4.
	 */
	public void next(){
		if (selected < count - 1){
			selected++;
		}else{
			selected = 0;
		}
		invalidate();
	}
	public void previous(){
		if (selected > 0){
			selected--;
		}else{
			selected = count-1;
		}
		invalidate();
	}
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		paint.setAntiAlias(true);
		// x centres the row in the view width: width 200, count 5, radius 9 and space 9 give a
		// 126-pixel row and x = 37. Each centre is then left padding plus x plus radius plus i
		// steps of 2*radius+space, so 46, 73, 100 and on with no padding.
		float x = (getWidth() - (radius * 2 * count + space * (count - 1)))
				/ 2f;
		for (int i = 0; i < count; i++) {
			if (i == selected) {
				paint.setColor(point_selected_color);
			} else {
				paint.setColor(point_normal_color);
			}
			canvas.drawCircle(getPaddingLeft() + x + radius +i*(space + radius + radius), getHeight()/2, radius, paint);
		}
	
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int measuredWidth = measureWidth(widthMeasureSpec);
		int measuredHeight = measureHeight(heightMeasureSpec);
		setMeasuredDimension(measuredWidth, measuredHeight);
	}

	private int measureWidth(int measureSpec) {
		int result = 0;
		
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);
		// EXACTLY keeps the parent's size; otherwise the natural row width is used, capped by the
		// parent's limit under AT_MOST.
		if (specMode == MeasureSpec.EXACTLY) {
			
			result = specSize;
		} else {
			
			// Example: count 5, radius 9 and space 9 give 90+36+1=127 plus padding, the row onDraw
			// centres. The +1 offsets the truncation of the float sum.
			result = (int) (getPaddingLeft() + getPaddingRight()
					+ (radius * 2 * count) + ((count - 1) * space) + 1);
			if (specMode == MeasureSpec.AT_MOST) {
				
				result = Math.min(result, specSize);
			}
		}
		return result;
	}

	private int measureHeight(int measureSpec) {
		int result = 0;
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);
		if (specMode == MeasureSpec.EXACTLY) {

			result = specSize;
		} else {
			// Fits one dot's diameter plus vertical padding: radius 9 gives 19 with no padding,
			// capped under AT_MOST.
			result = (int) (2 * radius + getPaddingTop() + getPaddingBottom() + 1);
			if (specMode == MeasureSpec.AT_MOST) {

				result = Math.min(result, specSize);
			}
		}
		return result;
	}
}
