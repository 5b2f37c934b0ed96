package com.belvenix.rpc;

import com.belvenix.base.Base;
import com.belvenix.datasource.DSRequest;
import com.belvenix.datasource.DataSource;
import com.belvenix.datasource.DataSourceManager;
import com.belvenix.js.JSTranslater;
import com.belvenix.log.Logger;
import com.belvenix.util.DataTools;
import com.belvenix.xml.XML;

import org.apache.oro.text.perl.Perl5Util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/** &serverDoc; This class exports a collection of Java objects in
 *  a variety of formats, including CSV and XML.
 *  <p>
 *  Primarily for internal use.  Output can be CSV, JSON, XML or Excel format, configurable by
 *  calling {@link #setOutputType}.
 */
public class DataExport extends Base {
    
    static private Logger log = 
                new Logger(com.belvenix.rpc.DataExport.class.getName());
    protected JSTranslater jsTrans = new JSTranslater();

    /** @exclude */
    public static DataExport getDataExport(Map settings) throws Exception {
        return getDataExport(settings, null);
    }

    /** @exclude */
    public static DataExport getDataExport(Map settings, DSRequest dsRequest) 
        throws Exception 
    {
        DataExport dataExport = new DataExport();
        // Null settings give an exporter with defaults: CSV, the system line separator, a comma
        // delimiter and no columns or DataSource.
        if (settings == null) return dataExport;
        
        dataExport.settings = settings;

        // Only a String value is used here. Anything else leaves the default CSV, and an
        // unrecognised string also maps to CSV.
        if (settings.get("exportAs") instanceof String) {
            dataExport.outputType = getFormatIdForFormat(
                ((String)settings.get("exportAs")).toLowerCase());
        }

        // A non-String value leaves the system line separator, and an unknown name maps to
        // DEFAULT_LINEBREAK.
        if (settings.get("lineBreakStyle") instanceof String) {
            dataExport.lineBreakStyle = getLineBreakStyleIdForLineBreakStyle(
                ((String)settings.get("lineBreakStyle")).toLowerCase());
        }

        dataExport.order = (List)settings.get("exportFields");
        dataExport.exportDelimiter = (String)settings.get("exportDelimiter");
        // A missing or empty delimiter falls back to a comma, since an empty one would run the
        // cells together.
        if (dataExport.exportDelimiter == null || dataExport.exportDelimiter.equals("")) {
            dataExport.exportDelimiter = ",";
        }
        // The DataSource can be given as an instance or by name. A name is resolved through
        // DataSourceManager with the request passed in.
        Object dsObj = settings.get("dataSource");
        if (dsObj instanceof DataSource) {
            dataExport.dataSource = (DataSource)dsObj;
        } else if (dsObj != null) {
            dataExport.dataSource = DataSourceManager.get((String)dsObj, dsRequest);
        }
        dataExport.header = (String)settings.get("exportHeader");
        dataExport.footer = (String)settings.get("exportFooter");
        
        return dataExport;
    }

    /**
     * Utility method to get the format id (eg, CSV, XML_2)
     * for the format provided.
     * @param format The string id for the format (eg, "xls", "xml", "csv")
     * @return The int id for the format (eg, CSV, XML_2)
     */
    public static int getFormatIdForFormat(String format) {
        // Matching is exact and case-sensitive, so callers lower-case first. Any unmatched value,
        // including "csv", becomes CSV.
        int formatId;
        if (format.equals("json")) {
            formatId = JS_LITERAL;
        } else if (format.equals("xml")) {
            formatId = XML_2;
        } else if (format.equals("xls")) {
            formatId = XLS;
        } else if (format.equals("ooxml")) {
            formatId = OOXML;
        } else {
            formatId = DataExport.CSV;
        }
        return formatId;
    }

    /**
     * Utility method to get the MIME types for the output format provided.
     * @param format Format id as a String ("csv" for example)
     * @return MIME type for the output format provided
     */
    public static String getMimeTypeForFormat(String format) {
        return getMimeTypeForFormat(getFormatIdForFormat(format));
    }

