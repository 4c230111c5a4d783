/*
 * Tests call textBox and table on a fresh slide, save the deck, optionally add the auto-paging
 * comment to the saved file, and after reporting reopen the output and look up shapes by name.
 * Names are written straight into each shape's non-visual properties through nameOf. save closes
 * the deck, so all shapes must be added before it.
 */
package com.normerix.report;

import java.awt.Color;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.openxml4j.opc.PackagePart;
import org.apache.poi.openxml4j.opc.PackagingURIHelper;
import org.apache.poi.openxml4j.opc.TargetMode;
import org.apache.poi.sl.usermodel.TableCell.BorderEdge;
import org.apache.poi.xslf.usermodel.XMLSlideShow;
import org.apache.poi.xslf.usermodel.XSLFRelation;
import org.apache.poi.xslf.usermodel.XSLFShape;
import org.apache.poi.xslf.usermodel.XSLFSlide;
import org.apache.poi.xslf.usermodel.XSLFTable;
import org.apache.poi.xslf.usermodel.XSLFTableCell;
import org.apache.poi.xslf.usermodel.XSLFTableRow;
import org.apache.poi.xslf.usermodel.XSLFTextBox;
import org.apache.poi.xslf.usermodel.XSLFTextParagraph;
import org.openxmlformats.schemas.drawingml.x2006.main.CTNonVisualDrawingProps;
import org.openxmlformats.schemas.presentationml.x2006.main.CTGraphicalObjectFrame;
import org.openxmlformats.schemas.presentationml.x2006.main.CTShape;

/** Builds and reads the slide decks that the tests use as templates and reports. */
final class Templates {

	private Templates() {
	}

	/** A text box with one paragraph of the given runs. */
	static XSLFTextBox textBox(XSLFSlide slide, String name, String... runs) {
		XSLFTextBox box = slide.createTextBox();
		box.setAnchor(new Rectangle2D.Double(10, 10, 600, 40));
		XSLFTextParagraph para = box.addNewTextParagraph();
		// Each string becomes its own run, which lets tests split a placeholder across runs.
		for (String run : runs) {
			para.addNewTextRun().setText(run);
		}
		nameOf(box).setName(name);
		return box;
	}

	/** A table at the given top, rows 20 high, each cell bordered in blue on every edge. */
	static XSLFTable table(XSLFSlide slide, String name, double top, String[]... rows) {
		XSLFTable table = slide.createTable();
		// Each String[] is one row, one cell per string; rows may differ in length.
		for (String[] texts : rows) {
			XSLFTableRow row = table.addRow();
			row.setHeight(20);
			for (String text : texts) {
				XSLFTableCell cell = row.addCell();
				cell.setText(text);
				for (BorderEdge edge : BorderEdge.values()) {
					cell.setBorderColor(edge, Color.BLUE);
					cell.setBorderWidth(edge, 2);
				}
			}
		}
		// The frame height matches the row count; top lets a test place several tables on one
		// slide.
		table.setAnchor(new Rectangle2D.Double(10, top, 600, 20 * rows.length));
		nameOf(table).setName(name);
		return table;
	}

	/** Comments the saved deck's slide N (from 1) with the auto-paging keyword. */
	static void autoPaging(File pptx, int slide) throws Exception {
		// Closing the package opened from a file saves the edits back to it.
		try (OPCPackage pkg = OPCPackage.open(pptx)) {
			// Writes a comments part holding the text soften:[AutoPaging] and relates slide N to
			// it; the slide part name assumes POI's slideN.xml naming of created slides.
			PackagePart comments = pkg.createPart(PackagingURIHelper.createPartName("/ppt/comments/comment" + slide + ".xml"),
					XSLFRelation.COMMENTS.getContentType());
			try (OutputStream out = comments.getOutputStream()) {
				out.write(("<p:cmLst xmlns:p=\"http://schemas.openxmlformats.org/presentationml/2006/main\">"
						+ "<p:cm authorId=\"0\" idx=\"1\"><p:pos x=\"0\" y=\"0\"/><p:text>soften:[AutoPaging]</p:text>"
						+ "</p:cm></p:cmLst>").getBytes("UTF-8"));
			}
			pkg.getPart(PackagingURIHelper.createPartName("/ppt/slides/slide" + slide + ".xml"))
					.addRelationship(comments.getPartName(), TargetMode.INTERNAL, XSLFRelation.COMMENTS.getRelation());
		}
	}

	static File save(XMLSlideShow pptx, File file) throws IOException {
		try (OutputStream out = new FileOutputStream(file)) {
			pptx.write(out);
		}
		// The deck is closed after writing, so callers must not use it again.
		pptx.close();
		return file;
	}

	static XMLSlideShow open(File file) throws IOException {
		// The constructor reads the whole stream, so closing the file afterwards is fine.
		try (FileInputStream in = new FileInputStream(file)) {
			return new XMLSlideShow(in);
		}
	}

	static XSLFShape shape(XSLFSlide slide, String name) {
		for (XSLFShape shape : slide.getShapes()) {
			// The first shape with the exact name wins; none found fails the test.
			if (shape.getShapeName().equals(name)) return shape;
		}
		throw new AssertionError("no shape " + name);
	}

	/** The text of each row of the table, cells joined by '|'. */
	static String rows(XSLFTable table) {
		// Each cell is followed by |, each row by a newline, so a two-cell row reads a|b|.
		StringBuilder sb = new StringBuilder();
		for (XSLFTableRow row : table.getRows()) {
			for (XSLFTableCell cell : row.getCells()) {
				sb.append(cell.getText()).append('|');
			}
			sb.append('\n');
		}
		return sb.toString();
	}

	private static CTNonVisualDrawingProps nameOf(XSLFShape shape) {
		Object xml = shape.getXmlObject();
		// Only text boxes and tables are handled; any other shape type would fail the cast.
		return xml instanceof CTShape ? ((CTShape) xml).getNvSpPr().getCNvPr()
				: ((CTGraphicalObjectFrame) xml).getNvGraphicFramePr().getCNvPr();
	}
}
