package com.belvenix.rpc;

import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * The Excel 2007 (xlsx) classes that ExcelDataExport needs, kept apart so that poi-ooxml is
 * loaded only for an "ooxml" export.
 */
public class OOXMLDataExport {

    public static Workbook getXSSFWorkbook() {
        return new XSSFWorkbook();
    }

    /**
     * Returned as Object so callers need no poi-ooxml type in their own code.
     */
    public static Object getXSSFRichTextString(String value) {
        return new XSSFRichTextString(value);
    }
}