    /**
     * Utility method to get the format id for the line break style provided
     * @param lineBreakStyle String (eg, unix)
     * @return Line break id (eg, UNIX_LINEBREAK);
     */
    public static int getLineBreakStyleIdForLineBreakStyle(String lineBreakStyle) {
        int lineBreakStyleId;
        if (lineBreakStyle.equals("unix")) {
            lineBreakStyleId = UNIX_LINEBREAK;
        } else if (lineBreakStyle.equals("mac")) {
            lineBreakStyleId = MAC_LINEBREAK;
        } else if (lineBreakStyle.equals("dos")) {
            lineBreakStyleId = DOS_LINEBREAK;
        } else {
            lineBreakStyleId = DEFAULT_LINEBREAK;
        }
        return lineBreakStyleId;
    }

    /**
     * Utility method to get the MIME type for the format provided.
     * @param outputFormatId one of CSV, JS_LITERAL, XML_2, XLS, OOXML.
     * @return The MIME type for the format provided.
     */
    public static String getMimeTypeForFormat(int outputFormatId) {
        String mimeType;
        // Unknown ids fall through to text/csv, in line with CSV being the fallback format.
        switch (outputFormatId) {
            case JS_LITERAL:
                mimeType = "application/json";
                break;
            case XML_2:
                mimeType = "text/xml";
                break;
            case XLS:
                mimeType = "application/msexcel";
                break;
            case OOXML:
                mimeType = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
                break;
            case CSV:
            default:
                mimeType = "text/csv";
        }
        return mimeType;
    }

    protected List order;
    protected int outputType;
    protected int lineBreakStyle;
    protected DataSource dataSource;
    
    /** Setting this property to {@link #CSV} causes the output to be
     *  comma-separated values, according to standard spreadsheet conventions.
     */
    public static final int CSV = 1;  

    /** Setting this property to {@link #JS_LITERAL} causes the output to be
     *  JavaScript literals (JSON).
     */
    public static final int JS_LITERAL = 2;  

    /** Setting this property to {@link #XML_2} causes the output to be
     *  XML (a &lt;List&gt; containing &lt;Object&gt;s).
     */
    public static final int XML_2 = 3;
    
    /** Setting this property to {@link #XLS} causes the output to be
     *  binary format legacy Excel (.xls files).
     */
    public static final int XLS = 4;

    /** Setting this property to {@link #OOXML} causes the output to be
     *  Excel Open XML (.xlsx files).
     */
    public static final int OOXML = 5;
    
    /** Default: #CSV.
     */
    public static final int DEFAULT_OUTPUT = CSV; 
    
    /**
     * The constructors that do not take a delimiter keep this comma. The five-argument constructor
     * stores whatever it is given.
     */
    protected String exportDelimiter = ",";


    /** Setting this property to {@link #MAC_LINEBREAK} causes linebreaks to
     *  use carriage return.
     */
    public static final int MAC_LINEBREAK = 1;  

    /** Setting this property to {@link #UNIX_LINEBREAK} causes linebreaks to
     *  use line feed.
     */
    public static final int UNIX_LINEBREAK = 2;  

    /** Setting this property to {@link #DOS_LINEBREAK} causes linebreaks to
     *  use carriage return and line feed pair.
     */
    public static final int DOS_LINEBREAK = 3;    

    /** Setting this property to {@link #DEFAULT_LINEBREAK} causes linebreaks 
     *  to use system line separator.
     */
    public static final int DEFAULT_LINEBREAK = 4;
    
    protected String header;
    protected String footer;
    
    protected Map settings;

    /**
     * Constructor
     */
    public DataExport() {
        this.outputType = DEFAULT_OUTPUT;
        this.lineBreakStyle = DataExport.DEFAULT_LINEBREAK;
    }

