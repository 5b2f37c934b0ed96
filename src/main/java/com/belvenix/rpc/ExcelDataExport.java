package com.belvenix.rpc;

import com.belvenix.base.Base;
import com.belvenix.datasource.BasicDataSource;
import com.belvenix.datasource.DSField;
import com.belvenix.datasource.DataSource;
import com.belvenix.log.Logger;

import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFRichTextString;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.RichTextString;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * Code for exporting a ResultSet to Excel while preserving cell formatting information.
 * The POI OOXML classes are only needed when exporting in Excel 2007 format.
 **/
public class ExcelDataExport extends Base {

    private static Logger log = new Logger(ExcelDataExport.class.getName());

    private Workbook workbook;

    static void exportResultSet(DataExport passedToExport, boolean useOOXML, List dataRows, Map columnRemap, Writer out) throws Exception {
        new ExcelDataExport().export(passedToExport, useOOXML, dataRows, columnRemap, out, null);
    }

    static void exportResultSet(DataExport passedToExport, boolean useOOXML, List dataRows, Map columnRemap, Writer out, Map settings) throws Exception {
        new ExcelDataExport().export(passedToExport, useOOXML, dataRows, columnRemap, out, settings);
    }

    void export(DataExport passedToExport, boolean useOOXML, List dataRows, Map columnRemap, Writer out, Map settings) throws Exception {

        if (useOOXML) {
            try {
                // Loading happens in a separate class, so the OOXML jars are needed only when
                // useOOXML is true.
                workbook = OOXMLDataExport.getXSSFWorkbook();
            } catch (NoClassDefFoundError ndf) {
                throw new Exception("Trouble loading Apache POI OOXML classes - are the poi-ooxml and poi-ooxml-schemas .jar " +
                                    "files deployed?  These are required in addition to the base POI .jar if you want to export " +
                                    "in Excel 2007 format", ndf);
            }
        } else {
            workbook = new HSSFWorkbook();
        }

        // An empty map lets the header and footer lookups below run without null checks.
        if (settings == null) settings = new HashMap();

        Sheet worksheet = workbook.createSheet();

        Collection columns;
        Collection headers;
        if (passedToExport.order != null) {
            columns = passedToExport.order;
            if (columnRemap == null) {
                headers = columns;
            } else {
                headers = new ArrayList();
                Iterator orderIterator = passedToExport.order.iterator();
                while (orderIterator.hasNext()) {
                    Object col = orderIterator.next();
                    Object remapped = columnRemap.get(col);
                    if (remapped != null) {
                        headers.add(remapped);
                    } else {
                        headers.add(col);
                    }
                }
            }
        } else {
            if (columnRemap == null) {
                // Without an explicit order, the key order of the remap determines the column
                // order, and its values become the headers.
                columnRemap = passedToExport.getColumnNames(dataRows);
            }
            columns = columnRemap.keySet();
            headers = columnRemap.values();
        }

        // print column headers
        int rowIndex = 0;
        int cellIndex = 0;
        Row row;

        // If an export header was specified, print it
        String exportHeader = (String) settings.get("exportHeader");
        if (exportHeader != null && !exportHeader.equals("")) {
            row = worksheet.createRow(rowIndex++);

            // The merge spans one cell per header, including any "$style" headers, so it can be
            // wider than the visible columns.
            worksheet.addMergedRegion(new org.apache.poi.ss.util.CellRangeAddress(0, 0, 0, headers.size() - 1));
            Cell cell = row.createCell(0, Cell.CELL_TYPE_STRING);
            cell.setCellValue(exportHeader);
            row = worksheet.createRow(rowIndex++); // create a new row for what's to follow
        }

        //add the column headers
        row = worksheet.createRow(rowIndex++);

        Iterator h = headers.iterator();
        while (h.hasNext()) {
            String header = (String) h.next();
            // header.indexOf runs before the null check, so a null header throws here. Headers
            // marked "$style" are skipped without advancing cellIndex, just as in the data loop,
            // so header and data columns stay aligned.
            if (header.indexOf("$style") != -1) continue;
            if (header != null) {
                Cell cell = row.createCell(cellIndex, Cell.CELL_TYPE_STRING);
                cell.setCellValue(header);
            }
            cellIndex++;
        }

        // create a cellstyle that just wraps text
        CellStyle wrapStyle = workbook.createCellStyle();
        wrapStyle.setWrapText(true);

        // iterate through data rows
        Iterator recordIterator = dataRows.iterator();
        while (recordIterator.hasNext()) {
            Map record = (Map) recordIterator.next();
            if (record == null) continue;

            row = worksheet.createRow(rowIndex++);
            cellIndex = 0;
            Iterator c = columns.iterator();

            // iterate through columns
            while (c.hasNext()) {
                String columnName = (String) c.next();
                // "$style" entries hold per-cell styling for their base column and are never
                // output as columns of their own.
                if (columnName.indexOf("$style") != -1) continue;

                Object cellValue = record.get(columnName);
                String stringifiedValue = cellValue == null ? null : cellValue.toString();
                Cell cell = null;

                Object styleObj = record.get(columnName + "$style");
                List styles = null;
                if (styleObj != null) {
                    if (styleObj instanceof List) styles = (List) styleObj;
                    else {
                        styles = new ArrayList();
                        styles.add(styleObj);
                    }
                }
                // This must run before styles.get(0) is read, so that a background found in a
                // later segment applies to the whole cell.
                normalizeBackgroundColor(styles);
                Map styleElements = null;
                if (styles != null) {
                    styleElements = (Map) styles.get(0);
                }

                // A column with neither value nor style leaves an empty gap but still takes up a
                // column position.
                if (cellValue == null && styleElements == null) {
                    cellIndex++;
                    continue;
                }

                // A rawValue in the style takes precedence over the displayed value, so numbers
                // and dates are exported as their underlying values rather than as formatted text.
                if (styleElements != null && styleElements.get("rawValue") != null) {
                    cellValue = styleElements.get("rawValue");
                }
                // Only strings of numeric fields that parse as a Double become numeric cells; text
                // stays text. Strings whose trimmed form starts with "0" stay text as well, so values
                // such as "007" or "0.5" keep their leading zero.
                if (cellValue instanceof String && isNumericField(passedToExport.dataSource, columnName)
                        && ((String) cellValue).trim().indexOf("0") != 0) {
                    try {
                        cellValue = new Double((String) cellValue);
                    } catch (NumberFormatException nfe) {
                    }
                }

                // create the cell
                if (cellValue instanceof Number) {
                    cell = row.createCell(cellIndex, Cell.CELL_TYPE_NUMERIC);
                    cell.setCellValue(((Number) cellValue).doubleValue());
                } else if (cellValue instanceof java.util.Date) {
                    cell = row.createCell(cellIndex, Cell.CELL_TYPE_NUMERIC);
                    cell.setCellValue(DateUtil.getExcelDate((java.util.Date) cellValue));
                } else {
                    cell = row.createCell(cellIndex, Cell.CELL_TYPE_STRING);
                    cell.setCellValue(cellValue == null ? null : cellValue.toString());
                }

                // apply cell styles
                if (styleElements != null) {
                    // A style entry may nest its CSS properties under "style"; unwrap it before
                    // the lookup.
                    if (styleElements.get("style") != null) {
                        styleElements = (Map) styleElements.get("style");
                    }

                    CellStyle style = getCellStyle(styleElements, false);
                    cell.setCellStyle(style);
                } else {
                    if (cellValue instanceof java.util.Date) {
                        cell.setCellStyle(getCellStyle(null, true));
                    } else {
                        cell.setCellStyle(wrapStyle);
                    }
                }

                // Several style segments mean differently formatted runs of text. The plain string
                // value replaces the numeric or date value set above.
                if (styles != null && styles.size() > 1) {
                    cell.setCellValue(buildRichTextString(styles, stringifiedValue));
                }
                cellIndex++;
            }
        }

        // autosize columns
        for (int i = 0; i < columns.size(); i++) {
            try {
                worksheet.autoSizeColumn(i);
            } catch (Exception e) { // autosizing failures are ignored
            }
        }

        // If an export footer was specified, print it
        String exportFooter = (String) settings.get("exportFooter");
        if (exportFooter != null && !exportFooter.equals("")) {
            // One blank row is left between the data and the footer.
            row = worksheet.createRow(rowIndex++);
            row = worksheet.createRow(rowIndex);
            worksheet.addMergedRegion(new org.apache.poi.ss.util.CellRangeAddress(rowIndex, rowIndex, 0, headers.size() - 1));
            Cell cell = row.createCell(0, Cell.CELL_TYPE_STRING);
            cell.setCellValue(exportFooter);
        }

        java.io.ByteArrayOutputStream stream = new java.io.ByteArrayOutputStream();
        workbook.write(stream);
        byte[] byteArray = stream.toByteArray();

        // Each byte becomes a char in the range 0-255, so a Writer that encodes chars one-to-one
        // (such as ISO-8859-1) passes the binary workbook through unchanged; a UTF-8 Writer would
        // expand bytes above 127 and corrupt the file.
        char[] charArray = new char[byteArray.length];
        for (int i = 0; i < byteArray.length; i++) {
            charArray[i] = (char) (byteArray[i] & 0xFF);
        }
        out.write(charArray);
    }

