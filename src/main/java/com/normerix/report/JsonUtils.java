/*
 * Converts between Java objects and a loose JSON-like text. toJson walks maps, lists and
 * getter-based objects recursively, and writeValue decides for each value whether to print it
 * bare, quote it or recurse back into toJson. toObject reads characters in blocks and builds
 * nested HashMap and ArrayList values on a stack of KeyValue holders. An opening brace or bracket
 * pushes a container, and separators and closers attach the pending value to the container on top.
 * The last container closed is returned, and every scalar comes back as a String, quoted or not.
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

public class JsonUtils {

    private JsonUtils() {
        // for prevent to be instanciated.
    }

    /**
     * Writes a map, a list or a POJO (through its getters and is-methods) as JSON-like text.<br/>
     * Keys are written as they are, without quotes.<br/>
     * Characters, strings, dates and enums are written as quoted strings.
     */
    public static void toJson(Object obj, Writer out) throws IllegalAccessException, IllegalArgumentException, InvocationTargetException, IOException {
    	// Keys are written raw, with no quotes or escaping, so the output looks like {name:"x"};
    	// entry order follows the map's own keySet.
    	if (obj instanceof Map) { // via.HashMap
    		@SuppressWarnings("unchecked")
			Map<String, Object> map = (Map<String, Object>) obj;
            out.write('{');
            boolean isFirst = true;
            for (String key: map.keySet()) {
                if (isFirst) isFirst = false; else out.write(',');
                out.write(key);
                out.write(':');
                writeValue(map.get(key), out);
            }
            out.write('}');
        } else if (obj instanceof List) { // via.ArrayList
    		@SuppressWarnings("unchecked")
			List<Object> list = (List<Object>) obj;
            out.write('[');
            boolean isFirst = true;
            for (Object value: list) {
                if (isFirst) isFirst = false; else out.write(',');
                writeValue(value, out);
            }
            out.write(']');
        } else { // via.POJO
            out.write('{');
            boolean isFirst = true;
            // Public methods, inherited ones included, are scanned in whatever order getMethods
            // returns, which the JDK leaves undefined, so property order can vary between runs.
            for (Method method: obj.getClass().getMethods()) {
                String methodName = method.getName();
                if ("getClass".equals(methodName)) continue;
                if (methodName.startsWith("get") && methodName.length() > 3 && method.getParameterTypes().length == 0) {
                    if (isFirst) isFirst = false; else out.write(',');
                    // The property name is the method name minus its prefix with the first letter
                    // lowered: getFirstName gives firstName and getX gives x, where the length
                    // check skips the empty tail.
                    out.write(Character.toLowerCase(methodName.charAt(3)));
                    if (methodName.length() > 4) out.write(methodName.substring(4));
                    out.write(':');
                    writeValue(method.invoke(obj), out);
                } else if (methodName.startsWith("is") && methodName.length() > 2 && method.getParameterTypes().length == 0) {
                	if (isFirst) isFirst = false; else out.write(',');
                    out.write(Character.toLowerCase(methodName.charAt(2)));
                    if (methodName.length() > 3) out.write(methodName.substring(3));
                    out.write(':');
                    writeValue(method.invoke(obj), out);
                }
            }
            out.write('}');
        }
    }

    /**
     * Null prints as the word null, and boxed numbers and Boolean print through toString.
     * Characters, strings, dates and enums are quoted from their toString text, so a Date is not
     * formatted. Anything else, including other Number types such as BigDecimal, recurses into
     * toJson as a map, list or getter object.
     */
    private static void writeValue(Object value, Writer out) throws IOException, IllegalAccessException, IllegalArgumentException, InvocationTargetException {
        if (value == null) {
            out.write("null");
        } else if (value.getClass().isPrimitive() || value instanceof Integer || value instanceof Long || 
        		value instanceof Float || value instanceof Double || value instanceof Boolean ||
        		value instanceof Short || value instanceof Byte) {
            out.write(value.toString());
        } else if (value instanceof Character || value instanceof String || value instanceof Date || value instanceof Enum) {
            out.write(StringUtils.toQuotedString(value.toString()));
        } else {
            toJson(value, out);
        }
    }

    /**
     * Parses JSON-like text into maps and lists. Single values are kept as strings.
     */
    public static Object toObject(Reader in) throws IOException {
        // Parser state lives outside the block loop, so a token split across two 1024-char reads
        // still parses.
        char[] b = new char[1024];
    	// Each entry is an open container plus the key it will be stored under in its parent,
    	// which is null inside a list or at the root.
    	Stack<KeyValue> stack = new Stack<KeyValue>();

    	KeyValue curValue = null;
        StringBuilder sb = new StringBuilder();
        boolean isSpecial = false, isInQuot = false;
        int len = 0, cnt = 0;
        char ch = 0;
        try {
        	while ((len = in.read(b)) > 0) {
        		for (int i = 0; i < len; i++) {
        			ch = b[i];
        			cnt++;

        			// Parse JSON.
        			if (isSpecial) { // For quoted string only.
        				// Only these escape letters are accepted; any other, including u, throws.
        				if (ch == 't') sb.append('\t'); // tab
        				else if (ch == 'b') sb.append('\b'); // backspace
        				else if (ch == 'n') sb.append('\n'); // newline
        				else if (ch == 'r') sb.append('\r'); // carriage return
        				else if (ch == 'f') sb.append('\f'); // form feed
        				else if (ch == '\'') sb.append('\''); // single quote
        				else if (ch == '\"') sb.append('\"'); // double quote
        				else if (ch == '\\') sb.append('\\');
        				else throw new RuntimeException("Invalid JSON format(at " + cnt + "): special character: \\" + ch);
        				isSpecial = false;
        			} else if (isInQuot) {
            			if (ch == '\"') isInQuot = false;
            			else if (ch == '\\') isSpecial = true;
            			else sb.append(ch);
        			} else if (ch == '\"') { // Quoted strings
        				isInQuot = true;
        			} else if (ch == ':') { // Key-value separator
        				// The text gathered so far becomes the key of a new pending entry, which
        				// the following value or container then fills.
        				curValue = new KeyValue();
        				curValue.key = sb.toString();
        				sb.setLength(0);
        			} else if (ch == '{' || ch == '[') {
        				if (curValue == null) curValue = new KeyValue();
        				if (ch == '{') {
        					curValue.value = new HashMap<String, Object>();
        				} else {
        					curValue.value = new ArrayList<Object>();
        				}
        				stack.push(curValue);
        				curValue = null;
        			} else if (ch == ',') { // Value separator
        				// Bare text before a comma becomes a string value, so in [1,2] the 1 is
        				// stored as "1".
        				if (sb.length() > 0) {
        					if (curValue == null) curValue = new KeyValue();
            				curValue.value = sb.toString();
            				sb.setLength(0);
        				}

        				// add value to list or map.
        				if (curValue == null) curValue = stack.pop();
        				if (curValue.key == null) {
        					addValueToParentList(stack, curValue);
        				} else {
        					putValueToParentMap(stack, curValue);
        				}
        				curValue = null;
        			} else if (ch == '}') {
        				if (sb.length() > 0) {
        					if (curValue == null) curValue = new KeyValue();
            				curValue.value = sb.toString();
            				sb.setLength(0);
        				}

        				// With nothing pending, as in {}, the brace just pops the map, which
        				// becomes the pending value.
        				if (curValue == null) {
        					curValue = stack.pop();
        				} else {
                			// Inside braces a value must have followed a colon, so a keyless one
                			// throws.
                			if (curValue.key == null) {
                				throw new RuntimeException("Invalid JSON format: null key at " + cnt);
                			}
            				// Trace for {a:[1,2]}: the closing bracket pops the list holder keyed
            				// a, then this brace puts a=["1","2"] into the map on top and pops
            				// that map as the result.
            				putValueToParentMap(stack, curValue);

            				// close the current map.
            				curValue = stack.pop();
        				}
        			} else if (ch == ']') {
        				if (sb.length() > 0) {
        					if (curValue == null) curValue = new KeyValue();
            				curValue.value = sb.toString();
            				sb.setLength(0);
        				}

        				// add value to list.
        				if (curValue == null) {
        					curValue = stack.pop();
        				} else {
            				addValueToParentList(stack, curValue);

            				// close the current list.
            				curValue = stack.pop();
        				}
        			} else if (!Character.isWhitespace(ch)) {
        				// Whitespace outside quotes is dropped, so a b reads as ab.
        				sb.append(ch);
        			}
        		}
        	}
        } catch (Exception e) {
        	// Every exception from the loop, including the format errors above, a pop on an empty
        	// stack and a failed cast, is reported with this generic message and the position
        	// only.
        	throw new RuntimeException("Unknown invalid JSON format at " + cnt);
        }
        // A bare top-level scalar such as 5 never opens or closes a container, so it is rejected
        // here.
        if (curValue == null) throw new RuntimeException("Unknown invalid JSON format at " + cnt);
        return curValue.value;
    }

    /**
     * Peeks rather than pops, so the parent stays open for further elements; the top entry must
     * hold a List.
     */
    @SuppressWarnings("unchecked")
	private static void addValueToParentList(Stack<KeyValue> stack, KeyValue curValue) {
    	((List<Object>) stack.peek().value).add(curValue.value);
	}

	/**
	 * A repeated key overwrites the earlier value.
	 */
	@SuppressWarnings("unchecked")
	private static void putValueToParentMap(Stack<KeyValue> stack, KeyValue curValue) {
    	((Map<String, Object>) stack.peek().value).put(curValue.key, curValue.value);
	}

	private static class KeyValue {
        String key;
        Object value;

        @Override
        public String toString() {
            return (key == null ? "" : key + ":") + value;
        }
    }
}
