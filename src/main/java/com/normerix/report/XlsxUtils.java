package com.normerix.report;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class XlsxUtils {
    
    /**
     * Convert excel object data into java map data. <p>
     * Each sheet becomes a list of records under the sheet name. <p>
     * First line should need the name of columns.
     * 
     * @param book Excel data.
     * @return Java map data.
     */
    public static Map<String, Object> toDataMap(XSSFWorkbook book) {
        final int len = book.getNumberOfSheets();
        int cellLen = 0;
        HashMap<String, Object> data = new HashMap<String, Object>();
        for (int i = 0; i < len; i++) {
            XSSFSheet sheet = book.getSheetAt(i);
            XSSFRow row = sheet.getRow(0);
            if (row == null) continue;
            
            List<HashMap<String, Object>> recordSet = new ArrayList<HashMap<String, Object>>();
            cellLen = row.getLastCellNum();
            List<String> colNames = getColNames(row);
            
            // Set record set through all rows.
            final int rowLen = sheet.getLastRowNum() + 1;
            for (int j = 1; j < rowLen; j++) {
                row = sheet.getRow(j);
                if (row == null) continue;
                HashMap<String, Object> record = new HashMap<String, Object>();
                for (int k = 0; k < cellLen; k++) {
                    record.put(colNames.get(k), getCellValue(row.getCell(k)));
                }
                recordSet.add(record);
            }
            data.put(sheet.getSheetName(), recordSet);
        }
        return data;
    }

    private static List<String> getColNames(XSSFRow row) {
        List<String> result = new ArrayList<String>();
        final int len = row.getLastCellNum();
        for (int i = 0; i < len; i++) {
            XSSFCell cell = row.getCell(i);
            result.add(cell == null || cell.getCellTypeEnum() == CellType.NUMERIC
                    ? new DataFormatter().formatCellValue(cell) : cell.getStringCellValue());
        }
        return result;
    }

    private static Object getCellValue(XSSFCell cell) {
        if (cell == null) return null;
        CellType type = cell.getCellTypeEnum();
        if (type == CellType.BOOLEAN) {
            return cell.getBooleanCellValue();
        } else if (type == CellType.NUMERIC) {
            return DateUtil.isCellDateFormatted(cell) ? cell.getDateCellValue() : cell.getNumericCellValue();
        } else if (type == CellType.FORMULA) {
            CellType cachedType = cell.getCachedFormulaResultTypeEnum();
            if (cachedType == CellType.BOOLEAN) {
                return cell.getBooleanCellValue();
            } else if (cachedType == CellType.NUMERIC) {
                return DateUtil.isCellDateFormatted(cell) ? cell.getDateCellValue() : cell.getNumericCellValue();
            } else {
                return cachedType == CellType.ERROR ? cell.getErrorCellString() : cell.getStringCellValue();
            }
        } else {
            return type == CellType.ERROR ? cell.getErrorCellString() : cell.getStringCellValue();
        }
    }

    /**
     * Convert excel file into java map data. <p>
     * First line should need the name of columns.
     * 
     * @param xlsxFile Excel file.
     * @return Java map data.
     * @throws InvalidFormatException
     * @throws IOException
     */
    public static Map<String, Object> toDataMap(File xlsxFile) throws InvalidFormatException, IOException {
        XSSFWorkbook book = null;
        try {
            book = new XSSFWorkbook(xlsxFile);
            return toDataMap(book);
        } finally {
            if (book != null) book.close();
        }
    }

    /**
     * Convert excel file input stream into java map data. <p>
     * First line should need the name of columns.
     * 
     * @param xlsxIn Excel file input stream.
     * @return Java map data.
     */
    public static Map<String, Object> toDataMap(InputStream xlsxIn) throws IOException {
        XSSFWorkbook book = null;
        try {
            book = new XSSFWorkbook(xlsxIn);
            return toDataMap(book);
        } finally {
            if (book != null) book.close();
        }
    }

    /**
     * Convert excel file path into java map data. <p>
     * First line should need the name of columns.
     * 
     * @param xlsxFile Excel file path.
     * @return Java map data.
     */
    public static Map<String, Object> toDataMap(String xlsxFile) throws IOException {
        XSSFWorkbook book = null;
        try {
            book = new XSSFWorkbook(xlsxFile);
            return toDataMap(book);
        } finally {
            if (book != null) book.close();
        }
    }

    public static void main(String[] args) throws Exception {
        Map<String,Object> data = XlsxUtils.toDataMap("C:\\Users\\user01\\git\\SoftenReporterSamples\\SoftenReporterSamples\\samples\\data\\InputData.xlsx");
        System.out.println(data.size());
    }
}