    /** True when the DataSource's field of that name is of an integer or float type. */
    private boolean isNumericField(DataSource ds, String fieldName) {
        DSField field = ds instanceof BasicDataSource ? ds.getField(fieldName) : null;
        if (field == null) return false;
        String baseType = ((BasicDataSource) ds).getSimpleBaseType(field.getType());
        return "integer".equals(baseType) || "float".equals(baseType);
    }

    /**
     * Find a backgroundColor style anywhere in the styles object and apply it to the first style object.
     *
     * @param styles
     */
    private void normalizeBackgroundColor(List styles) {
        if (styles == null) return;
        Map firstStyle = (Map) styles.get(0);
        // Only segmented entries (those with "value") are normalized; a plain style map is left as
        // it is.
        if (firstStyle.get("value") == null) return;
        firstStyle = (Map) firstStyle.get("style");
        if (firstStyle != null && firstStyle.get("backgroundColor") != null) return;

        for (int i = 0; i < styles.size(); i++) {
            Map style = (Map) ((Map) styles.get(i)).get("style");
            if (style != null && style.get("backgroundColor") != null) {
                if (firstStyle == null) {
                    firstStyle = (Map) styles.get(0);
                    // This modifies the caller's record data by adding an empty style map to the
                    // first segment.
                    firstStyle.put("style", new HashMap());
                    firstStyle = (Map) firstStyle.get("style");
                }
                firstStyle.put("backgroundColor", style.get("backgroundColor"));
                return;
            }
        }
    }

