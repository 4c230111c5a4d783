/*
 * Fills a table shape. Without a template row it replaces expressions in every row; with one it
 * expands that row into one row per list item. The template row is filled in place first with
 * saveExpr true, which records each cell's first expression and run. copyCellStyle and
 * writeNewText then build each added row from those records. When added rows would pass the
 * slide's bottom edge, pauseIteration hands the remaining items to the reporter so an auto-paging
 * shape can resume at the paused index.
 */
package com.normerix.report;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.poi.sl.usermodel.TableCell;
import org.apache.poi.xslf.usermodel.XSLFTable;
import org.apache.poi.xslf.usermodel.XSLFTableCell;
import org.apache.poi.xslf.usermodel.XSLFTableRow;
import org.apache.poi.xslf.usermodel.XSLFTextParagraph;
import org.apache.poi.xslf.usermodel.XSLFTextRun;

public class TableShapeWriter extends TextShapeWriter {

	public TableShapeWriter(XSLFTable shape, SoftenPPTXReporter reporter) {
		// XSLFTable is not an XSLFTextShape, so this calls the TextShapeWriter constructor that
		// takes an XSLFShape.
		super(shape, reporter);
	}

	@SuppressWarnings("unchecked")
	public void write() {
		XSLFTable table = (XSLFTable) getShape();
		if (getIterationRow() >= 0) {
			int startRow = getIterationRow();
			List<Object> voList = null;
			// A non-list value, null included, becomes a one-item list. Only an empty list reaches
			// the empty-map branch below.
			if (getDefaultData() instanceof List) {
				voList = (List<Object>) getDefaultData();
			} else {
				voList = new ArrayList<Object>();
				voList.add(getDefaultData());
			}
			int dataSize = voList.size();
			XSLFTableRow tempRow = table.getRows().get(startRow);
			int startDataIdx = 0;
			if (isAutoPaging()) {
				startDataIdx = getReporter().getPausedIndex();
			}

			// The template row shows the first item, or the paused one when auto paging, so added
			// rows start at startDataIdx + 1. With no data, plain names resolve against an empty
			// map and print empty text.
			if (dataSize > 0)
				writeValueOnTempRow(tempRow, voList.get(startDataIdx), startDataIdx);
			else
				writeValueOnTempRow(tempRow, new HashMap<String, Object>(), startDataIdx);

			// With top 100, table height 60, row height 20 and slide height 540, the check below
			// fires once 160 + 20 × (i - startDataIdx + 2) exceeds 540. The row for i =
			// startDataIdx + 18 is written, then the loop stops.
			double tableTop = table.getAnchor().getY();
			double slideHeight = table.getSheet().getSlideShow().getPageSize().getHeight();
			double orgTableHeight = table.getAnchor().getHeight();
			double tempRowHeight = tempRow.getHeight();

			int i;
			for (i = startDataIdx + 1; i < dataSize; i++) {
				XSLFTableRow row = table.addRow();
				row.setHeight(tempRow.getHeight());
				writeValueFromTemplate(tempRow, row, voList.get(i), i);
				// Stop when the next row would overflow the slide; remaining rows continue on a following slide
				if (tableTop + orgTableHeight + tempRowHeight * (i - startDataIdx + 2) > slideHeight) {
					// Nothing is paused when the overflowing item was the last one, so the check
					// after the loop can still end paging.
					if (i < dataSize - 1) {
						getReporter().pauseIteration(voList, i + 1, tempRow);
					}
					break;
				}
			}
			// Reached when every item is written, even when the last one filled the slide, which
			// ends paging carried over from an earlier slide.
			if (i >= dataSize - 1 && getReporter().getPausedData() != null) {
				getReporter().finishPausedIteration();
			}
		} else {
			// Every existing row is filled from the same default data with index 0, so ":idx"
			// prints 1.
			for (XSLFTableRow row : table.getRows()) {
				writeValueOnTempRow(row, getDefaultData(), 0);
			}
		}
	}

