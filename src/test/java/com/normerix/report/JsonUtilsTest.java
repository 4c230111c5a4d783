/*
 * Checks that text written by JsonUtils.toJson reads back through toObject, that hand-written text
 * parses, and that a stray brace fails with its position; the parser is expected to return every
 * scalar as a String.
 */
package com.normerix.report;

import static com.normerix.report.SoftenPPTXReporterTest.map;
import static org.junit.Assert.assertEquals;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class JsonUtilsTest {

	/**
	 * Its getters getName and isSold are expected to appear as the keys name and sold.
	 */
	public static class Bean {
		public String getName() {
			return "pen";
		}

		public boolean isSold() {
			return true;
		}
	}

	@Test
	public void toJsonWritesMapsListsAndGettersThatToObjectReadsBackAsStrings() throws Exception {
		StringWriter out = new StringWriter();
		JsonUtils.toJson(map("text", "tab\tquote\"slash\\line\n", "list", Arrays.asList(1, 2.5, 'c', null),
				"bean", new Bean(), "small", Arrays.asList((short) 5, (byte) 1, TimeUnit.SECONDS)), out);

		Object parsed = JsonUtils.toObject(new StringReader(out.toString()));
		// Numbers, chars, enums and booleans come back as their text, and a null list element as
		// the text null.
		assertEquals(map("text", "tab\tquote\"slash\\line\n", "list", Arrays.asList("1", "2.5", "c", "null"),
				"bean", map("name", "pen", "sold", "true"), "small", Arrays.asList("5", "1", "SECONDS")), parsed);
	}

	@Test
	public void toObjectReadsNestedTextWithEscapes() throws Exception {
		// Keys need no quotes, a backslash-apostrophe escape yields an apostrophe, and the empty
		// object under c becomes an empty map.
		Object parsed = JsonUtils.toObject(new StringReader("{ a : [ 1, { b : \"it\\'s\\b\\f\\r\" } ], c : { } }"));
		assertEquals(map("a", Arrays.asList("1", map("b", "it's\b\f\r")), "c", map()), parsed);
	}

	@Test
	public void malformedTextFailsWithItsPosition() throws Exception {
		try {
			JsonUtils.toObject(new StringReader("{a:1}}"));
			throw new AssertionError("parsed");
		} catch (RuntimeException e) {
			// Position 6 is the second closing brace, counted from 1.
			assertEquals("Unknown invalid JSON format at 6", e.getMessage());
		}
	}
}
