/*
 * Shared singleton that resolves configuration strings. It checks a system property, then the
 * bundled /assets/configfile.properties, then a system property named by a "<name>.fallback"
 * entry. It then expands {name} placeholders recursively. Each getInstance call reloads the file
 * and recomputes the Dalvik flag.
 */
package com.framework.winsland.common;

import java.io.IOException;
import java.security.AccessControlException;
import java.util.Properties;

public class ConfigReader {

	private static final ConfigReader m_instance = new ConfigReader();

	public static ConfigReader getInstance() {
		// Rebuilt on every call, and all callers share and replace these same fields.
		m_instance.defaultProperty = new Properties();
		try {
			// The file loads only when the Dalvik runtime class exists; otherwise hx.dalvik is set
			// to "false".
			Class.forName("dalvik.system.VMRuntime");
			m_instance.defaultProperty
					.load(ConfigReader.class
							.getResourceAsStream("/assets/configfile.properties"));
		} catch (ClassNotFoundException cnfe) {
			m_instance.defaultProperty.setProperty("hx.dalvik", "false");
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
		m_instance.DALVIK = m_instance.getBoolean("hx.dalvik");
		return m_instance;
	}

	private Properties defaultProperty;
	private boolean DALVIK;

	public String getProperty(String name, String fallbackValue) {

		String value = fallbackValue;
		try {
			// With a non-null fallbackValue this never returns null, so the file and .fallback
			// lookups run only when fallbackValue is null.
			value = System.getProperty(name, fallbackValue);
			if (value == null) {
				value = defaultProperty.getProperty(name);
			}
			if (value == null) {
				String fallback = defaultProperty.getProperty(name
						+ ".fallback");
				if (fallback != null) {
					value = System.getProperty(fallback);
				}
			}
		} catch (AccessControlException ace) {
			value = fallbackValue;
		}
		return replace(value);
	}

	/** 将值中的 {name} 替换为对应属性的值 */
	private String replace(String value) {
		if (null != value) {
			String newValue = value;
			int openBrace;
			// One {…} pair is replaced per pass. "{base}/img" with base=srv becomes "srv/img", and
			// an unknown name inserts the text "null".
			openBrace = value.indexOf("{", 0);
			if (-1 != openBrace) {
				int closeBrace = value.indexOf("}", openBrace);
				if (closeBrace > openBrace + 1) {
					String name = value.substring(openBrace + 1, closeBrace);
					if (name.length() > 0) {
						newValue = value.substring(0, openBrace)
								+ getProperty(name)
								+ value.substring(closeBrace + 1);
					}
				}
			}
			// Recurses only while a pass changed the string, so text without placeholders ends the
			// recursion.
			if (!newValue.equals(value)) {
				value = replace(newValue);
			}
		}
		return value;
	}

	public boolean getBoolean(String name) {
		String value = getProperty(name);
		return Boolean.valueOf(value).booleanValue();
	}

	public int getIntProperty(String name) {
		String value = getProperty(name);
		int retval = -1;
		try {
			retval = Integer.parseInt(value);
		} catch (NumberFormatException nfe) {
		}
		return retval;
	}

	public int getIntProperty(String name, int fallbackValue) {
		String value = getProperty(name, String.valueOf(fallbackValue));
		// A present but non-numeric value yields -1, not fallbackValue.
		int retval = -1;

		try {
			retval = Integer.parseInt(value);
		} catch (NumberFormatException nfe) {
		}
		return retval;
	}

	public long getLongProperty(String name) {
		String value = getProperty(name);
		long retval = -1;
		try {
			retval = Long.parseLong(value);
		} catch (NumberFormatException nfe) {
		}
		return retval;
	}

	public String getProperty(String name) {
		return getProperty(name, null);
	}

	public boolean isDalvik() {
		return DALVIK;
	}
}