	private void writeValueOnTempRow(XSLFTableRow row, Object vo, int dataIdx) {
		for (XSLFTableCell cell : row.getCells()) {
			writeText(cell, vo, true, dataIdx);
		}
	}

	private void writeValueFromTemplate(XSLFTableRow tempRow, XSLFTableRow newRow, Object vo, int dataIdx) {
		XSLFTableCell cell;
		for (XSLFTableCell tempCell : tempRow.getCells()) {
			// An exception in one cell is printed and the loop goes on to the next template cell.
			cell = newRow.addCell();
			try {
				copyCellStyle(tempCell, cell);
				writeNewText(tempCell, cell, vo, dataIdx);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	protected void writeNewText(XSLFTableCell tempCell, XSLFTableCell cell, Object data, int dataIdx) {
		// Only cells whose template held an expression are written. The new cell shows just that
		// first recorded expression's value, without the template text around it. An empty value
		// leaves the empty run created by copyCellStyle.
		if (!containsShape(tempCell)) {
			return;
		}
		if (cell.getTextParagraphs().size() == 0 || cell.getTextParagraphs().get(0).getTextRuns().size() == 0) {
			return;
		}
		String value;
		String content = getExpressionInfo(tempCell).content;
		if (ShapeWriter.ExpressionKeyword.Index.toString().equals(content)) {
			cell.getTextParagraphs().get(0).getTextRuns().get(0).setText(""+(dataIdx+1));
		} else {
			value = getValue(getExpressionInfo(tempCell).content, data);
			if (value != null && value.length() > 0) {
				cell.getTextParagraphs().get(0).getTextRuns().get(0).setText(value);
			}
		}
	}

	private void copyCellStyle(XSLFTableCell tempCell, XSLFTableCell cell) {
		cell.setBorderColor(TableCell.BorderEdge.top, tempCell.getBorderColor(TableCell.BorderEdge.top));
		cell.setBorderColor(TableCell.BorderEdge.right, tempCell.getBorderColor(TableCell.BorderEdge.right));
		cell.setBorderColor(TableCell.BorderEdge.bottom, tempCell.getBorderColor(TableCell.BorderEdge.bottom));
		cell.setBorderColor(TableCell.BorderEdge.left, tempCell.getBorderColor(TableCell.BorderEdge.left));
		cell.setBorderStyle(TableCell.BorderEdge.top, tempCell.getBorderStyle(TableCell.BorderEdge.top));
		cell.setBorderStyle(TableCell.BorderEdge.right, tempCell.getBorderStyle(TableCell.BorderEdge.right));
		cell.setBorderStyle(TableCell.BorderEdge.bottom, tempCell.getBorderStyle(TableCell.BorderEdge.bottom));
		cell.setBorderStyle(TableCell.BorderEdge.left, tempCell.getBorderStyle(TableCell.BorderEdge.left));
		cell.setFillColor(tempCell.getFillColor());
		cell.setVerticalAlignment(tempCell.getVerticalAlignment());

		if (!containsShape(tempCell)) {
			return;
		}

		// Font settings come from the run recorded when the template cell was filled. They go onto
		// a fresh empty run that writeNewText fills afterwards.
		XSLFTextRun tempTextRun = getExpressionInfo(tempCell).textRun;
		XSLFTextRun textRun = cell.addNewTextParagraph().addNewTextRun();
		textRun.setText("");
		cell.getTextParagraphs().get(0).setTextAlign(tempCell.getTextParagraphs().get(0).getTextAlign());
		textRun.setFontColor(tempTextRun.getFontColor());
		textRun.setFontFamily(tempTextRun.getFontFamily());
		textRun.setFontSize(tempTextRun.getFontSize());
		textRun.setBold(tempTextRun.isBold());
		textRun.setItalic(tempTextRun.isItalic());
		textRun.setUnderlined(tempTextRun.isUnderlined());
	}
}
