/*
 * Prints the stack trace into a StringWriter through a PrintWriter; the flush makes sure all of it
 * is in the buffer before the text is returned.
 */
package com.framework.winsland.common.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public class JavaUtil {

	/**
	 * 说明：返回异常的完整堆栈文本（含cause链）
	 */
	public static String getDetailFromThrowable(Throwable e) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		e.printStackTrace(pw);
		pw.flush();
		return sw.toString();
	}
}