    private Map colorCache = new HashMap();

    private short getClosestColor(String targetColor) {
        // Results are cached per color string for the life of this exporter; the input must be in
        // "#RRGGBB" form.
        if (colorCache.get(targetColor) != null) return (((Short) colorCache.get(targetColor)).shortValue());

        // convert the color into a HSL value
        int red = Integer.parseInt(targetColor.substring(1, 3), 16);
        int green = Integer.parseInt(targetColor.substring(3, 5), 16);
        int blue = Integer.parseInt(targetColor.substring(5), 16);
        int[] targetHsl = rgbToHsl(red, green, blue);

        Map excelColors = HSSFColor.getIndexHash();
        // 960 is above the largest possible sum of the three deltas (at most 240 each, 720 in
        // all), so the first palette entry always replaces it. If the palette were empty, index 64
        // would be returned.
        float smallestDelta = 960;
        short closestColor = 64;
        Iterator i = excelColors.keySet().iterator();
        while (i.hasNext()) {
            Integer excelColorIndex = (Integer) i.next();
            HSSFColor excelColor = (HSSFColor) excelColors.get(excelColorIndex);
            short[] triplet = excelColor.getTriplet();
            int[] hsl = rgbToHsl(triplet[0], triplet[1], triplet[2]);
            // Hue wraps around, so hues 5 and 235 count as 10 apart, both near red.
            float hueDelta = Math.abs(targetHsl[0] - hsl[0]);
            hueDelta = Math.min(hueDelta, 240 - hueDelta);
            float satDelta = Math.abs(targetHsl[1] - hsl[1]);
            float lumDelta = Math.abs(targetHsl[2] - hsl[2]);
            if (hueDelta + satDelta + lumDelta < smallestDelta) {
                smallestDelta = hueDelta + satDelta + lumDelta;
                closestColor = (short) excelColorIndex.intValue();
            }
        }
        colorCache.put(targetColor, new Short(closestColor));
        return closestColor;
    }

