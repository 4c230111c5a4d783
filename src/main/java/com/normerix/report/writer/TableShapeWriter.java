/*
 * Fills a slide table from report data, either in place or by repeating one template row for each
 * item of a list. With an iteration row, that row is first written with one item while each run's
 * expression is saved. It is then cloned cell by cell, paragraph by paragraph and run by run for
 * every later item, and the saved expressions are resolved again. Rows stop being added once the
 * estimated table bottom passes the slide height, and the rest of the list goes to the reporter to
 * continue in a later auto-paging table.
 */
package com.normerix.report.writer;

import com.normerix.report.SoftenPPTXReporter;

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

	TableShapeWriter(XSLFTable shape, SoftenPPTXReporter reporter) {
		super(shape, reporter);
	}

	public void write() {
		XSLFTable table = (XSLFTable) getShape();

		if (getIterationRow() >= 0) {
			int startRow = getIterationRow();
			List<Object> voList = null;
			// A single non-list value is wrapped so that it fills just the template row.
			if (getDefaultData() instanceof List) {
				voList = (List<Object>) getDefaultData();
			} else {
				voList = new ArrayList<>();
				voList.add(getDefaultData());
			}

			int dataSize = voList.size();
			XSLFTableRow tempRow = table.getRows().get(startRow);

			int startDataIdx = 0;
			// An auto-paging table resumes at the item index where the previous table stopped.
			if (isAutoPaging()) {
				startDataIdx = getReporter().getPausedIndex();
			}
			if (dataSize > 0) {
				// Writing the template row in place with saveExpr true records each run's
				// expression. writeNewText needs these afterwards, because the template runs then
				// hold the first item's values. With no items, an empty map makes single names
				// resolve to empty strings.
				writeValueOnTempRow(tempRow, voList.get(startDataIdx), startDataIdx);
			} else {
				writeValueOnTempRow(tempRow, new HashMap<>(), startDataIdx);
			}

			double tableTop = table.getAnchor().getY();
			double slideHeight = table.getSheet().getSlideShow().getPageSize().getHeight();
			double orgTableHeight = table.getAnchor().getHeight();
			double tempRowHeight = tempRow.getHeight();

			int i = startDataIdx + 1;
			for (; i < dataSize; i++) {
				XSLFTableRow row = table.addRow();
				row.setHeight(tempRow.getHeight());

				writeValueFromTemplate(tempRow, row, voList.get(i), i);

				// The estimate grows by one row height per item. With tableTop 50, orgTableHeight
				// 100, row height 20, slide height 540 and startDataIdx 0, the test first holds at
				// i = 18 (150 + 400 > 540). That row stays written, and if items remain the
				// reporter resumes at 19.
				if (tableTop + orgTableHeight + tempRowHeight * (i - startDataIdx + 2) > slideHeight) {
					if (i < dataSize - 1) {
						getReporter().pauseIteration(voList, i + 1, tempRow);
					}
					break;
				}
			}
			// Only when every item is written, whether or not the last one filled the slide.
			if (i >= dataSize - 1 && getReporter().getPausedData() != null) {
				getReporter().finishPausedIteration();
			}
		} else {
			// Without an iteration row, every existing row is resolved in place against the
			// default data, with position 0 for any index expression.
			for (XSLFTableRow cRow : table.getRows()) {
				writeValueOnTempRow(cRow, getDefaultData(), 0);
			}
		}
	}

	private void writeValueOnTempRow(XSLFTableRow row, Object vo, int dataIdx) {
		for (XSLFTableCell cell : row.getCells()) {
			writeText(cell, vo, true, dataIdx);
		}
	}

	private void writeValueFromTemplate(XSLFTableRow tempRow, XSLFTableRow newRow, Object vo, int dataIdx) {
		for (XSLFTableCell tempCell : tempRow.getCells()) {
			XSLFTableCell cell = newRow.addCell();
			// A failure in one cell is printed, and the remaining cells of the row are still
			// filled.
			try {
				copyCellStyle(tempCell, cell);
				writeNewText(tempCell, cell, vo, dataIdx);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	protected void writeNewText(XSLFTableCell tempCell, XSLFTableCell cell, Object data, int dataIdx) {
		for (XSLFTextParagraph tempPara : tempCell.getTextParagraphs()) {
			XSLFTextParagraph para = cell.addNewTextParagraph();
			copyParagraphStyle(tempPara, para);

			for (XSLFTextRun tempRun : tempPara.getTextRuns()) {
				if (!isRemovedRun(tempRun)) {
					String content = getRunContent(tempRun);

					String value;
					// Runs without a saved expression copy their text as it stands in the template
					// row; runs with one get this item's value as their whole text.
					if (content == null) {
						value = tempRun.getRawText();
					} else if (ExpressionKeyword.Index.toString().equals(content)) {
						value = String.valueOf(dataIdx + 1);
					} else {
						value = getValue(content, data);
					}
					setTextWithStyle(tempRun, para.addNewTextRun(), value);
				}
			}
		}
	}

	/**
	 * Copies the borders on all four edges, the fill and the vertical alignment from the template
	 * cell.
	 */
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
	}

	private void copyParagraphStyle(XSLFTextParagraph tempPara, XSLFTextParagraph para) {
		para.setTextAlign(tempPara.getTextAlign());
	}

	private void setTextWithStyle(XSLFTextRun tempTextRun, XSLFTextRun textRun, String value) {
		textRun.setText(value);
		textRun.setFontColor(tempTextRun.getFontColor());
		textRun.setFontFamily(tempTextRun.getFontFamily());
		textRun.setFontSize(tempTextRun.getFontSize());
		textRun.setBold(tempTextRun.isBold());
		textRun.setItalic(tempTextRun.isItalic());
		textRun.setUnderlined(tempTextRun.isUnderlined());
	}
}
