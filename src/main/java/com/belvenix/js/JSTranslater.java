/*
 * Turns Java values into script text for the client and parses JSON text back into plain Java
 * collections. Both toJS overloads lead into the recursive write, which picks a branch by runtime
 * type: scalars are written directly, maps, beans and "bean"-strategy enums become objects, and
 * collections, iterators, enumerations and arrays become lists. A JSONFilter runs its bean filter
 * on each record before the result goes back through the same writers. The settings fields are
 * instance state read at every step of a write, so they take effect only if set before toJS is
 * called. fromJS uses a private cursor-based Parser that reads exactly one value and rejects any
 * non-blank text after it.
 */
package com.belvenix.js;

import com.belvenix.datasource.ValidationContext;
import com.belvenix.util.DataTools;
import com.belvenix.xml.XML;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Writes Java values as script that the client evaluates, and reads JSON back into Java values.
 * The output is JSON except for dates, which are written as <code>new Date(millis)</code>.
 */
public class JSTranslater {

    /** Set for data exports: dates become JSON strings "$$DATE$$:yyyy-MM-ddTHH:mm:ss.SSSZ" (UTC). */
    public boolean writePrefixedDate = false;

    private boolean quoteForTextArea = false;
    /**
     * When true, writeMap skips entries whose value is null, so the key is absent from the output
     * instead of being written with the value null.
     */
    private boolean omitNullMapValues = false;
    /**
     * Read by newLine and writeMap: adds line breaks, four spaces of indent per depth level, and a
     * space after each map colon.
     */
    private boolean prettyPrint = false;
    /**
     * Compared in writeEnum; any value other than "ordinal" or "bean" has the same effect as
     * "string".
     */
    private String enumTranslateStrategy = "string";
    /**
     * Key under which the "bean" strategy adds the ordinal; when null, no ordinal is added.
     */
    private String enumOrdinalProperty = "_ordinal";
    /**
     * Key under which the "bean" strategy adds name(); when null, no name is added.
     */
    private String enumConstantProperty = "_constant";
    /**
     * Passed as the second argument of every IBeanFilter.filter call in filterRecord; stays null
     * unless setTypeLookupVC is called.
     */
    private ValidationContext typeLookupVC;

    public JSTranslater() {
    }

    /** A new translater with default settings (settings are per use, so none is shared). */
    public static JSTranslater instance() {
        return new JSTranslater();
    }

    /** Escape characters so the output can sit inside an HTML TEXTAREA. */
    public void quoteForTextArea() {
        quoteForTextArea = true;
    }

    public void omitNullMapValues(boolean omit) {
        omitNullMapValues = omit;
    }

    public void enablePrettyPrinting(boolean pretty) {
        prettyPrint = pretty;
    }

    /** Passed to bean filters (JSONFilter) so that they can look up nested DataSources. */
    public void setTypeLookupVC(ValidationContext vc) {
        typeLookupVC = vc;
    }

    /** How enums are written: "string" (the constant's name), "ordinal", or "bean". */
    public void setEnumTranslateStrategy(String strategy) {
        // Passing null restores the default "string" strategy.
        enumTranslateStrategy = strategy == null ? "string" : strategy;
    }

    /** With the "bean" strategy, the property holding the ordinal. */
    public void setEnumOrdinalProperty(String property) {
        enumOrdinalProperty = property;
    }

    /** With the "bean" strategy, the property holding the constant's name. */
    public void setEnumConstantProperty(String property) {
        enumConstantProperty = property;
    }

    /**
     * Output builds up in a StringWriter; an IOException from writing is wrapped as the cause of
     * an UnconvertableException, so callers handle only that one checked exception.
     */
    public String toJS(Object obj) throws UnconvertableException {
        StringWriter out = new StringWriter();
        try {
            toJS(obj, out);
        } catch (IOException e) {
            UnconvertableException ue = new UnconvertableException();
            ue.initCause(e);
            throw ue;
        }
        return out.toString();
    }

    public void toJS(Object obj, Writer out) throws IOException, UnconvertableException {
        // Recursion starts at depth 0, which newLine uses to indent the closing bracket of the
        // outermost value.
        write(obj, out, 0);
    }

