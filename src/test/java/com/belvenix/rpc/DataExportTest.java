/*
 * Adds item records with a quantity of their own, then posts the form-encoded IDACall request the
 * client sends for an export fetch. It checks the HTTP answer: content type, content-disposition,
 * and the body in csv, xml, json, xls and ooxml, parsing the spreadsheet bodies with Apache POI.
 * Each of these tests filters on its own quantity (7001 to 7005, or 7999 for none) so that records
 * added by other tests stay out. One test calls DataExport directly, and another writes a data
 * source of its own.
 */
package com.belvenix.rpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belvenix.WebApp;
import com.belvenix.example.ItemDMI;

import java.io.ByteArrayInputStream;
import java.net.HttpURLConnection;
import java.io.StringWriter;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;

public class DataExportTest {

    private static void add(String dataSource, String values) throws Exception {
        // Unlike the ServerFilterTest helper, the response is ignored here.
        WebApp.transaction(WebApp.json(WebApp.operation(dataSource, "add", null, "\"values\":{" + values + "}")));
    }

    /** Posts an export fetch of the records with that quantity the way the client does; answers the body. */
    private static byte[] export(String dataSource, int quantity, String exportAs, String exportDisplay, HttpURLConnection[] connection)
            throws Exception {
        // Only quantity filters the rows; exportFilename becomes the fileName in
        // content-disposition, and exportDisplay chooses attachment or inline.
        String transaction = WebApp.json(WebApp.operation(dataSource, "fetch", null, "\"criteria\":{\"quantity\":" + quantity
                + "},\"exportResults\":true,\"exportAs\":\"" + exportAs + "\",\"exportFilename\":\"items." + exportAs
                + "\",\"exportDisplay\":\"" + exportDisplay + "\""));
        // The transaction goes as the URL-encoded _transaction form field. The helper fills
        // connection[0] so the caller can read the response headers afterwards.
        return WebApp.request("/belvenix/IDACall?isc_rpc=1&isc_v=1&isc_tnum=1", "application/x-www-form-urlencoded",
                ("_transaction=" + URLEncoder.encode(transaction, "UTF-8")).getBytes("UTF-8"), connection);
    }

