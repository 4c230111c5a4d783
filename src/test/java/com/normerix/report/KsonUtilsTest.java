/*
 * Checks KsonUtils round trips: values written by toKson keep their Java types when read back by
 * toObject, except shorts, bytes and enums, which become strings; malformed text fails with its
 * position.
 */
package com.normerix.report;

import static com.normerix.report.SoftenPPTXReporterTest.map;
import static org.junit.Assert.assertEquals;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class KsonUtilsTest {

	@Test
	public void eachTypeTagComesBackAsItsJavaType() throws Exception {
		// One value per supported type, plus a null value and a list holding nulls and a nested
		// map, so equals compares each restored type.
		Map<String, Object> data = map("int", 7, "long", 8L, "float", 1.5f, "double", 2.25, "char", 'k',
				"date", new Date(1700000000000L), "boolean", true, "string", "a;b \"q\"\n", "none", null,
				"list", Arrays.asList(null, 1, map("x", 2L), null));
		StringWriter out = new StringWriter();
		KsonUtils.toKson(data, out);

		assertEquals(data, KsonUtils.toObject(new StringReader(out.toString())));
	}

	@Test
	public void shortsBytesAndEnumsAreWrittenAsStrings() throws Exception {
		StringWriter out = new StringWriter();
		KsonUtils.toKson(map("short", (short) 5, "byte", (byte) 1, "unit", TimeUnit.SECONDS), out);

		assertEquals(map("short", "5", "byte", "1", "unit", "SECONDS"), KsonUtils.toObject(new StringReader(out.toString())));
	}

	@Test
	public void malformedTextFailsWithItsPosition() throws Exception {
		try {
			KsonUtils.toObject(new StringReader("{a:1;int}}"));
			throw new AssertionError("parsed");
		} catch (RuntimeException e) {
			// Position 10 is the extra closing brace, counted from 1.
			assertEquals("Unknown invalid KSON format at 10", e.getMessage());
		}
	}
}