    /**
     * Branch order matters: IToJSON and JSONFilter are tested before Map, so a Map that implements
     * IToJSON writes itself. Enum is tested before the bean fallback. A Class is written as its
     * name string. Any object no branch matches is written as a map of its bean properties.
     */
    private void write(Object obj, Writer out, int depth) throws IOException, UnconvertableException {
        if (obj == null) {
            out.write("null");
        } else if (obj instanceof String || obj instanceof Character || obj instanceof Class) {
            writeString(obj instanceof Class ? ((Class) obj).getName() : obj.toString(), out);
        } else if (obj instanceof Boolean) {
            out.write(obj.toString());
        } else if (obj instanceof Number) {
            // NaN and the infinities have no JSON literal, so they are written as null; for
            // example Double.NaN gives null, while 1.5 gives 1.5. Other Number types, such as Long
            // or BigDecimal, are written with toString.
            if ((obj instanceof Double && (((Double) obj).isNaN() || ((Double) obj).isInfinite())) ||
                (obj instanceof Float && (((Float) obj).isNaN() || ((Float) obj).isInfinite()))) {
                out.write("null");
            } else {
                out.write(obj.toString());
            }
        } else if (obj instanceof Date) {
            writeDate((Date) obj, out);
        } else if (obj instanceof IToJSON) {
            ((IToJSON) obj).toJSON(out, this);
        } else if (obj instanceof JSONFilter) {
            writeFiltered((JSONFilter) obj, out, depth);
        } else if (obj instanceof Map) {
            writeMap((Map) obj, out, depth);
        } else if (obj instanceof Enum) {
            writeEnum((Enum) obj, out, depth);
        } else if (obj instanceof Node) {
            // An Element is turned into records by XML.toDSRecords and written again at the same
            // depth; any other Node writes its getNodeValue, which may be null and then gives
            // null.
            write(obj instanceof Element ? XML.toDSRecords((Element) obj) : ((Node) obj).getNodeValue(), out, depth);
        } else if (obj instanceof Collection || obj instanceof Iterator || obj instanceof Enumeration
                   || obj.getClass().isArray()) {
            writeList(toList(obj), out, depth);
        } else {
            writeMap(beanProperties(obj), out, depth);
        }
    }

