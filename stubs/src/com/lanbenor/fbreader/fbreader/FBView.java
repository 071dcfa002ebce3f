/*
 * Stand-in for the vendored e-book engine's text view: the open book's paragraphs in a
 * scrolling TextView, paged by taps, with positions as paragraph / element (the word of the
 * paragraph) / char (the offset in that word), a selection and found-text highlights.
 * Taps and long presses run the reader's actions "previousPage", "nextPage", "menu" and
 * "SelectionPopup" (with the selection's top and bottom y).
 */
package com.lanbenor.fbreader.fbreader;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lanbenor.fbreader.bookmodel.BookModel;
import com.lanbenor.zlibrary.core.view.ZLView;
import com.lanbenor.zlibrary.text.view.ZLTextWordCursor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FBView extends ScrollView {
	private final FBReaderApp myReader;
	private final TextView myText;
	private final GestureDetector myGestures;
	private BookModel myModel;
	private int[] myStarts = new int[0];
	private int myStart;
	private boolean myScrollPending;
	private final Object mySelection = new BackgroundColorSpan(0xFF99CCFF);
	private int mySelectionStart, mySelectionEnd;
	private final List<Object> myFoundSpans = new ArrayList<Object>();
	private final List<Integer> myFound = new ArrayList<Integer>();
	private int myFoundIndex;

	FBView(Context context, FBReaderApp reader) {
		super(context);
		myReader = reader;
		myText = new TextView(context);
		myText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		myText.setTextColor(0xFF000000);
		myText.setLineSpacing(0, 1.3f);
		myText.setPadding(24, 0, 24, 0);
		myText.setText("", TextView.BufferType.SPANNABLE);
		setBackgroundColor(0xFFF5ECD7);
		addView(myText);
		myGestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				final float x = e.getX() * 3 / getWidth();
				myReader.runAction(x < 1 ? "previousPage" : x >= 2 ? "nextPage" : "menu");
				return true;
			}

			@Override
			public void onLongPress(MotionEvent e) {
				selectParagraphAt(e.getY());
			}
		});
	}

	void setModel(BookModel model) {
		myModel = model;
		final SpannableStringBuilder text = new SpannableStringBuilder();
		myStarts = new int[model.getParagraphsNumber()];
		for (int i = 0; i < myStarts.length; ++i) {
			if (i > 0) {
				text.append('\n');
			}
			myStarts[i] = text.length();
			text.append(model.getParagraph(i));
			if (model.isHeading(i)) {
				text.setSpan(new StyleSpan(Typeface.BOLD), myStarts[i], text.length(), 0);
			}
		}
		myText.setText(text, TextView.BufferType.SPANNABLE);
		mySelectionStart = mySelectionEnd = 0;
		myFound.clear();
		myFoundSpans.clear();
		gotoOffset(0);
	}

	public BookModel getModel() {
		return myModel;
	}

	public ZLTextWordCursor getStartCursor() {
		if (myStarts.length == 0) {
			return new ZLTextWordCursor(0, 0, 0);
		}
		final int p = paragraphOf(myStart);
		final String s = myModel.getParagraph(p);
		int word = 0, wordStart = 0;
		for (int i = 1; i <= myStart - myStarts[p] && i < s.length(); ++i) {
			if (isWordStart(s, i)) {
				++word;
				wordStart = i;
			}
		}
		return new ZLTextWordCursor(p, word, myStart - myStarts[p] - wordStart);
	}

	public void gotoPosition(int paragraph, int element, int charIndex) {
		if (myStarts.length == 0) {
			return;
		}
		final int p = Math.max(0, Math.min(paragraph, myStarts.length - 1));
		final String s = myModel.getParagraph(p);
		int offset = 0;
		for (int i = 0, word = -1; i < s.length(); ++i) {
			if (isWordStart(s, i) && ++word == element) {
				offset = Math.min(i + charIndex, s.length());
				break;
			}
		}
		gotoOffset(myStarts[p] + offset);
	}

	private static boolean isWordStart(String s, int i) {
		return !Character.isWhitespace(s.charAt(i)) && (i == 0 || Character.isWhitespace(s.charAt(i - 1)));
	}

	private int paragraphOf(int offset) {
		final int p = Arrays.binarySearch(myStarts, offset);
		return p >= 0 ? p : Math.max(0, -p - 2);
	}

	private void gotoOffset(int offset) {
		myStart = offset;
		myScrollPending = true;
		requestLayout();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		final Layout layout = myText.getLayout();
		if (layout != null && myScrollPending) {
			myScrollPending = false;
			scrollTo(0, layout.getLineTop(layout.getLineForOffset(myStart)));
		}
	}

	@Override
	protected void onScrollChanged(int x, int y, int oldX, int oldY) {
		super.onScrollChanged(x, y, oldX, oldY);
		final Layout layout = myText.getLayout();
		if (layout != null && !myScrollPending) {
			final int line = layout.getLineForVertical(y);
			if (line != layout.getLineForOffset(myStart)) {
				myStart = layout.getLineStart(line);
			}
		}
	}

	/** Scrolls one screen on (sliding, or at once for any other animation); false at the end (or start) of the text. */
	public boolean turnPage(boolean forward) {
		if (!canScrollVertically(forward ? 1 : -1)) {
			return false;
		}
		final int dy = (forward ? 1 : -1) * (getHeight() - myText.getLineHeight());
		if (ScrollingPreferences.Instance().AnimationOption.getValue() == ZLView.Animation.slide) {
			smoothScrollBy(0, dy);
		} else {
			scrollBy(0, dy);
		}
		return true;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		myGestures.onTouchEvent(event);
		return super.dispatchTouchEvent(event);
	}

	private void selectParagraphAt(float y) {
		final Layout layout = myText.getLayout();
		if (layout == null || myStarts.length == 0) {
			return;
		}
		final int p = paragraphOf(layout.getLineStart(layout.getLineForVertical((int) y + getScrollY())));
		clearSelection();
		mySelectionStart = myStarts[p];
		mySelectionEnd = myStarts[p] + myModel.getParagraph(p).length();
		((Spannable) myText.getText()).setSpan(mySelection, mySelectionStart, mySelectionEnd,
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		myReader.runAction("SelectionPopup",
				layout.getLineTop(layout.getLineForOffset(mySelectionStart)) - getScrollY(),
				layout.getLineBottom(layout.getLineForOffset(mySelectionEnd)) - getScrollY());
	}

	public String getSelectedText() {
		return myText.getText().subSequence(mySelectionStart, mySelectionEnd).toString();
	}

	public void clearSelection() {
		((Spannable) myText.getText()).removeSpan(mySelection);
		mySelectionStart = mySelectionEnd = 0;
	}

	/** Highlights every occurrence (ignoring case) and goes to the first on or after this page; returns the count. */
	public int search(String pattern) {
		clearFindResults();
		final Spannable text = (Spannable) myText.getText();
		final String s = text.toString().toLowerCase();
		pattern = pattern.toLowerCase();
		myFoundIndex = -1;
		for (int i = s.indexOf(pattern); pattern.length() > 0 && i >= 0; i = s.indexOf(pattern, i + pattern.length())) {
			final Object span = new BackgroundColorSpan(0xFFFFFF00);
			text.setSpan(span, i, i + pattern.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			myFoundSpans.add(span);
			myFound.add(i);
			if (i < myStart) {
				++myFoundIndex;
			}
		}
		findNext();
		return myFound.size();
	}

	public void findNext() {
		gotoFound(1);
	}

	public void findPrevious() {
		gotoFound(-1);
	}

	private void gotoFound(int step) {
		if (!myFound.isEmpty()) {
			myFoundIndex = (myFoundIndex + step + myFound.size()) % myFound.size();
			gotoOffset(myFound.get(myFoundIndex));
		}
	}

	public void clearFindResults() {
		for (Object span : myFoundSpans) {
			((Spannable) myText.getText()).removeSpan(span);
		}
		myFoundSpans.clear();
		myFound.clear();
	}
}
