package com.normerix.report;

import static com.normerix.report.SoftenPPTXReporterTest.map;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.apache.poi.xslf.usermodel.XMLSlideShow;
import org.apache.poi.xslf.usermodel.XSLFSlide;
import org.apache.poi.xslf.usermodel.XSLFTable;
import org.apache.poi.xslf.usermodel.XSLFTextBox;
import org.junit.Test;

public class OlderShapeWritersTest {

	@Test
	public void fillTextAndRepeatATableRow() throws Exception {
		XSLFSlide slide = new XMLSlideShow().createSlide();
		XSLFTextBox box = Templates.textBox(slide, "soften:report", "${title} ok");
		XSLFTable table = Templates.table(slide, "soften:items~1", 100, new String[] { "Name", "No" },
				new String[] { "${name}", "${:idx}" });
		SoftenPPTXReporter reporter = new SoftenPPTXReporter(null, map("report", map("title", "Q4"),
				"items", Arrays.asList(map("name", "pen"), map("name", "ink"))));

		new TextShapeWriter(box, reporter).write();
		new TableShapeWriter(table, reporter).write();
		assertEquals("Q4 ok", box.getText());
		assertEquals("Name|No|\npen|1|\nink|2|\n", Templates.rows(table));
	}
}
