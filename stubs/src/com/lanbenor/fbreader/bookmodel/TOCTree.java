/*
 * Stand-in for the vendored e-book engine's table of contents: one node per heading of the
 * book, nested by heading level, each referring to the heading's paragraph.
 */
package com.lanbenor.fbreader.bookmodel;

import java.util.ArrayList;
import java.util.List;

public class TOCTree {
	public final TOCTree Parent;
	final int Level;
	private final String myText;
	private final Reference myReference;
	private final List<TOCTree> mySubTrees = new ArrayList<TOCTree>();

	TOCTree(TOCTree parent, String text, int paragraphIndex, int level) {
		Parent = parent;
		myText = text;
		myReference = new Reference(paragraphIndex);
		Level = level;
		if (parent != null) {
			parent.mySubTrees.add(this);
		}
	}

	public boolean hasChildren() {
		return !mySubTrees.isEmpty();
	}

	public List<TOCTree> subTrees() {
		return mySubTrees;
	}

	public String getText() {
		return myText;
	}

	public Reference getReference() {
		return myReference;
	}

	public static class Reference {
		public final int ParagraphIndex;

		Reference(int paragraphIndex) {
			ParagraphIndex = paragraphIndex;
		}
	}
}
