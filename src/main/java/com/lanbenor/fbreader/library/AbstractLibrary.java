/*
 * Declares the callback that reports a library change; BookAdded is its only code.
 */
package com.lanbenor.fbreader.library;

public abstract class AbstractLibrary {
	public interface ChangeListener {
		public enum Code {
			BookAdded
		}

		void onLibraryChanged(Code code);
	}
}
