/*
 * Converts maps, lists and objects with public getters to a compact text form with raw keys and
 * type-suffixed scalars, and parses that text back into HashMap, ArrayList and wrapper values.
 * toKson walks the structure, and writeValue writes each scalar or passes any other object back to
 * toKson. toObject is a single-pass character state machine. A stack holds the open containers,
 * and a KeyValue collects the key, raw value and type of the current entry until a comma or
 * closing bracket attaches it to the container on top. Objects read through getters come back as
 * maps keyed by property name.
 */
package com.normerix.report;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

/**
 * Java object to KSON format converters
 */
public class KsonUtils {
	private KsonUtils() {
	}

	/**
	 * Map keys are written as they are, with no quotes or escaping. A non-Map, non-List object is
	 * written as a map of its public no-argument get and is methods, in getMethods order, which
	 * the JDK leaves unspecified.
	 */
	@SuppressWarnings("unchecked")
	public static void toKson(Object obj, Writer out) throws IllegalAccessException,
			IllegalArgumentException, InvocationTargetException, IOException {
		if (obj instanceof Map) {
			Map<String, Object> map = (Map<String, Object>) obj;
			out.write('{');
			boolean isFirst = true;
			// isFirst puts a comma before every entry except the first.
			for (String key : map.keySet()) {
				if (isFirst)
					isFirst = false;
				else
					out.write(',');
				out.write(key);
				out.write(':');
				writeValue(map.get(key), out);
			}
			out.write('}');

		} else if (obj instanceof List) {
			List<Object> list = (List<Object>) obj;
			out.write('[');
			boolean isFirst = true;
			for (Object value : list) {
				if (isFirst)
					isFirst = false;
				else
					out.write(',');
				writeValue(value, out);
			}
			out.write(']');
		} else {
			out.write('{');
			boolean isFirst = true;
			for (Method method : obj.getClass().getMethods()) {
				String methodName = method.getName();
				if (methodName.equals("getClass"))
					continue;
				if (methodName.startsWith("get") && methodName.length() > 3
						&& method.getParameterTypes().length == 0) {
					if (isFirst) {
						isFirst = false;
					} else
						out.write(',');
					// The property name is the getter name after "get" with its first letter
					// lowercased, so getTotalCount gives totalCount.
					out.write(Character.toLowerCase(methodName.charAt(3)));
					if (methodName.length() > 4)
						out.write(methodName.substring(4));
					out.write(':');
					writeValue(method.invoke(obj), out);
				} else if (methodName.startsWith("is") && methodName.length() > 2
						&& method.getParameterTypes().length == 0) {
					if (isFirst)
						isFirst = false;
					else
						out.write(',');
					// Names starting with "is" are handled the same way, so isActive gives active.
					out.write(Character.toLowerCase(methodName.charAt(2)));
					if (methodName.length() > 3)
						out.write(methodName.substring(3));
					out.write(':');
					writeValue(method.invoke(obj), out);
				}
			}
			out.write('}');
		}

	}

	// Scalar values are written as "value;type"; null and nested objects carry no type suffix
	private static void writeValue(Object value, Writer out) throws IOException,
			IllegalAccessException, IllegalArgumentException, InvocationTargetException {
		// isPrimitive decides whether a ";type" suffix follows. An Integer 5 gives 5;int, 'A'
		// gives 65;char, a Date gives its epoch milliseconds then ;date, and a String or Enum
		// gives its quoted toString then ;string.
		boolean isPrimitive = true;
		if (value == null) {
			out.write("null");
			isPrimitive = false;
		} else if (value.getClass().isPrimitive() || value instanceof Integer
				|| value instanceof Long || value instanceof Float || value instanceof Double
				|| value instanceof Boolean || value instanceof Short || value instanceof Byte)
			out.write(value.toString());
		else if (value instanceof Character)
			out.write("" + (int) ((Character) value).charValue());
		else if (value instanceof String || value instanceof Enum)
			out.write(StringUtils.toQuotedString(value.toString()));
		else if (value instanceof Date)
			out.write("" + ((Date) value).getTime());
		else {
			isPrimitive = false;
			toKson(value, out);
		}
		if (isPrimitive) {
			out.write(';');
			out.write(getTypeName(value));
		}
	}

	/**
	 * Picks the suffix that KeyValue.toObject reads back; any value not matched here, including
	 * String and Enum, gets "string", which toObject returns as raw text.
	 */
	private static String getTypeName(Object value) {
		if (value instanceof Integer)
			return "int";
		if (value instanceof Long)
			return "long";
		if (value instanceof Float)
			return "float";
		if (value instanceof Double)
			return "double";
		if (value instanceof Character)
			return "char";
		if (value instanceof Date)
			return "date";
		if (value instanceof Boolean)
			return "boolean";
		return "string";
	}