    /**
     * Constructor
     */
    public DataExport(int output)
    {
        this.outputType = output;
        this.lineBreakStyle = DataExport.DEFAULT_LINEBREAK;
    }

    /**
     * Constructor
     */
    public DataExport(int output, int lineBreak)
    {
        this.outputType = output;
        this.lineBreakStyle = lineBreak;
    }

    /**
     * Constructor
     */
    public DataExport(int output, int lineBreak, List columnOrder)
    {
        this.outputType = output;
        this.lineBreakStyle = lineBreak;
        this.order = columnOrder;
    }

    /**
     * Constructor
     */
    public DataExport(int output, int lineBreak, List columnOrder, DataSource ds)
    {
        this.outputType = output;
        this.lineBreakStyle = lineBreak;
        this.order = columnOrder;
        this.dataSource = ds;
    }

    /**
     * Constructor
     */
    public DataExport(int output, int lineBreak, List columnOrder, DataSource ds, String delimiter)
    {
        this.outputType = output;
        this.lineBreakStyle = lineBreak;
        this.order = columnOrder;
        this.dataSource = ds;
        // The delimiter is stored as given, without the empty-string fallback that getDataExport
        // applies.
        this.exportDelimiter = delimiter;
    }


    /**
     * Set the output format.
     * @param output One of CSV, JS_LITERAL, XML_2, XLS, OOXML.
     */
    public void setOutputType(int output) {
        this.outputType = output;
    }

    /**
     * Set an order for the columns to appear in the exported file.
     * @param order A java.util.List containing the ordered field list.
     */
    public void setOrder(List order) {
        this.order = order;
    }

    /**
     * Set an order for the columns to appear in the exported file.
     * @param order An array of Strings containing the ordered field list.
     */
    public void setOrder(String[] order) {
        this.order = DataTools.arrayToList(order);
    }

    /**
     * Set a preferred DataSource to be used when the data rows passed in are not stored in a Map.
     * @param ds The DataSource to use as a reference.
     */
    public void setDataSource(DataSource ds) {
        this.dataSource = ds;
    }


    /**
     * Encode all the rows in this result set in the configured output format using 
     * the column names from map keys to label the columns.
     * 
     * @param rows The rows we wish to export
     * @param out The writer into which to send the data
     */
    public void exportResultSet(List rows, Writer out) throws Exception {
        exportResultSet(rows, (Map)null, out);
    }

    /**
     * Encode all the rows in this result set in the configured output format 
     * using column names from map keys to label the columns.
     * 
     * @param rows The rows we wish to export
     * @param columns The list of fields we wish to export
     * @param out The writer into which to send the data
     */
    public void exportResultSet(List rows, List columns, Writer out) 
        throws Exception
    {
        // Each column is mapped to itself, so the header labels equal the field names.
        exportResultSet(rows, DataTools.identityMap(columns), out);
    }

