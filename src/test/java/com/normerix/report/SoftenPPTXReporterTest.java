/*
 * Drives SoftenPPTXReporter end to end: each test builds a template deck with Templates, saves it
 * to a temporary file, reports to a file or stream and reopens the result to read shapes by name.
 * Shapes named soften:<key> are filled from the data entry of that key, while other shapes stay as
 * they were. The tests cover formatted placeholders, repeated and auto-paged table rows,
 * caller-supplied shape writer factories and bad input.
 */
package com.normerix.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.normerix.report.writer.ShapeWriter;
import com.normerix.report.writer.ShapeWriterFactory;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.sl.usermodel.TableCell.BorderEdge;
import org.apache.poi.xslf.usermodel.XMLSlideShow;
import org.apache.poi.xslf.usermodel.XSLFConnectorShape;
import org.apache.poi.xslf.usermodel.XSLFShape;
import org.apache.poi.xslf.usermodel.XSLFSlide;
import org.apache.poi.xslf.usermodel.XSLFTable;
import org.apache.poi.xslf.usermodel.XSLFTableCell;
import org.apache.poi.xslf.usermodel.XSLFTextShape;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.openxmlformats.schemas.presentationml.x2006.main.CTConnector;

public class SoftenPPTXReporterTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Builds a HashMap from alternating key and value arguments; a later duplicate key overwrites
	 * the earlier one and an odd argument count throws ArrayIndexOutOfBoundsException. The other
	 * test classes import it statically.
	 */
	static Map<String, Object> map(Object... keyValues) {
		Map<String, Object> map = new HashMap<>();
		for (int i = 0; i < keyValues.length; i += 2) {
			map.put((String) keyValues[i], keyValues[i + 1]);
		}
		return map;
	}

	/**
	 * TemporaryFolder.newFile fails if the file already exists, so each test may call this only
	 * once.
	 */
	private XMLSlideShow report(XMLSlideShow template, SoftenPPTXReporter reporter) throws IOException {
		reporter.setTemplate(Templates.save(template, tmp.newFile("template.pptx")));
		File out = tmp.newFile("report.pptx");
		reporter.report(out);
		return Templates.open(out);
	}

	private static String text(XMLSlideShow pptx, String shape) {
		return ((XSLFTextShape) Templates.shape(pptx.getSlides().get(0), shape)).getText();
	}

	@Test
	public void fillsTextShapesFromNamedDataAndRoot() throws Exception {
		XMLSlideShow template = new XMLSlideShow();
		XSLFSlide slide = template.createSlide();
		// Covers a key of the report map, a dotted path into another root entry, a number pattern,
		// the default and a given date pattern, a missing key, a list index past the end and the
		// shape's index.
		Templates.textBox(slide, "soften:report",
				"${title}|${meta.owner}|${amount:#,##0}|${day}|${day:dd.MM.yyyy}|${none}|${meta.tags.3}|#${:idx}");
		Templates.textBox(slide, "plain", "${title}");
		Map<String, Object> data = map("report", map("title", "Q4", "amount", 1234567,
				"day", new SimpleDateFormat("yyyy-MM-dd").parse("2026-12-01")), "meta", map("owner", "Kim", "tags", Arrays.asList("a")));
		SoftenPPTXReporter reporter = new SoftenPPTXReporter(null, data);
		reporter.setDefaultDateFormat(new SimpleDateFormat("yyyy/MM/dd"));

		XMLSlideShow pptx = report(template, reporter);
		// The missing key and the out-of-range index both print nothing, and ${:idx} gives 1 for a
		// shape that is not repeated.
		assertEquals("Q4|Kim|1,234,567|2026/12/01|01.12.2026|||#1", text(pptx, "soften:report"));
		// No soften: prefix, so the shape keeps its placeholder.
		assertEquals("${title}", text(pptx, "plain"));
	}

	@Test
	public void placeholderSplitOverTwoRunsKeepsOnlyTheTextAfterItsBrace() throws Exception {
		XMLSlideShow template = new XMLSlideShow();
		XSLFSlide slide = template.createSlide();
		// The first box breaks the placeholder right after ${, the second inside the key.
		Templates.textBox(slide, "soften:report", "A ${", "title} B");
		Templates.textBox(slide, "soften:report:split", "A ${ti", "tle} B");
		File file = Templates.save(template, tmp.newFile("template.pptx"));
		ByteArrayOutputStream out = new ByteArrayOutputStream();

		new SoftenPPTXReporter(file, map("report", map("title", "Q4"))).report(out);
		XMLSlideShow pptx = new XMLSlideShow(new ByteArrayInputStream(out.toByteArray()));
		assertEquals("A Q4 B", text(pptx, "soften:report"));
		assertEquals("A Q4 B", text(pptx, "soften:report:split"));
	}

	@Test
	public void repeatsTheMarkedRowPerItemAndFillsEveryRowOfAPlainTable() throws Exception {
		XMLSlideShow template = new XMLSlideShow();
		XSLFSlide slide = template.createSlide();
		Templates.table(slide, "soften:items~1", 10, new String[] { "No", "Name", "Price" },
				new String[] { "${:idx}", "${name}", "${price:#,##0}" });
		Templates.table(slide, "soften:info", 300, new String[] { "${name}" }, new String[] { "${price}" });
		List<Object> items = new ArrayList<>();
		for (String name : new String[] { "pen", "ink", "pad" }) {
			// Every name has three letters, so each price is 3000 and prints as 3,000.
			items.add(map("name", name, "price", name.length() * 1000));
		}

		XMLSlideShow pptx = report(template, new SoftenPPTXReporter(null,
				map("items", items, "info", map("name", "cap", "price", 7))));
		XSLFTable table = (XSLFTable) Templates.shape(pptx.getSlides().get(0), "soften:items~1");
		assertEquals("No|Name|Price|\n1|pen|3,000|\n2|ink|3,000|\n3|pad|3,000|\n", Templates.rows(table));
		// Row 3, the last copy of the repeated row, keeps the blue border of width 2 on every
		// edge.
		for (XSLFTableCell cell : table.getRows().get(3).getCells()) {
			for (BorderEdge edge : BorderEdge.values()) {
				assertEquals(Color.BLUE, cell.getBorderColor(edge));
				assertEquals(2.0, cell.getBorderWidth(edge), 0.01);
			}
		}
		XSLFTable info = (XSLFTable) Templates.shape(pptx.getSlides().get(0), "soften:info");
		// A table without ~ fills each of its rows once from the info map.
		assertEquals("cap|\n7|\n", Templates.rows(info));
	}

	/**
	 * Slide 1 holds the items table and slide 2, marked by a comment, a table named
	 * soften:[AutoPaging]~1; each item is the string x, so only ${:idx} shows in the rows.
	 */
	private XMLSlideShow autoPagingReport(int count) throws Exception {
		XMLSlideShow template = new XMLSlideShow();
		Templates.table(template.createSlide(), "soften:items~1", 100, new String[] { "No" }, new String[] { "${:idx}" });
		Templates.table(template.createSlide(), "soften:[AutoPaging]~1", 100, new String[] { "No" }, new String[] { "${:idx}" });
		File file = Templates.save(template, tmp.newFile("template" + count + ".pptx"));
		Templates.autoPaging(file, 2);
		File out = tmp.newFile("report" + count + ".pptx");
		new SoftenPPTXReporter(file, map("items", new ArrayList<>(Collections.nCopies(count, "x")))).report(out);
		return Templates.open(out);
	}

	/** The copies' numbers must run from 1 to count; 40 fills the second slide to its last row. */
	@Test(timeout = 60000)
	public void autoPagingContinuesAnOverflowingListOnCopiesOfTheCommentedSlide() throws Exception {
		// (count + 19) / 20 is count / 20 rounded up: 50 items need 3 slides, 40 need 2. The
		// timeout fails the test rather than letting endless paging hang it.
		for (int count : new int[] { 50, 40 }) {
			XMLSlideShow pptx = autoPagingReport(count);

			StringBuilder numbers = new StringBuilder();
			for (XSLFSlide slide : pptx.getSlides()) {
				// Each slide's first shape is its table; row 0 is the header, so numbering starts
				// at row 1.
				XSLFTable table = (XSLFTable) slide.getShapes().get(0);
				for (int i = 1; i < table.getNumberOfRows(); i++) {
					numbers.append(table.getCell(i, 0).getText()).append(',');
				}
			}
			StringBuilder expected = new StringBuilder();
			for (int i = 1; i <= count; i++) {
				expected.append(i).append(',');
			}
			assertEquals((count + 19) / 20, pptx.getSlides().size());
			assertEquals(expected.toString(), numbers.toString());
		}
	}

	@Test
	public void autoPagingSlideIsDroppedWhenNothingOverflows() throws Exception {
		XMLSlideShow pptx = autoPagingReport(3);
		// Three items fit on the first slide, so the commented slide is not kept.
		assertEquals(1, pptx.getSlides().size());
		assertEquals("No|\n1|\n2|\n3|\n", Templates.rows((XSLFTable) pptx.getSlides().get(0).getShapes().get(0)));
	}

	/** Claims every shape and writes its name with a mark. */
	static class MarkFactory extends ShapeWriterFactory {
		@Override
		public boolean isMine(XSLFShape shape, SoftenPPTXReporter reporter) {
			return true;
		}

		@Override
		protected ShapeWriter getInstance(final XSLFShape shape, SoftenPPTXReporter reporter) {
			// ShapeWriter accepts a lambda, so it has one abstract method; text shapes get the
			// text marked, and any other shape is treated as a connector and gets marked as its
			// description.
			return () -> {
				if (shape instanceof XSLFTextShape) ((XSLFTextShape) shape).setText("marked");
				else ((CTConnector) shape.getXmlObject()).getNvCxnSpPr().getCNvPr().setDescr("marked");
			};
		}

		@Override
		public String getDescription() {
			return "marks every shape";
		}
	}

	@Test
	public void callerFactoriesWriteTheShapesThatOthersLeave() throws Exception {
		XMLSlideShow template = new XMLSlideShow();
		XSLFSlide slide = template.createSlide();
		Templates.textBox(slide, "soften:report", "${title}");
		XSLFConnectorShape line = slide.createConnector();
		((CTConnector) line.getXmlObject()).getNvCxnSpPr().getCNvPr().setName("soften:line");
		Map<String, Object> data = map("report", map("title", "Q4"));

		SoftenPPTXReporter added = new SoftenPPTXReporter(null, data);
		// Added to the built-in factories, it only gets shapes none of them claims: the text box
		// still reads Q4 while the connector is marked.
		added.addShapeWriterFactory(new MarkFactory());
		XMLSlideShow pptx = report(template, added);
		assertEquals("Q4", text(pptx, "soften:report"));
		CTConnector written = (CTConnector) Templates.shape(pptx.getSlides().get(0), "soften:line").getXmlObject();
		assertEquals("marked", written.getNvCxnSpPr().getCNvPr().getDescr());

		// getTemplate returns the file set by the earlier report call, so the same template is
		// reused.
		SoftenPPTXReporter replaced = new SoftenPPTXReporter(added.getTemplate(), data);
		// With MarkFactory as the only factory, even the soften:report text box is marked instead
		// of filled.
		replaced.setShapeWriterFactoryList(Arrays.<ShapeWriterFactory>asList(new MarkFactory()));
		File out = tmp.newFile("replaced.pptx");
		replaced.report(out);
		assertEquals("marked", text(Templates.open(out), "soften:report"));
	}

	@Test
	public void missingTemplateOrNullDataThrows() throws Exception {
		File template = Templates.save(new XMLSlideShow(), tmp.newFile("template.pptx"));
		// One reporter points at a file that was never created, the other has null data.
		for (SoftenPPTXReporter reporter : Arrays.asList(new SoftenPPTXReporter(new File(tmp.getRoot(), "none.pptx"), map()),
				new SoftenPPTXReporter(template, null))) {
			try {
				reporter.report(new ByteArrayOutputStream());
				throw new AssertionError("no exception");
			} catch (RuntimeException e) {
				assertTrue(e.getMessage(), e.getMessage().contains("exist") || e.getMessage().contains("DataMap is null"));
			}
		}
	}
}