	/**
	 * For {a:1;int}, '{' pushes an entry holding a new HashMap and ':' starts an entry keyed a.
	 * Then ';' stores the text 1, and '}' takes int as the type, puts a->1 in the map and pops the
	 * root entry, whose map is returned.
	 */
	public static Object toObject(Reader in) throws IOException {
		char[] b = new char[1024];
		Stack<KeyValue> stack = new Stack<KeyValue>();
		KeyValue curValue = null;
		StringBuilder sb = new StringBuilder();
		// isSpecial is set by a backslash inside quotes and covers only the next character.
		// isInQuot makes separators and whitespace inside quotes plain text.
		boolean isSpecial = false;
		boolean isInQuot = false;
		int len = 0;
		int cnt = 0;
		char ch = 0;

		try {

			// read returns -1 at end of stream. A token may be split across chunks, since all
			// parse state lives outside the loop.
			while ((len = in.read(b)) > 0) {
				for (int i = 0; i < len; i++) {
					ch = b[i];
					// cnt is the 1-based position of the current character across all chunks, used
					// only in error messages.
					cnt++;
					if (isSpecial) {
						if (ch == 't')
							sb.append('\t');
						else if (ch == 'b')
							sb.append('\b');
						else if (ch == 'n')
							sb.append('\n');
						else if (ch == 'r')
							sb.append('\r');
						else if (ch == 'f')
							sb.append('\f');
						else if (ch == '\'')
							sb.append('\'');
						else if (ch == '"')
							sb.append('\"');
						else if (ch == '\\')
							sb.append('\\');
						else
							throw new RuntimeException("Invalid JSON format(at " + cnt
									+ "): special character: \\" + ch);
						isSpecial = false;
					} else if (isInQuot) {
						if (ch == '"')
							isInQuot = false;
						else if (ch == '\\')
							isSpecial = true;
						else
							sb.append(ch);
					} else if (ch == '"')
						isInQuot = true;
					else if (ch == ':') {
						// A colon opens a new entry and takes the buffered text, quoted or not, as
						// its key.
						curValue = new KeyValue();
						curValue.key = sb.toString();
						sb.setLength(0);
					} else if (ch == ';') {
						// The raw value stays a String until its type is known. With no colon
						// before it, the entry has no key, as for a list element.
						if (curValue == null)
							curValue = new KeyValue();
						curValue.value = sb.toString();
						sb.setLength(0);
					} else if (ch == '{' || ch == '[') {
						// The container replaces the pending entry's value, so a key read before
						// it, as in a:{...}, stays with it while the entry waits on the stack.
						if (curValue == null) {
							curValue = new KeyValue();
						}
						if (ch == '{')
							curValue.value = new HashMap<String, Object>();
						else
							curValue.value = new ArrayList<Object>();
						stack.push(curValue);
						curValue = null;
					} else if (ch == ',') {
						// Text left after the semicolon is the type name. A bare null has no
						// semicolon, so "null" lands here as the type with a null value, and
						// toObject returns null.
						if (sb.length() > 0) {
							if (curValue == null)
								curValue = new KeyValue();
							curValue.type = sb.toString().trim();
							sb.setLength(0);
						}
						// With no pending entry, the top of the stack is popped and attached to
						// the container below it.
						if (curValue == null) {
							curValue = stack.pop();
						}
						// Entries without a key go to a parent list and keyed entries go to a
						// parent map.
						if (curValue.key == null)
							addValueToParentList(stack, curValue);
						else
							putValueToParentMap(stack, curValue);
						curValue = null;
					} else if (ch == '}') {
						if (sb.length() > 0) {
							if (curValue == null)
								curValue = new KeyValue();
							curValue.type = sb.toString().trim();
							sb.setLength(0);
						}
						// An empty map such as {} leaves no pending entry, so the closed map
						// itself becomes the pending entry for its parent. Otherwise the last
						// entry is stored before the map is popped, and ']' does the same for
						// lists.
						if (curValue == null) {
							curValue = stack.pop();
						} else {
							if (curValue.key == null)
								throw new RuntimeException(
										"Invalid KSON format: null key at " + cnt);
							putValueToParentMap(stack, curValue);
							curValue = stack.pop();
						}
					} else if (ch == ']') {
						if (sb.length() > 0) {
							if (curValue == null)
								curValue = new KeyValue();
							curValue.type = sb.toString().trim();
							sb.setLength(0);
						}
						if (curValue == null) {
							curValue = stack.pop();
						} else {
							addValueToParentList(stack, curValue);
							curValue = stack.pop();
						}
					} else if (!Character.isWhitespace(ch)) {
						sb.append(ch);
					}
				}
			}
		} catch (Exception e) {
			// Any failure in the loop, including the escape error above, an empty stack from
			// unbalanced brackets or a bad number, surfaces only as this message with the
			// position.
			throw new RuntimeException("Unknown invalid KSON format at " + cnt);
		}
		// After the last closing bracket the pending entry is the root container. Empty input
		// leaves null, and a bare scalar returns its raw text unconverted.
		if (curValue == null)
			throw new RuntimeException("Unknown invalid KSON format at " + cnt);
		return curValue.value;
	}

	@SuppressWarnings("unchecked")
	private static void addValueToParentList(Stack<KeyValue> stack, KeyValue curValue) {
		((List<Object>) stack.peek().value).add(curValue.toObject());
	}

	@SuppressWarnings("unchecked")
	private static void putValueToParentMap(Stack<KeyValue> stack, KeyValue curValue) {
		// A duplicate key replaces the earlier value.
		Map<String, Object> map = (Map<String, Object>) stack.peek().value;
		map.put(curValue.key, curValue.toObject());
	}

	/**
	 * Holds one entry while it is parsed. key is null for list elements and the root, value is raw
	 * text or a new HashMap or ArrayList, and type is the suffix text.
	 */
	private static class KeyValue {
		String key;
		Object value;
		String type;

		/**
		 * Converts the raw text by its suffix, so 65 with char gives 'A'. A null or unknown type
		 * returns value unchanged, which keeps strings as text and containers as built.
		 */
		Object toObject() {
			if ("int".equals(type))
				return new Integer(value.toString());
			if ("long".equals(type))
				return new Long(value.toString());
			if ("float".equals(type))
				return new Float(value.toString());
			if ("double".equals(type))
				return new Double(value.toString());
			if ("char".equals(type))
				return new Character((char) Integer.parseInt(value.toString()));
			if ("date".equals(type))
				return new Date(Long.parseLong(value.toString()));
			if ("boolean".equals(type))
				return new Boolean(value.toString());
			return value;
		}

		@Override
		public String toString() {
			return (key == null ? "" : key + ":") + value;
		}
	}
}