    /**
     * Encode all the rows in this result set in the configured output
     * format using the map to remap fieldnames.
     * 
     * @param rows The rows we intend to export
     * @param columnRemap Keys from field names, values labels
     * @param out The writer into which to send the data
     */
    public void exportResultSet(List rows, Map columnRemap, Writer out) throws Exception {

        // Header and footer go through this PrintWriter, so an existing PrintWriter is reused
        // rather than wrapped a second time.
        PrintWriter pw = out instanceof PrintWriter ? (PrintWriter)out : new PrintWriter(out);
        // Write the header.
        if (outputType != DataExport.XLS && outputType != DataExport.OOXML && header != null && !header.equals("")) {
            printLine(pw, header);
        }
        // With null rows nothing but the header is written; the footer is skipped as well. Empty
        // rows give the same file as rows do, holding none.
        if (rows == null) {
            log.debug("Null result set");
            return;
        }
        if (outputType == DataExport.JS_LITERAL) {
            rows = DataTools.remapRows(rows, columnRemap, false);
            // Each exporter has a translater of its own. Prefixed dates are switched on only for
            // this call and switched off again afterwards.
            jsTrans.writePrefixedDate = true;
            jsTrans.toJS(rows, out);
            jsTrans.writePrefixedDate = false;            
        } else if (outputType == DataExport.XML_2) {
            rows = DataTools.remapRows(rows, columnRemap, false);
            out.write("<List>\n");
            Iterator rowIterator = rows.iterator();
            while (rowIterator.hasNext()) {
                Map row = (Map)rowIterator.next();
                XML.recordToXML("Object", row, out, false, null);
            }
            out.write("</List>");
        } else if (outputType == DataExport.CSV) {

            // Work out what fields we're going to output
            Collection columns, headers;
            // An explicit order fixes both which columns appear and their sequence. Fields missing
            // from the remap keep their own name as the header.
            if (order != null) {
                columns = order;
                if (columnRemap == null) {
                    headers = columns;
                } else {
                    headers = new ArrayList();
                    Iterator orderIterator = order.iterator();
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
                // With no order and no remap, the columns are the union of keys across all rows.
                // Because they come from a HashMap, their sequence is unspecified, but keySet and
                // values iterate in matching order, so each header stays aligned with its column.
                if (columnRemap == null) {
                    columnRemap = getColumnNames(rows);
                }
                columns = columnRemap.keySet();
                headers = columnRemap.values();
            }
    
            printLine(pw, getDelimitedHeaders(headers, exportDelimiter, "\""));
            pw.print(getDelimitedValues(rows, columns, exportDelimiter,"\""));   
        } else if (outputType == DataExport.XLS || outputType == DataExport.OOXML) {
            try {
                ExcelDataExport.exportResultSet(this, outputType == DataExport.OOXML, rows, columnRemap, out, settings);
            } catch (NoClassDefFoundError err) {
                throw new Exception("Trouble loading Apache POI classes - is the " + 
                                    " POI .jar file deployed?", err);
            }    
        } else {
            // Only the five known format ids are accepted. Any other value set through a
            // constructor or setOutputType fails here, after the header has already been written.
            throw new Exception("Invalid output type: " + outputType);   
        }

        // Write the footer
        if (outputType != DataExport.XLS && outputType != DataExport.OOXML && footer != null && !footer.equals("")) {
            // JSON and XML bodies do not end with a line break, so one is added to keep the footer
            // on its own line. CSV output already ends with one.
            if (outputType == DataExport.JS_LITERAL || outputType == DataExport.XML_2) {
                printLine(pw, "");
            }
            printLine(pw, footer);
        }
    }

    /**
     * Headers are quoted, and a quote character within a header is doubled, as in values.
     */
    protected String getDelimitedHeaders(String[] headers, String delimiter, String quoteChar) {
        return getDelimitedHeaders(Arrays.asList(headers), delimiter, quoteChar);
    }

    protected String getDelimitedHeaders(Collection headers, String delimiter, String quoteChar) {
        StringBuffer out = new StringBuffer();
        Iterator headerIterator = headers.iterator();
        while (headerIterator.hasNext()) {
            String header = (String)headerIterator.next();
            if (header == null) header = "";
            if (quoteChar != null) header = quoteChar + header.replace(quoteChar, quoteChar + quoteChar) + quoteChar;
            out.append(header);
            // The delimiter goes only between headers, never after the last one. For example,
            // headers a and b with "," give "a","b".
            if (!headerIterator.hasNext()) {
                break;
            }
            out.append(delimiter);
        }
        return out.toString();
    }

    // Returns the column names found in the rows we're exporting
    protected Map getColumnNames(List rows) {
        // Keys act as both column and label, and repeated keys across rows collapse into one
        // column.
        Map columns = new HashMap();
        Iterator rowIterator = rows.iterator();
        while (rowIterator.hasNext()) {
            Map row = (Map)rowIterator.next();
            Iterator keyIterator = row.keySet().iterator();
            while (keyIterator.hasNext()) {
                Object column = keyIterator.next();
                columns.put(column, column);
            }
        }
        return columns;
    }



    /**
     * Get a String containing all the data in this result set in CSV format.
     *
     * @param rows The rows we intend to get CSV data from
     * @param columns The fields for which data should get sent back
     * @param delimiter The character (or string) used to delimit columns
     * @param quoteChar String containing char with which to quote every value
     */
    public String getDelimitedValues(Collection rows, Collection columns, String delimiter, String quoteChar) {
        return getDelimitedValues(rows, DataTools.listToStringArray(columns), delimiter, quoteChar);
    }


    /**
     * Get a String containing all the rows in this result set in CSV format
     *
     * @param rows The rows we intend to get CSV data from
     * @param columns The fields for which data should get sent back
     * @param delimiter The character (or string) used to delimit columns
     * @param quoteChar String containing char with which to quote every value
     */
    public String getDelimitedValues(Collection rows, String[] columns, String delimiter, String quoteChar) {
        StringWriter output = new StringWriter();
        PrintWriter out = new PrintWriter(output);

        Iterator rowIterator = rows.iterator();
        while (rowIterator.hasNext()) {
            Map row;
            Object rowObject = rowIterator.next();
            // Rows may be Maps or plain objects. Plain objects are read through the DataSource.
            // Without one, such rows are skipped with a warning, so the output can hold fewer
            // lines than rows.
            if (rowObject instanceof Map) {
                row = (Map)rowObject;
            } else if (dataSource != null) {
                row = dataSource.getProperties(rowObject);
            } else {
                log.warn("Either provide a collection of Maps or a DataSource; can't export " +
                    rowObject.getClass().getName());
                continue;
            }
            int columnIndex = 0;
            while(true) {
                // A null column name produces an empty cell, so the columns stay aligned with the
                // header row.
                Object value = columns[columnIndex] != null ? row.get(columns[columnIndex]) : null;
                String stringValue;
                try {
                    // Dates use DataTools formatting and null becomes an empty cell. If toString
                    // throws, that cell is also written as empty instead of aborting the export.
                    if (value == null) stringValue = "";
                    else if (value instanceof Date) 
                        stringValue = DataTools.fastDateFormat((Date)value);
                    else 
                        stringValue = value.toString(); // Probably a string anyway.
                } catch (Exception err) {
                    // The value could not be converted to a string; write out the empty string.
                    stringValue = ""; 
                }

                if (quoteChar != null) {
                    Perl5Util perl = new Perl5Util();
                    String pattern;
                    if (quoteChar.equals("/")) {
                        // When the quote character is "/", "#" becomes the pattern delimiter,
                        // because a slash would end the substitution pattern early. Either way
                        // every quote in the value is doubled, so with quote " the value a"b is
                        // written as "a""b".
                        pattern = "s#" + quoteChar + "#" + quoteChar + quoteChar + "#g";
                    } else {
                        pattern = "s/" + quoteChar + "/" + quoteChar + quoteChar + "/g";
                    }
                    stringValue = perl.substitute(pattern, stringValue);
                    stringValue = quoteChar + stringValue + quoteChar;
                }

                out.print(stringValue);

                columnIndex++;
                // The row ends after its last column with a line break instead of a delimiter.
                // This needs at least one column, because the first cell is read before the bound
                // is checked.
                if (columnIndex >= columns.length) {
                    printLine(out, "");
                    break;
                }
                out.print(delimiter);
            }
        }

        out.flush();
        return output.toString();
    }


    /**
     * @exclude
     */
    public void printLine(PrintWriter out, String printText) {
        // An empty text prints just the line break, which is how rows and blank lines are ended.
        if (!printText.equals("")) out.print(printText);
        if (lineBreakStyle == MAC_LINEBREAK) out.print("\r");
        else if (lineBreakStyle == UNIX_LINEBREAK) out.print("\n");
        else if (lineBreakStyle == DOS_LINEBREAK) out.print("\r\n");
        else out.println(); // DEFAULT_LINEBREAK
    }
}
