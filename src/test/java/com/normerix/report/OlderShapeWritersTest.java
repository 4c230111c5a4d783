/*
 * Runs TextShapeWriter and TableShapeWriter directly on shapes of an unsaved deck, using a
 * reporter that has no template file, then checks the filled text and rows.
 */
package com.normerix.report;

import static com.normerix.report.SoftenPPTXReporterTest.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.apache.poi.xslf.usermodel.XMLSlideShow;
import org.apache.poi.xslf.usermodel.XSLFSlide;
import org.apache.poi.xslf.usermodel.XSLFTable;
import org.apache.poi.xslf.usermodel.XSLFTextBox;
import org.junit.Test;

public class OlderShapeWritersTest {

	@Test
	public void fillTextAndRepeatATableRow() throws Exception {
		XSLFSlide slide = new XMLSlideShow().createSlide();
		XSLFTextBox box = Templates.textBox(slide, "soften:report", "${title} ok #${:idx}");
		// The placeholder is split over two runs, yet the writer still joins and fills it.
		XSLFTextBox split = Templates.textBox(slide, "soften:report:split", "A ${ti", "tle} B");
		// The ~1 suffix marks row 1 as the row repeated per item, numbered by ${:idx}.
		XSLFTable table = Templates.table(slide, "soften:items~1", 100, new String[] { "Name", "No" },
				new String[] { "${name}", "${:idx}" });
		SoftenPPTXReporter reporter = new SoftenPPTXReporter(null, map("report", map("title", "Q4"),
				"items", Arrays.asList(map("name", "pen"), map("name", "ink"))));

		new TextShapeWriter(box, reporter).write();
		new TextShapeWriter(split, reporter).write();
		new TableShapeWriter(table, reporter).write();
		assertEquals("Q4 ok #1", box.getText());
		assertEquals("A Q4 B", split.getText());
		assertEquals("Name|No|\npen|1|\nink|2|\n", Templates.rows(table));

		// A continuation table that fills its slide with the last item ends the paging.
		reporter.pauseIteration(new ArrayList<Object>(Collections.nCopies(40, map("name", "x"))), 20, null);
		// The [AutoPaging] name takes its rows from the paused list instead of a data key.
		XSLFTable next = Templates.table(new XMLSlideShow().createSlide(), "soften:[AutoPaging]~1", 100,
				new String[] { "Name" }, new String[] { "${name}" });
		new TableShapeWriter(next, reporter).write();
		// One header row plus twenty repeated rows.
		assertEquals(21, next.getNumberOfRows());
		assertNull(reporter.getPausedData());
	}
}
