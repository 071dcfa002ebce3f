/*
 * Debug helpers gated by a private flag that starts false. While it is off, getCallerStack returns
 * null and Assert never throws.
 */
package com.framework.winsland.common.debug;

import java.util.ArrayList;

public class Debugger {

	private static boolean debug = false;

	public static StackTraceElement[] getCallerStack() {
		StackTraceElement[] elements;

		if (Debugger.debug) {
			ArrayList<StackTraceElement> ret = new ArrayList<StackTraceElement>();
			try {
				// force an exception to capture the current stack trace
				final int i = 3 / 0;
			} catch (Exception e) {
				StackTraceElement[] ste = e.getStackTrace();
				// Frames 0 and 1 are this method and its caller, so the result starts at the
				// caller's caller.
				for (int n = 2; n < ste.length; n++) {
					ret.add(ste[n]);
				}
			}
			elements = ret.toArray(new StackTraceElement[ret.size()]);
		} else {
			elements = null;
		}
		return elements;
	}

	public static void Assert(boolean bCondition, String msg) {
		if (Debugger.debug) {
			if (!bCondition) {
				throw new DebuggerError(msg);
			}
		}
	}
}
