/*
 * Error thrown by Debugger.Assert. Because it is an Error, not an Exception, catch (Exception)
 * blocks do not stop it.
 */
package com.framework.winsland.common.debug;

public class DebuggerError extends Error {

	private static final long serialVersionUID = -1675139221065644626L;

	public DebuggerError() {
		super();
	}

	public DebuggerError(String detailMessage) {
		super(detailMessage);
	}

	public DebuggerError(Throwable throwable) {
		super(throwable);
	}

	public DebuggerError(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

}