    private int[] rgbToHsl(int r, int g, int b) {
        double wr = r / 255d;
        double wg = g / 255d;
        double wb = b / 255d;

        double h, s, l;
        double min = Math.min(Math.min(wr, wg), wb);
        double max = Math.max(Math.max(wr, wg), wb);
        double delta = max - min;

        h = 0.0;
        s = 0.0;
        l = 0.0;

        l = (max + min) / 2.0;

        if (max == min) {
            s = 0.0;
            h = 0.0;
        } else {
            // Saturation
            if (l < 0.5) {
                s = (max - min) / (max + min);
            } else {
                s = (max - min) / (2 - max - min);
            }

            // Hue
            if (wr == max) {
                h = (wg - wb) / delta;
            } else if (wg == max) {
                h = 2 + (wb - wr) / delta;
            } else {
                h = 4 + (wr - wg) / delta;
            }
        }

        // Scale to the 0-240 range
        h = Math.floor(h * 40 + 0.5);
        if (h < 0) h = h + 240;
        s = Math.floor(s * 240 + 0.5);
        l = Math.floor(l * 240 + 0.5);
        return new int[] {
            (int) h, (int) s, (int) l
        };
    }

    private Map styleCache = new HashMap();
    private Map fontCache = new HashMap();
    private Map formatCache = new HashMap();

    private CellStyle getCellStyle(Map cellStyleElements, boolean justApplyDateFormatter) {

        Font font = null;
        DataFormat format = null;
        CellStyle style = null;

        // see if a style exists for this combination and if it does, then return it
        String color = null;
        String backgroundColor = null;
        String dateFormatter = null;
        if (cellStyleElements != null) {
            color = (String) cellStyleElements.get("color");
            backgroundColor = (String) cellStyleElements.get("backgroundColor");
            dateFormatter = (String) cellStyleElements.get("dateFormatter");
        }
        // The cache key joins the raw strings, including the text "null" for absent values, so
        // different combinations could in principle produce the same key. The font attributes are
        // part of the key, and an unstyled cell (no elements) never shares a styled cell's key.
        String combo = color + backgroundColor + dateFormatter;
        if (cellStyleElements != null) {
            combo = combo + cellStyleElements.get("fontFamily") + cellStyleElements.get("fontWeight")
                    + cellStyleElements.get("fontSize") + cellStyleElements.get("fontStyle");
        }
        if (styleCache.get(combo) != null) {
            style = ((CellStyle) styleCache.get(combo));
        } else {
            font = getFont(cellStyleElements);

            // Is this a date?
            if (dateFormatter != null || justApplyDateFormatter) {
                // With justApplyDateFormatter and no dateFormatter, the key is null and the
                // default SmartClient format is used.
                if (formatCache.get(dateFormatter) != null) {
                    format = ((DataFormat) formatCache.get(dateFormatter));
                } else {
                    format = workbook.createDataFormat();
                    formatCache.put(dateFormatter, format);
                }
            }

            // create a new style with any of our combinations
            style = workbook.createCellStyle();
            if (backgroundColor != null) {
                style.setFillForegroundColor(getClosestColor(backgroundColor));
                style.setFillPattern(org.apache.poi.ss.usermodel.FillPatternType.SOLID_FOREGROUND);
            }
            if (font != null) {
                style.setFont(font);
            }
            if (format != null) {
                // The DataFormat registers the format string with the workbook and returns its
                // index.
                style.setDataFormat(format.getFormat(excelFormatFromSmartClientDateFormatter(dateFormatter)));
            }
            style.setWrapText(true);

            styleCache.put(combo, style);
        }
        return style;
    }

    private Font getFont(Map cellStyleElements) {
        Font font = null;
        if (cellStyleElements != null) {
            String color = (String) cellStyleElements.get("color");
            String fontFamily = (String) cellStyleElements.get("fontFamily");
            String fontWeight = (String) cellStyleElements.get("fontWeight");
            String fontSize = (String) cellStyleElements.get("fontSize");
            String fontStyle = (String) cellStyleElements.get("fontStyle");

            // Are we font formatting this?
            if (color != null || fontFamily != null || fontWeight != null || fontSize != null || fontStyle != null) {
                String key = color + fontFamily + fontWeight + fontSize + fontStyle;
                if (fontCache.get(key) != null) {
                    font = (Font) fontCache.get(key);
                } else {
                    font = workbook.createFont();

                    if (color != null) font.setColor(getClosestColor(color));
                    if (fontFamily != null) font.setFontName(mapFontFamily(fontFamily));
                    if (fontWeight != null) font.setBold(mapFontWeight(fontWeight) >= 700);
                    if (fontSize != null) font.setFontHeightInPoints(mapFontSize(fontSize));
                    if (fontStyle != null) font.setItalic(isFontItalic(fontStyle));
                    fontCache.put(key, font);
                }
            }
        }
        return font;
    }

    /**
     * Convert a standard CSS font-family name into the name of a font that will
     * be shown properly by Excel - in the default implementation, we just return
     * our input.
     *
     * @return excel font name
     */
    protected String mapFontFamily(String cssFontName) {
        return cssFontName;
    }