    @Test
    public void exportAnswersTheFetchedRowsAsADownloadInEachFormat() throws Exception {
        add("item", "\"name\":\"Exported one\",\"quantity\":7001");
        add("item", "\"name\":\"Exported two\",\"quantity\":7001");
        add("item", "\"name\":\"Not exported\",\"quantity\":7002");

        String[][] formats = {{"csv", "text/csv;charset=utf-8"}, {"xml", "text/xml;charset=utf-8"},
                {"json", "application/json;charset=utf-8"}, {"xls", "application/msexcel"},
                {"ooxml", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"}};
        for (String[] pair : formats) {
            String format = pair[0];
            HttpURLConnection[] connection = new HttpURLConnection[1];
            // xls and ooxml are binary workbooks; the other three are text.
            boolean text = !format.equals("xls") && !format.equals("ooxml");
            byte[] body = export("item", 7001, format, "download", connection);
            // Spaces are removed and case is lowered, so a type such as "text/csv; charset=UTF-8"
            // still matches.
            assertEquals(format, pair[1], connection[0].getContentType().replace(" ", "").toLowerCase());
            assertEquals(format, "attachment; fileName=items." + format, connection[0].getHeaderField("content-disposition"));

            // ISO-8859-1 maps each byte to one char, so the search below works on any bytes
            // without failing to decode them.
            String content = new String(body, "ISO-8859-1");
            if (!text) {
                Workbook workbook = format.equals("xls") ? new HSSFWorkbook(new ByteArrayInputStream(body))
                        : new XSSFWorkbook(new ByteArrayInputStream(body));
                Sheet sheet = workbook.getSheetAt(0);
                StringBuilder cells = new StringBuilder();
                // Row 0 is the heading row. Each non-null cell is written followed by '|', and
                // each row ends with a newline.
                for (int row = 0; row <= sheet.getLastRowNum(); row++) {
                    for (int cell = 0; cell < sheet.getRow(row).getLastCellNum(); cell++) {
                        if (sheet.getRow(row).getCell(cell) != null) cells.append(sheet.getRow(row).getCell(cell).toString()).append('|');
                    }
                    cells.append('\n');
                }
                content = cells.toString();
                // A last row index of 2 means the heading plus the two records at quantity 7001.
                assertEquals(content, 2, sheet.getLastRowNum());
            }
            // In xml, the heading appears as ItemName, without the space.
            String titles = format.equals("xml") ? "ItemName" : "Item Name";
            assertTrue(format + ": " + content, content.contains(titles) && content.contains("Quantity")
                    && content.contains("Exported one") && content.contains("Exported two") && !content.contains("Not exported"));
        }

        HttpURLConnection[] connection = new HttpURLConnection[1];
        // exportDisplay "window" turns the disposition into inline rather than attachment.
        String inline = new String(export("item", 7001, "csv", "window", connection), "UTF-8");
        assertEquals("inline; fileName=items.csv", connection[0].getHeaderField("content-disposition"));
        assertTrue(inline, inline.contains("Exported two"));
    }

    @Test
    public void textExportsSendNonAsciiTextWholeAsUtf8() throws Exception {
        add("item", "\"name\":\"Crème brûlée\",\"quantity\":7003");
        add("item", "\"name\":\"Ωmega €uro\",\"quantity\":7003");
        for (String format : new String[] {"csv", "xml", "json"}) {
            HttpURLConnection[] connection = new HttpURLConnection[1];
            byte[] body = export("item", 7003, format, "download", connection);
            String text = new String(body, "UTF-8");
            assertTrue(format + ": " + text, text.contains("Crème brûlée") && text.contains("Ωmega €uro"));
            // Content-Length must equal the byte count, so multi-byte characters such as é, Ω and
            // € are counted in bytes, not chars.
            assertEquals(format, body.length, connection[0].getContentLength());
        }
    }

    @Test
    public void exportWithNoRowsAnswersTheHeadingsAlone() throws Exception {
        // The expected prefixes when nothing matches quantity 7999: csv gives its heading line,
        // xml an empty List element, json an empty array.
        String[][] formats = {{"csv", "\"Item ID\",\"Item Name\",\"Quantity\""}, {"xml", "<List>\n</List>"}, {"json", "[]"}};
        for (String[] format : formats) {
            String text = new String(export("item", 7999, format[0], "download", new HttpURLConnection[1]), "UTF-8");
            assertTrue(format[0] + ": " + text, text.startsWith(format[1]));
        }
        Sheet sheet = new HSSFWorkbook(new ByteArrayInputStream(export("item", 7999, "xls", "download", new HttpURLConnection[1]))).getSheetAt(0);
        // A last row index of 0 leaves only the heading row.
        assertEquals(0, sheet.getLastRowNum());
        assertEquals("Item Name", sheet.getRow(0).getCell(1).getStringCellValue());
    }

    @Test
    public void spreadsheetCellsOfTextFieldsStayText() throws Exception {
        // Each name looks like a number. Read as one, the + would be lost, the 20 digits would
        // exceed a double's precision, and 1e3 would become 1000, so the cells must stay strings.
        String[] names = {"+4930123456", "12345678901234567890", "1e3"};
        for (String name : names) add("item", "\"name\":\"" + name + "\",\"quantity\":7004");
        Sheet sheet = new HSSFWorkbook(new ByteArrayInputStream(export("item", 7004, "xls", "download", new HttpURLConnection[1]))).getSheetAt(0);
        for (int row = 1; row <= names.length; row++) {
            assertEquals(names[row - 1], sheet.getRow(row).getCell(1).getStringCellValue());
            // The integer quantity is still written as a numeric cell; the delta of 0 requires an
            // exact 7004.
            assertEquals(7004, sheet.getRow(row).getCell(2).getNumericCellValue(), 0);
        }
    }

    @Test
    public void spreadsheetCellStylesAreNotSharedBetweenDifferentStyles() throws Exception {
        Map row = new HashMap();
        row.put("since", new Date(0));
        row.put("name", "bold");
        // Keys ending in $style give that field's cell a style map; here name is bold and quantity
        // is normal weight.
        row.put("name$style", Collections.singletonMap("fontWeight", "bold"));
        row.put("quantity", "light");
        row.put("quantity$style", Collections.singletonMap("fontWeight", "normal"));
        Map settings = new HashMap();
        settings.put("exportAs", "xls");
        settings.put("exportFields", Arrays.asList("since", "name", "quantity"));
        StringWriter out = new StringWriter();
        // The workbook is written as chars to the writer, and getBytes("ISO-8859-1") turns them
        // back into bytes, which holds only if each char stands for one byte.
        DataExport.getDataExport(settings).exportResultSet(Arrays.asList(row), (Map) null, out);
        Workbook workbook = new HSSFWorkbook(new ByteArrayInputStream(out.toString().getBytes("ISO-8859-1")));
        Row cells = workbook.getSheetAt(0).getRow(1);
        // The date cell keeps a date format, while the bold and the normal cell each have a font
        // of their own, so no style is reused for a cell that needs a different one.
        assertTrue(cells.getCell(0).getCellStyle().getDataFormatString(), DateUtil.isCellDateFormatted(cells.getCell(0)));
        assertTrue(workbook.getFontAt(cells.getCell(1).getCellStyle().getFontIndex()).getBold());
        assertFalse(workbook.getFontAt(cells.getCell(2).getCellStyle().getFontIndex()).getBold());
    }

    @Test
    public void csvHeadingsDoubleTheirQuotes() throws Exception {
        // The width field's title is Width ("), written as &quot; inside the XML attribute; the
        // data source uses ItemDMI as its server object.
        WebApp.writeDataSource("exportTitle", "<DataSource ID=\"exportTitle\"><fields><field name=\"quantity\" type=\"integer\" title=\"Quantity\"/>"
                + "<field name=\"width\" type=\"text\" title=\"Width (&quot;)\"/></fields><serverObject className=\"" + ItemDMI.class.getName()
                + "\"/></DataSource>");
        add("exportTitle", "\"width\":\"wide\",\"quantity\":7005");
        String text = new String(export("exportTitle", 7005, "csv", "download", new HttpURLConnection[1]), "UTF-8");
        // Inside the quoted CSV heading, the embedded quote is doubled, as CSV quoting requires.
        assertTrue(text, text.startsWith("\"Quantity\",\"Width (\"\")\"") && text.contains("\"wide\""));
    }
}
