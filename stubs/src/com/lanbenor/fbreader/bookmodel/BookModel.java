/*
 * Stand-in for the vendored e-book engine's book model: the paragraphs of a book's XHTML
 * (one per block element, whitespace collapsed, entities decoded) and a TOCTree built from
 * its headings h1..h6.
 */
package com.lanbenor.fbreader.bookmodel;

import android.text.Html;

import com.lanbenor.fbreader.library.Book;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BookModel {
	private static final Pattern TOKEN = Pattern.compile(
			"<(/?)([a-zA-Z][a-zA-Z0-9]*)[^>]*>|<!--.*?-->|<[!?][^>]*>|([^<]+)", Pattern.DOTALL);
	private static final Pattern BLOCK = Pattern.compile(
			"p|div|br|li|tr|td|dd|dt|pre|blockquote|title|body|h[1-6]");

	public final Book Book;
	public final TOCTree TOCTree = new TOCTree(null, null, -1, 0);
	private final List<String> myParagraphs = new ArrayList<String>();
	private final List<Boolean> myHeadings = new ArrayList<Boolean>();
	private TOCTree myLastHeading = TOCTree;

	public BookModel(Book book, String xhtml) {
		Book = book;
		final StringBuilder text = new StringBuilder();
		int level = 0;
		boolean inHead = false;
		final Matcher m = TOKEN.matcher(xhtml);
		while (m.find()) {
			if (m.group(3) != null) {
				if (!inHead) {
					text.append(m.group(3));
				}
			} else if (m.group(2) != null) {
				final String tag = m.group(2).toLowerCase();
				final boolean open = m.group(1).length() == 0;
				if (tag.equals("head")) {
					inHead = open;
				} else if (BLOCK.matcher(tag).matches()) {
					addParagraph(text.toString(), level);
					text.setLength(0);
					level = open && tag.charAt(0) == 'h' && tag.length() == 2 ? tag.charAt(1) - '0' : 0;
				}
			}
		}
		addParagraph(text.toString(), level);
	}

	private void addParagraph(String raw, int level) {
		String s = raw.replaceAll("\\s+", " ").trim();
		if (s.indexOf('&') >= 0) {
			s = Html.fromHtml(s).toString().trim();
		}
		if (s.length() == 0) {
			return;
		}
		if (level > 0) {
			while (myLastHeading != TOCTree && myLastHeading.Level >= level) {
				myLastHeading = myLastHeading.Parent;
			}
			myLastHeading = new TOCTree(myLastHeading, s, myParagraphs.size(), level);
		}
		myParagraphs.add(s);
		myHeadings.add(level > 0);
	}

	/** The main text has no id (only footnote texts have one). */
	public String getId() {
		return null;
	}

	public int getParagraphsNumber() {
		return myParagraphs.size();
	}

	public String getParagraph(int index) {
		return myParagraphs.get(index);
	}

	public boolean isHeading(int index) {
		return myHeadings.get(index);
	}
}
