package com.belvenix.rpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belvenix.WebApp;

import java.io.ByteArrayInputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;

public class DataExportTest {

    private static String operation(String type, String properties) {
        return "{\"transactionNum\":1,\"operations\":[{\"appID\":\"builtinApplication\",\"operation\":\"item_" + type
                + "\",\"operationType\":\"" + type + "\",\"dataSource\":\"item\"," + properties + "}]}";
    }

    /** Posts an export fetch of the records with quantity 7001 the way the client does; answers the body. */
    private static byte[] export(String exportAs, String exportDisplay, HttpURLConnection[] connection) throws Exception {
        String transaction = operation("fetch", "\"criteria\":{\"quantity\":7001},\"exportResults\":true,\"exportAs\":\"" + exportAs
                + "\",\"exportFilename\":\"items." + exportAs + "\",\"exportDisplay\":\"" + exportDisplay + "\",\"lineBreakStyle\":\"default\"");
        return WebApp.request("/belvenix/IDACall?isc_rpc=1&isc_v=1&isc_tnum=1", "application/x-www-form-urlencoded",
                ("_transaction=" + URLEncoder.encode(transaction, "UTF-8")).getBytes("UTF-8"), connection);
    }

    @Test
    public void exportAnswersTheFetchedRowsAsADownloadInEachFormat() throws Exception {
        WebApp.transaction(operation("add", "\"values\":{\"name\":\"Exported one\",\"quantity\":7001}"));
        WebApp.transaction(operation("add", "\"values\":{\"name\":\"Exported two\",\"quantity\":7001}"));
        WebApp.transaction(operation("add", "\"values\":{\"name\":\"Not exported\",\"quantity\":7002}"));

        String[] formats = {"csv", "xml", "json", "xls", "ooxml"};
        for (String format : formats) {
            HttpURLConnection[] connection = new HttpURLConnection[1];
            byte[] body = export(format, "download", connection);
            assertEquals(format, DataExport.getMimeTypeForFormat(format), connection[0].getContentType());
            assertEquals(format, "attachment; fileName=items." + format, connection[0].getHeaderField("content-disposition"));

            String text = new String(body, "ISO-8859-1");
            if (format.equals("xls") || format.equals("ooxml")) {
                Workbook workbook = format.equals("xls") ? new HSSFWorkbook(new ByteArrayInputStream(body))
                        : new XSSFWorkbook(new ByteArrayInputStream(body));
                Sheet sheet = workbook.getSheetAt(0);
                StringBuilder cells = new StringBuilder();
                for (int row = 0; row <= sheet.getLastRowNum(); row++) {
                    for (int cell = 0; cell < sheet.getRow(row).getLastCellNum(); cell++) {
                        if (sheet.getRow(row).getCell(cell) != null) cells.append(sheet.getRow(row).getCell(cell).toString()).append('|');
                    }
                    cells.append('\n');
                }
                text = cells.toString();
                assertEquals(text, 2, sheet.getLastRowNum());
            }
            String titles = format.equals("xml") ? "ItemName" : "Item Name";
            assertTrue(format + ": " + text, text.contains(titles) && text.contains("Quantity")
                    && text.contains("Exported one") && text.contains("Exported two") && !text.contains("Not exported"));
        }

        HttpURLConnection[] connection = new HttpURLConnection[1];
        String inline = new String(export("csv", "window", connection), "UTF-8");
        assertEquals("inline; fileName=items.csv", connection[0].getHeaderField("content-disposition"));
        assertTrue(inline, inline.contains("Exported two"));
    }
}