    /**
     * Wraps the string in double quotes and escapes it in one pass; the whole result is built
     * before a single write to out.
     */
    private void writeString(String s, Writer out) throws IOException {
        StringBuilder b = new StringBuilder(s.length() + 2);
        b.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"': b.append("\\\""); break;
                case '\\': b.append("\\\\"); break;
                case '\n': b.append("\\n"); break;
                case '\r': b.append("\\r"); break;
                case '\t': b.append("\\t"); break;
                case '\b': b.append("\\b"); break;
                case '\f': b.append("\\f"); break;
                // Only a slash right after '<' is escaped, so "a</b" becomes "a<\/b" while "a/b"
                // stays as it is.
                case '/':
                    // "</" would end an enclosing script element
                    if (i > 0 && s.charAt(i - 1) == '<') b.append("\\/");
                    else b.append(c);
                    break;
                default:
                    if (c < 0x20 || c == '\u2028' || c == '\u2029' ||
                        (quoteForTextArea && (c == '<' || c == '>' || c == '&'))) {
                        b.append(String.format("\\u%04X", (int) c));
                    } else {
                        b.append(c);
                    }
            }
        }
        b.append('"');
        out.write(b.toString());
    }

    private void writeDate(Date date, Writer out) throws IOException {
        // A new formatter is made on each call and set to UTC, so the epoch (0 millis) gives the
        // string "$$DATE$$:1970-01-01T00:00:00.000Z"; otherwise the same date is written as new
        // Date(0).
        if (writePrefixedDate) {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            writeString("$$DATE$$:" + format.format(date), out);
        } else {
            out.write("new Date(" + date.getTime() + ")");
        }
    }

    /**
     * Keys go through String.valueOf, so a non-string key is written as its text and a null key as
     * the string "null".
     */
    private void writeMap(Map map, Writer out, int depth) throws IOException, UnconvertableException {
        out.write("{");
        boolean first = true;
        for (Iterator i = map.entrySet().iterator(); i.hasNext(); ) {
            Map.Entry entry = (Map.Entry) i.next();
            // A skipped entry does not clear first, so commas are written only between entries
            // that are actually written.
            if (omitNullMapValues && entry.getValue() == null) continue;
            if (!first) out.write(",");
            first = false;
            newLine(out, depth + 1);
            writeString(String.valueOf(entry.getKey()), out);
            out.write(prettyPrint ? ": " : ":");
            write(entry.getValue(), out, depth + 1);
        }
        // The closing newline is written only when an entry was written, so an empty or fully
        // skipped map stays "{}" even with pretty printing; with it, {a=1} at depth 0 becomes "{",
        // a newline, four spaces, "a": 1, a newline, and "}".
        if (!first) newLine(out, depth);
        out.write("}");
    }

    /**
     * Same layout rules as writeMap: commas only between items, and an empty list stays "[]" even
     * with pretty printing.
     */
    private void writeList(List list, Writer out, int depth) throws IOException, UnconvertableException {
        out.write("[");
        for (int i = 0; i < list.size(); i++) {
            if (i > 0) out.write(",");
            newLine(out, depth + 1);
            write(list.get(i), out, depth + 1);
        }
        if (list.size() > 0) newLine(out, depth);
        out.write("]");
    }

    private void newLine(Writer out, int depth) throws IOException {
        if (!prettyPrint) return;
        out.write("\n");
        for (int i = 0; i < depth; i++) out.write("    ");
    }

    /**
     * For "ordinal", the second constant of an enum is written as 1.
     */
    private void writeEnum(Enum e, Writer out, int depth) throws IOException, UnconvertableException {
        if ("ordinal".equals(enumTranslateStrategy)) {
            out.write(String.valueOf(e.ordinal()));
        } else if ("bean".equals(enumTranslateStrategy)) {
            // The "bean" strategy starts from the enum's bean properties, removes any
            // declaringClass entry, then adds the name and ordinal under the configured keys.
            Map map = beanProperties(e);
            map.remove("declaringClass");
            if (enumConstantProperty != null) map.put(enumConstantProperty, e.name());
            if (enumOrdinalProperty != null) map.put(enumOrdinalProperty, new Integer(e.ordinal()));
            writeMap(map, out, depth);
        } else {
            writeString(e.name(), out);
        }
    }

    /** The object of a JSONFilter with its bean filter applied to each record. */
    private void writeFiltered(JSONFilter filter, Writer out, int depth) throws IOException, UnconvertableException {
        Object obj = filter.getObj();
        IBeanFilter beanFilter = filter.getBeanFilter();
        if (obj instanceof Collection || obj instanceof Iterator || obj instanceof Enumeration
            || (obj != null && obj.getClass().isArray())) {
            List records = toList(obj);
            List filtered = new ArrayList(records.size());
            for (int i = 0; i < records.size(); i++) filtered.add(filterRecord(records.get(i), beanFilter));
            writeList(filtered, out, depth);
        } else {
            write(filterRecord(obj, beanFilter), out, depth);
        }
    }

    /**
     * Values that are not records (null, scalars, dates, enums, IToJSON, nested JSONFilters,
     * collections and arrays) pass through unchanged, as does every value when there is no filter.
     * A Map is not in this list, so Map records are filtered too.
     */
    private Object filterRecord(Object record, IBeanFilter beanFilter) throws UnconvertableException {
        if (beanFilter == null || record == null || record instanceof String || record instanceof Number ||
            record instanceof Boolean || record instanceof Character || record instanceof Date ||
            record instanceof Enum || record instanceof IToJSON || record instanceof JSONFilter ||
            record instanceof Collection || record.getClass().isArray()) {
            return record;
        }
        try {
            // Any exception from the filter is wrapped as the cause of an UnconvertableException.
            return beanFilter.filter(record, typeLookupVC);
        } catch (Exception e) {
            UnconvertableException ue = new UnconvertableException();
            ue.initCause(e);
            throw ue;
        }
    }

    /**
     * Copies into a new ArrayList. An Iterator or Enumeration is used up by this call, so it can
     * be written only once.
     */
    private static List toList(Object obj) {
        List list = new ArrayList();
        if (obj instanceof Collection) {
            list.addAll((Collection) obj);
        } else if (obj instanceof Iterator) {
            for (Iterator i = (Iterator) obj; i.hasNext(); ) list.add(i.next());
        } else if (obj instanceof Enumeration) {
            for (Enumeration e = (Enumeration) obj; e.hasMoreElements(); ) list.add(e.nextElement());
        } else {
            // Anything that is not a Collection, Iterator or Enumeration is handed to
            // DataTools.arrayToList, whose returned list replaces the empty one.
            list = DataTools.arrayToList(obj);
        }
        return list;
    }

    /**
     * Any failure while reading properties is wrapped as the cause of an UnconvertableException.
     */
    private static Map beanProperties(Object bean) throws UnconvertableException {
        try {
            return DataTools.getProperties(bean);
        } catch (Exception e) {
            UnconvertableException ue = new UnconvertableException();
            ue.initCause(e);
            throw ue;
        }
    }


    /**
     * Parses JSON into LinkedHashMaps, ArrayLists, Longs (integral numbers), Doubles, Booleans,
     * Strings and nulls.
     */
    public Object fromJS(String js) {
        // A syntax error is thrown as an IllegalArgumentException that names the cursor position.
        Parser parser = new Parser(js);
        Object value = parser.value();
        parser.skipSpace();
        // Trailing blanks are allowed, but other text is not: for "1 2" the number ends at
        // position 1, the blank is skipped, and the error reports position 2.
        if (parser.pos < js.length()) throw parser.error("unexpected text after the value");
        return value;
    }

    /**
     * Holds one cursor, pos, into s. Each parse method starts at its token, after skipping blanks,
     * and leaves pos just past what it read.
     */
    private static class Parser {
        private final String s;
        private int pos = 0;

        Parser(String s) {
            this.s = s;
        }

        IllegalArgumentException error(String message) {
            return new IllegalArgumentException("Invalid JSON at position " + pos + ": " + message);
        }

        void skipSpace() {
            while (pos < s.length() && Character.isWhitespace(s.charAt(pos))) pos++;
        }

        /**
         * Looks at the next non-blank character without consuming it; running out of text is an
         * error.
         */
        char next() {
            skipSpace();
            if (pos >= s.length()) throw error("unexpected end");
            return s.charAt(pos);
        }

        void expect(char c) {
            if (next() != c) throw error("expected '" + c + "'");
            pos++;
        }

        /**
         * The literals true, false and null are matched by prefix only, and pos moves past them by
         * their length.
         */
        Object value() {
            char c = next();
            if (c == '{') return object();
            if (c == '[') return array();
            if (c == '"') return string();
            if (s.startsWith("true", pos)) { pos += 4; return Boolean.TRUE; }
            if (s.startsWith("false", pos)) { pos += 5; return Boolean.FALSE; }
            if (s.startsWith("null", pos)) { pos += 4; return null; }
            if (c == '-' || (c >= '0' && c <= '9')) return number();
            throw error("unexpected character '" + c + "'");
        }

        /**
         * A LinkedHashMap keeps keys in input order; a repeated key replaces the earlier value.
         * After each member, one character is read and consumed: '}' ends the object and ','
         * continues. A trailing comma, as in {"a":1,}, fails because the next round needs a quote.
         */
        Map object() {
            Map map = new LinkedHashMap();
            expect('{');
            if (next() == '}') { pos++; return map; }
            while (true) {
                if (next() != '"') throw error("expected a property name");
                String key = string();
                expect(':');
                map.put(key, value());
                char c = next();
                pos++;
                if (c == '}') return map;
                if (c != ',') throw error("expected ',' or '}'");
            }
        }

        /**
         * A trailing comma, as in [1,], fails in value(), which sees ']' as an unexpected
         * character.
         */
        List array() {
            List list = new ArrayList();
            expect('[');
            if (next() == ']') { pos++; return list; }
            while (true) {
                list.add(value());
                char c = next();
                pos++;
                if (c == ']') return list;
                if (c != ',') throw error("expected ',' or ']'");
            }
        }

        /**
         * Called with pos on the opening quote and returns with pos just past the closing quote.
         */
        String string() {
            pos++; // opening quote
            StringBuilder b = new StringBuilder();
            while (true) {
                if (pos >= s.length()) throw error("unterminated string");
                char c = s.charAt(pos++);
                if (c == '"') return b.toString();
                if (c != '\\') { b.append(c); continue; }
                if (pos >= s.length()) throw error("unterminated string");
                char e = s.charAt(pos++);
                switch (e) {
                    case 'n': b.append('\n'); break;
                    case 'r': b.append('\r'); break;
                    case 't': b.append('\t'); break;
                    case 'b': b.append('\b'); break;
                    case 'f': b.append('\f'); break;
                    case 'u':
                        if (pos + 4 > s.length()) throw error("bad unicode escape");
                        try {
                            b.append((char) Integer.parseInt(s.substring(pos, pos + 4), 16));
                        } catch (NumberFormatException nfe) {
                            throw error("bad unicode escape");
                        }
                        pos += 4;
                        break;
                    // Any other escaped character is taken literally, which covers \", \\ and \/.
                    default: b.append(e); // \" \\ \/
                }
            }
        }

        /**
         * Scans digits, '.', 'e' and 'E', and a sign right after an exponent letter; any of these
         * except digits marks the number as not integral. Integral text is tried as a Long and
         * falls back to Double when too large: "12" gives 12L, "1.5e3" gives 1500.0, and
         * "99999999999999999999" gives 1.0E20.
         */
        Object number() {
            int start = pos;
            boolean integral = true;
            if (s.charAt(pos) == '-') pos++;
            while (pos < s.length()) {
                char c = s.charAt(pos);
                if (c >= '0' && c <= '9') {
                    pos++;
                } else if (c == '.' || c == 'e' || c == 'E' ||
                           ((c == '+' || c == '-') && (s.charAt(pos - 1) == 'e' || s.charAt(pos - 1) == 'E'))) {
                    integral = false;
                    pos++;
                } else {
                    break;
                }
            }
            String text = s.substring(start, pos);
            try {
                if (integral) {
                    try {
                        return Long.valueOf(text);
                    } catch (NumberFormatException tooLarge) {
                        return Double.valueOf(text);
                    }
                }
                return Double.valueOf(text);
            } catch (NumberFormatException nfe) {
                // Text that neither parse accepts, such as a bare "-" or "1.2.3", is reported as a
                // bad number.
                throw error("bad number " + text);
            }
        }
    }
}
