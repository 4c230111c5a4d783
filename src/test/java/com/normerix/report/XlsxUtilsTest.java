/*
 * Checks that XlsxUtils.toDataMap turns each non-empty sheet into a list of records keyed by its
 * first row, and that the path, stream and File overloads agree.
 */
package com.normerix.report;

import static com.normerix.report.SoftenPPTXReporterTest.map;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Date;

import org.apache.poi.ss.usermodel.FormulaError;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFFormulaEvaluator;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class XlsxUtilsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void eachSheetBecomesRecordsKeyedByItsFirstRow() throws Exception {
		// Truncates to a whole multiple of 86400000 ms, one day, before storing it as a date cell.
		Date day = new Date(1700000000000L / 86400000L * 86400000L);
		File file = tmp.newFile("data.xlsx");
		try (XSSFWorkbook book = new XSSFWorkbook(); OutputStream out = new FileOutputStream(file)) {
			XSSFSheet sheet = book.createSheet("items");
			XSSFRow head = sheet.createRow(0);
			String[] names = { "name", "sold", "qty", "day", "double", "label", "gap" };
			for (int i = 0; i < names.length; i++) {
				head.createCell(i).setCellValue(names[i]);
			}
			// Header cell 7 is left empty and cell 8 is numeric, so their keys come out as the
			// empty string and 2024.
			head.createCell(8).setCellValue(2024);
			XSSFRow row = sheet.createRow(1);
			row.createCell(0).setCellValue("pen");
			row.createCell(1).setCellValue(true);
			row.createCell(2).setCellValue(3);
			XSSFCellStyle dateStyle = book.createCellStyle();
			dateStyle.setDataFormat(book.getCreationHelper().createDataFormat().getFormat("yyyy-mm-dd"));
			row.createCell(3).setCellValue(day);
			row.getCell(3).setCellStyle(dateStyle);
			row.createCell(4).setCellFormula("C2*2");
			row.createCell(5).setCellFormula("A2&\"!\"");
			// Cell 6 under gap is never created and reads back as null; cell 7 holds an error,
			// read as its text #N/A.
			row.createCell(7).setCellErrorValue(FormulaError.NA.getCode());
			row.createCell(8).setCellFormula("1/0");
			// An empty sheet leaves no entry in the result.
			book.createSheet("empty");
			// Stores each formula's cached result, which the reader returns: 6.0 for C2*2, pen!
			// for the concatenation, #DIV/0! for 1/0.
			XSSFFormulaEvaluator.evaluateAllFormulaCells(book);
			book.write(out);
		}
		// Numbers come back as Double, so qty 3 is 3.0; the date-formatted cell comes back as a
		// Date.
		Object expected = map("items", Collections.singletonList(map("name", "pen", "sold", true, "qty", 3.0,
				"day", day, "double", 6.0, "label", "pen!", "gap", null,
				"", "#N/A", "2024", "#DIV/0!")));

		assertEquals(expected, XlsxUtils.toDataMap(file.getPath()));
		try (InputStream in = new FileInputStream(file)) {
			assertEquals(expected, XlsxUtils.toDataMap(in));
		}
		assertEquals(expected, XlsxUtils.toDataMap(file));
	}
}
