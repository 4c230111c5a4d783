/*
 * Wraps text in double quotes, escaping seven characters; the private constructor blocks
 * instances.
 */
package com.normerix.report;

public class StringUtils {

	private StringUtils() {
	}

	/**
	 * Double-quotes the text, escaping the characters that JsonUtils and KsonUtils un-escape.
	 */
	public static String toQuotedString(String text) {
		// Room for the text plus both quotes; a null text throws NullPointerException here.
		StringBuilder sb = new StringBuilder(text.length() + 2).append('"');
		for (int i = 0; i < text.length(); i++) {
			char ch = text.charAt(i);
			// Characters outside the seven escaped ones, other control characters included, are
			// copied raw.
			if (ch == '\t') sb.append("\\t");
			else if (ch == '\b') sb.append("\\b");
			else if (ch == '\n') sb.append("\\n");
			else if (ch == '\r') sb.append("\\r");
			else if (ch == '\f') sb.append("\\f");
			else if (ch == '"') sb.append("\\\"");
			else if (ch == '\\') sb.append("\\\\");
			else sb.append(ch);
		}
		return sb.append('"').toString();
	}
}