    /**
     * Returns one of:<ul>
     * <li>{@link org.apache.poi.hssf.usermodel.HSSFFont#BOLDWEIGHT_NORMAL}</li>
     * <li>{@link org.apache.poi.hssf.usermodel.HSSFFont#BOLDWEIGHT_BOLD}</li>
     * </ul>
     * The default mapping is that "bold", "bolder" and weights from "500" to "900" are
     * turned into BOLDWEIGHT_BOLD and other values converted to BOLDWEIGHT_NORMAL
     */
    protected short mapFontWeight(String fontWeight) {
        // The comparison is lexicographic on strings: "600" passes, but so does "5x", while "1000"
        // fails.
        if ("bold".equals(fontWeight) || "bolder".equals(fontWeight) ||
            ("500".compareTo(fontWeight) <= 0 && "900".compareTo(fontWeight) >= 0)) {
            return 700;
        } else {
            return 400;
        }
    }

    /**
     * Convert a CSS-format font size (eg, "24px") into an Excel font height in
     * points - in the default implementation, we assume it's already specified
     * in points so simply parse and return.
     *
     * @return font height in excel points
     */
    protected short mapFontSize(String fontSize) {
        // Throws NumberFormatException on values such as "24px"; subclasses override this to
        // convert CSS units.
        return Short.parseShort(fontSize);
    }

    /**
     * Returns true if the supplied CSS fontStyle string indicates italic font - by default,
     * returns true for "italic" or "oblique" references
     *
     * @return italic y/n
     */
    protected boolean isFontItalic(String fontStyle) {
        return "italic".equals(fontStyle) || "oblique".equals(fontStyle);
    }

    /**
     * Given a SmartClient date formatter method name - eg, toUSShortDate - return
     * an Excel format string that gives the same result if applied to the same
     * raw datevalue.
     *
     * @param scFormatter the name of the SmartClient date-formatter
     * @return the corresponding Excel format-string
     */
    private String excelFormatFromSmartClientDateFormatter(String scFormatter) {

        String excelFormat;
        if ("toUSShortDate".equals(scFormatter)) {
            excelFormat = "M/D/YYYY";
        } else if ("toUSShortDateTime".equals(scFormatter)) {
            excelFormat = "M/D/YYYY HH:MM";
        } else if ("toEuropeanShortDate".equals(scFormatter)) {
            excelFormat = "D/M/YYYY";
        } else if ("toEuropeanShortDateTime".equals(scFormatter)) {
            excelFormat = "D/M/YYYY HH:MM";
        } else if ("toJapanShortDate".equals(scFormatter)) {
            excelFormat = "YYYY/M/D";
        } else if ("toJapanShortDateTime".equals(scFormatter)) {
            excelFormat = "YYYY/M/D HH:MM";
        } else if ("toSerializeableDate".equals(scFormatter)) {
            excelFormat = "YYYY-MM-DD HH:MM:SS";
        } else if ("toDateStamp".equals(scFormatter)) {
            excelFormat = "YYYYMMDDTHHMMSS";
        }
        // format which SmartClient uses by default
        else {
            excelFormat = "DDD MMM DD YYYY HH:MM:SS";
        }
        return excelFormat;
    }

    private RichTextString buildRichTextString(List styles, String stringValue) throws Exception {

        RichTextString richText;
        if (workbook instanceof HSSFWorkbook) {
            richText = new HSSFRichTextString(stringValue);
        } else {
            try {
                richText = (RichTextString) OOXMLDataExport.getXSSFRichTextString(stringValue);
            } catch (NoClassDefFoundError ndf) {
                throw new Exception("Trouble loading Apache POI OOXML classes - are the poi-ooxml and poi-ooxml-schemas .jar " +
                                    "files deployed?  These are required in addition to the base POI .jar if you want to export " +
                                    "in Excel 2007 format", ndf);
            }
        }

        // the initial text is left without a font
        String firstValue = (String) ((Map) styles.get(0)).get("value");
        int offset = firstValue.length();

        // add the rest of the style ranges
        for (int i = 1; i < styles.size(); i++) {
            Map style = (Map) styles.get(i);
            String styledValue = (String) style.get("value");
            style = (Map) style.get("style");
            Font font = getFont(style);
            if (font != null)
                richText.applyFont(offset, offset + styledValue.length(), font);
            offset += styledValue.length();
        }

        return richText;
    }

}
