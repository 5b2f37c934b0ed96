package com.belvenix.util;

import com.belvenix.base.Reflection;
import com.belvenix.datasource.DataSource;
import com.belvenix.io.ISCFile;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.URL;
import java.security.MessageDigest;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.time.FastDateFormat;

/**
 * Static helpers for maps, lists, type conversion, beans and text.
 */
public class DataTools {

    /**
     * FastDateFormat is thread-safe, so one shared instance serves all threads. SimpleDateFormat
     * is not, so parseDate builds a new one per call.
     */
    private static final FastDateFormat DATE_FORMAT = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
    /**
     * parseDate accepts a pattern only when it consumes the whole text. For example, "12:30" fails
     * "HH:mm:ss" and matches "HH:mm". XXX reads both "Z" and "+01:00".
     */
    private static final String[] DATE_FORMATS = {"yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX",
            "yyyy-MM-dd'T'HH:mm:ss.SSS", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd'T'HH:mm", "yyyy-MM-dd", "HH:mm:ss", "HH:mm"};

    // Maps
    // --------------------------------------

    /**
     * Puts every entry of source into target (a new HashMap when target is null) and returns
     * target.  Values are read with source.get(), so a Config source gives expanded values.
     */
    public static Map mapMerge(Map source, Map target) {
        if (target == null) target = new HashMap();
        if (source == null) return target;
        for (Iterator i = source.keySet().iterator(); i.hasNext(); ) {
            Object key = i.next();
            // An entry of target with the same key is overwritten.
            target.put(key, source.get(key));
        }
        return target;
    }

    /** The entries whose key starts with prefix, keys kept whole. */
    public static Map getPrefixed(String prefix, Map map) {
        Map result = new HashMap();
        for (Iterator i = map.keySet().iterator(); i.hasNext(); ) {
            Object key = i.next();
            // Every value is read, not only the prefixed ones. A null value is left out.
            Object value = map.get(key);
            if (key.toString().startsWith(prefix) && value != null) result.put(key, value);
        }
        return result;
    }

    /**
     * The entries under prefix: keys that start with prefix and a dot, with that part removed
     * ("a.b.c" under "a" becomes "b.c").
     */
    public static Map getSubtreePrefixed(String prefix, Map map) {
        // The dot keeps "ab.c" out of prefix "a". A key equal to the prefix itself is not taken.
        String start = prefix + ".";
        Map result = new HashMap();
        for (Iterator i = map.keySet().iterator(); i.hasNext(); ) {
            Object key = i.next();
            // only keys under the prefix are read, so no other value is expanded
            Object value = key.toString().startsWith(start) ? map.get(key) : null;
            if (value != null) {
                result.put(key.toString().substring(start.length()), value);
            }
        }
        return result;
    }

    /** Removes the entries that getSubtreePrefixed would return. */
    public static void clearSubtreePrefixed(String prefix, Map map) {
        String start = prefix + ".";
        // Iterates over a copy of the keys, so removing from map does not throw
        // ConcurrentModificationException.
        for (Iterator i = new ArrayList(map.keySet()).iterator(); i.hasNext(); ) {
            Object key = i.next();
            if (key.toString().startsWith(start)) map.remove(key);
        }
    }

    public static Map buildMap(String key, Object value) {
        // LinkedHashMap keeps insertion order. In the two-entry form, key2 equal to key1
        // overwrites value1 and leaves one entry.
        Map map = new LinkedHashMap();
        map.put(key, value);
        return map;
    }

    public static Map buildMap(String key1, Object value1, String key2, Object value2) {
        Map map = buildMap(key1, value1);
        map.put(key2, value2);
        return map;
    }

    /** A new map of the entries of map whose keys are in keys; null for a null map. */
    public static Map subsetMap(Map map, List keys) {
        if (map == null) return null;
        Map result = new LinkedHashMap();
        for (Iterator i = keys.iterator(); i.hasNext(); ) {
            Object key = i.next();
            // containsKey keeps keys mapped to null. Keys absent from map are skipped, and the
            // order follows keys, not map.
            if (map.containsKey(key)) result.put(key, map.get(key));
        }
        return result;
    }

    /** A new map of the entries of map whose keys are not keys of exclude, in map's order. */
    public static Map mapDisjunction(Map map, Map exclude) {
        Map result = new LinkedHashMap();
        for (Iterator i = map.keySet().iterator(); i.hasNext(); ) {
            Object key = i.next();
            // A null exclude copies the whole map.
            if (exclude == null || !exclude.containsKey(key)) result.put(key, map.get(key));
        }
        return result;
    }

    /** Puts the entries of source whose keys target does not have yet. */
    public static void putAllNotPresent(Map target, Map source) {
        if (source == null) return;
        for (Iterator i = source.keySet().iterator(); i.hasNext(); ) {
            Object key = i.next();
            // containsKey, so a key present with a null value is not replaced.
            if (!target.containsKey(key)) target.put(key, source.get(key));
        }
    }

    /** Adds one to the Integer count under key (a missing count is 0). */
    public static void incrementIntInMap(Map map, String key) {
        Integer count = (Integer)map.get(key);
        // A missing key gives 1. A value that is not an Integer throws ClassCastException.
        map.put(key, new Integer(count == null ? 1 : count.intValue() + 1));
    }

    /**
     * A new map with the entries of both; on a key that both have, a's value wins.  The keys of
     * a come first, then those only b has.
     */
    public static Map orderedMapUnion(Map a, Map b) {
        Map result = new LinkedHashMap();
        // a goes in first so its values win, and b only fills gaps. For example, a={x:1} and
        // b={x:2,y:3} give {x:1,y:3}.
        if (a != null) mapMerge(a, result);
        if (b != null) putAllNotPresent(result, b);
        return result;
    }

    /** Same as orderedMapUnion: a's value wins on a key that both have. */
    public static Map mapUnion(Map a, Map b) {
        return orderedMapUnion(a, b);
    }

    /** A map of each key to itself, in the list's order. */
    public static Map identityMap(List keys) {
        Map result = new LinkedHashMap();
        for (Iterator i = keys.iterator(); i.hasNext(); ) {
            Object key = i.next();
            result.put(key, key);
        }
        return result;
    }

    /**
     * Renames the fields of each row: a field named in columnRemap is put under the name it maps
     * to; other fields are kept only when keepUnmapped is true.  A row left without fields is
     * dropped; a row that is not a Map is kept as it is.  A null columnRemap returns rows.
     */
    public static List remapRows(List rows, Map columnRemap, boolean keepUnmapped) {
        // Returns the same list, not a copy.
        if (columnRemap == null) return rows;
        List result = new ArrayList();
        for (Iterator i = rows.iterator(); i.hasNext(); ) {
            Object row = i.next();
            if (!(row instanceof Map)) {
                result.add(row);
                continue;
            }
            Map record = (Map)row;
            Map newRow = new LinkedHashMap();
            for (Iterator k = record.keySet().iterator(); k.hasNext(); ) {
                Object key = k.next();
                Object newKey = columnRemap.get(key);
                // A key mapped to null counts as unmapped. When two fields map to one new name,
                // the one later in the row wins.
                if (newKey != null) newRow.put(newKey, record.get(key));
                else if (keepUnmapped) newRow.put(key, record.get(key));
            }
            if (!newRow.isEmpty()) result.add(newRow);
        }
        return result;
    }

    // Values of maps
    // --------------------------------------

    public static long getLong(Map map, String key) {
        Object value = map.get(key);
        if (value instanceof Number) return ((Number)value).longValue();
        // A missing key throws NullPointerException. A Number is truncated, so 2.9 gives 2. Text
        // such as "2.9" throws NumberFormatException.
        return Long.parseLong(value.toString().trim());
    }

    /** True when the value under key reads as true (see asBooleanObject). */
    public static boolean getBoolean(Map map, String key) {
        // A missing key, or text that is neither true nor false, gives false.
        return Boolean.TRUE.equals(asBooleanObject(map.get(key)));
    }

    /**
     * A Boolean as it is; a Number is true unless 0; a String true/yes/1 or false/no/0 in any
     * case.  Anything else, and null, gives null.
     */
    public static Boolean asBooleanObject(Object value) {
        if (value == null) return null;
        if (value instanceof Boolean) return (Boolean)value;
        // Compared as a double, so 0.5 is true.
        if (value instanceof Number) return Boolean.valueOf(((Number)value).doubleValue() != 0);
        // Trimmed first, so " YES " is true.
        String s = value.toString().trim().toLowerCase();
        if (s.equals("true") || s.equals("yes") || s.equals("1")) return Boolean.TRUE;
        if (s.equals("false") || s.equals("no") || s.equals("0")) return Boolean.FALSE;
        return null;
    }

    /**
     * Converts value to targetType: numbers (Integer, Long, Short, Byte, Double, Float,
     * BigDecimal, BigInteger, or their primitives) from a Number or a String, String, Boolean,
     * and Date from a Number of milliseconds or from text (see {@link #parseDate}).  A value
     * already of targetType, or of a type with no conversion here, is returned unchanged.
     *
     * @throws NumberFormatException when the value is no number of targetType; a whole-number
     *         type refuses a fraction ("2.5", 2.5) rather than cut it off
     * @throws IllegalArgumentException when text is no date
     */
    public static Object convertType(Class targetType, Object value) {
        if (value == null || targetType == null) return value;
        // Primitives are wrapped first, because isInstance on a primitive class is always false.
        // int.class is then handled like Integer.class.
        targetType = wrapperType(targetType);
        if (targetType.isInstance(value)) return value;

        if (targetType == String.class) return value.toString();
        if (targetType == Boolean.class) {
            Boolean b = asBooleanObject(value);
            // Text that reads as neither true nor false is returned unchanged, not as false.
            return b == null ? value : b;
        }
        if (targetType == Date.class && value instanceof Number) {
            // Milliseconds since the epoch; longValue drops any fraction.
            return new Date(((Number)value).longValue());
        }
        if (targetType == Date.class && value instanceof String) return parseDate((String)value);
        // Any other value, such as a Date asked for as a Long, is returned unchanged.
        if (!(value instanceof Number) && !(value instanceof String)) return value;

        String s = value.toString().trim();
        if (targetType == Double.class) {
            return value instanceof Number ? new Double(((Number)value).doubleValue()) : Double.valueOf(s);
        }
        if (targetType == Float.class) {
            return value instanceof Number ? new Float(((Number)value).floatValue()) : Float.valueOf(s);
        }
        // Built from the text form, so a Double 0.1 gives exactly 0.1, not its binary expansion.
        if (targetType == BigDecimal.class) return new BigDecimal(s);
        if (targetType == Integer.class) {
            // Text is parsed strictly, so "2.0" throws. A Number goes through wholeNumber, so 2.0
            // is accepted and 2.5 throws.
            return value instanceof String ? Integer.valueOf(s) : new Integer(wholeNumber(s).intValue());
        }
        if (targetType == Long.class) {
            return value instanceof String ? Long.valueOf(s) : new Long(wholeNumber(s).longValue());
        }
        if (targetType == Short.class) {
            return value instanceof String ? Short.valueOf(s) : new Short(wholeNumber(s).shortValue());
        }
        if (targetType == Byte.class) {
            return value instanceof String ? Byte.valueOf(s) : new Byte(wholeNumber(s).byteValue());
        }
        if (targetType == BigInteger.class) {
            return value instanceof String ? new BigInteger(s) : wholeNumber(s).toBigInteger();
        }
        return value;
    }

    private static BigDecimal wholeNumber(String s) {
        // This throws NumberFormatException for a Number that is NaN or infinite, whose text is no
        // decimal.
        BigDecimal number = new BigDecimal(s);
        // Trailing zeros do not count as a fraction: 2.00 passes and 2.50 fails. Zero passes
        // whatever its written scale, for example "0.000".
        if (number.signum() != 0 && number.stripTrailingZeros().scale() > 0) {
            throw new NumberFormatException("Not a whole number: " + s);
        }
        return number;
    }

    /** The wrapper class of a primitive type; any other type as it is. */
    public static Class wrapperType(Class type) {
        if (!type.isPrimitive()) return type;
        if (type == Integer.TYPE) return Integer.class;
        if (type == Long.TYPE) return Long.class;
        if (type == Double.TYPE) return Double.class;
        if (type == Float.TYPE) return Float.class;
        if (type == Boolean.TYPE) return Boolean.class;
        if (type == Short.TYPE) return Short.class;
        if (type == Byte.TYPE) return Byte.class;
        if (type == Character.TYPE) return Character.class;
        // void.class reaches this line and is returned as it is.
        return type;
    }

    // Lists
    // --------------------------------------

    /** A new modifiable list holding item. */
    public static List makeList(Object item) {
        List list = new ArrayList();
        list.add(item);
        return list;
    }

    /**
     * A List as it is, an array as a list, null as null, and any other object as a new list
     * holding it.
     */
    public static List makeListIfSingle(Object obj) {
        if (obj == null) return null;
        // A List is returned itself, so changes to the result reach the caller's list. Other
        // Collections are copied.
        if (obj instanceof List) return (List)obj;
        // Only object arrays are converted. A primitive array such as an int[] falls through to
        // makeList and becomes its single element.
        if (obj instanceof Object[]) return arrayToList(obj);
        if (obj instanceof Collection) return new ArrayList((Collection)obj);
        return makeList(obj);
    }

    /** Adds each of values that set does not contain yet. */
    public static void addDisjunctionToSet(List set, List values) {
        for (Iterator i = values.iterator(); i.hasNext(); ) {
            Object value = i.next();
            // Values repeated within values are also added only once, since set grows as it goes.
            if (!set.contains(value)) set.add(value);
        }
    }

    /** Adds all of source (if any) to target. */
    public static void addAll(List target, List source) {
        if (source != null) target.addAll(source);
    }

    /** A new modifiable list of the elements of an array of objects or primitives; null for null. */
    public static List arrayToList(Object array) {
        if (array == null) return null;
        List list = new ArrayList();
        // Array.get wraps primitive elements, so an int[] gives Integers.
        for (int i = 0; i < Array.getLength(array); i++) list.add(Array.get(array, i));
        return list;
    }

    /** Each element as a String (null stays null). */
    public static String[] listToStringArray(Collection list) {
        if (list == null) return null;
        String[] result = new String[list.size()];
        int n = 0;
        for (Iterator i = list.iterator(); i.hasNext(); ) {
            Object item = i.next();
            result[n++] = item == null ? null : item.toString();
        }
        return result;
    }

    /** The entries between commas, trimmed, empty ones left out; null gives an empty list. */
    public static List commaSeparatedStringToList(String value) {
        List list = new ArrayList();
        if (value == null) return list;
        // For example, " a, ,b," gives [a, b].
        String[] parts = value.split(",");
        for (int i = 0; i < parts.length; i++) {
            String part = parts[i].trim();
            if (part.length() > 0) list.add(part);
        }
        return list;
    }

    /** Splits at each occurrence of the literal delimiter; the pieces are not trimmed. */
    public static List simpleSplit(String value, String delimiter) {
        List list = new ArrayList();
        int start = 0;
        int index;
        // The delimiter is literal, not a regular expression, and trailing empty pieces are kept.
        // "a,,b," split at "," gives ["a", "", "b", ""].
        while ((index = value.indexOf(delimiter, start)) != -1) {
            list.add(value.substring(start, index));
            start = index + delimiter.length();
        }
        list.add(value.substring(start));
        return list;
    }

    // Beans
    // --------------------------------------

    public static void setProperties(Map properties, Object bean) throws Exception {
        setProperties(properties, bean, null);
    }

    /**
     * Sets each entry as the bean property of that name, converting the value to the property's
     * type where needed (see Reflection.setProperties).  Entries without a writable property are
     * skipped.  A Map bean receives the entries as they are.  The DataSource of the record is not
     * needed for this.
     */
    public static void setProperties(Map properties, Object bean, DataSource dataSource) throws Exception {
        if (bean instanceof Map) {
            ((Map)bean).putAll(properties);
            return;
        }
        // dataSource is not passed on.
        Reflection.setProperties(properties, bean, null);
    }

    public static Map getProperties(Object bean) throws Exception {
        return getProperties(bean, null);
    }

    /**
     * The readable properties of the bean (but "class"), only those named in propsToKeep when
     * it is not null.
     */
    public static Map getProperties(Object bean, Collection propsToKeep) throws Exception {
        Map result = new LinkedHashMap();
        Map descriptors = propertyDescriptors(bean);
        for (Iterator i = descriptors.values().iterator(); i.hasNext(); ) {
            PropertyDescriptor pd = (PropertyDescriptor)i.next();
            String name = pd.getName();
            // Write-only properties are skipped, and so is "class", which comes from getClass().
            if (pd.getReadMethod() == null || name.equals("class")) continue;
            if (propsToKeep != null && !propsToKeep.contains(name)) continue;
            // An exception thrown by a getter propagates, wrapped in InvocationTargetException.
            result.put(name, pd.getReadMethod().invoke(bean, new Object[0]));
        }
        return result;
    }

    private static Map propertyDescriptors(Object bean) throws Exception {
        BeanInfo info = Introspector.getBeanInfo(bean.getClass());
        PropertyDescriptor[] pds = info.getPropertyDescriptors();
        Map result = new LinkedHashMap();
        for (int i = 0; i < pds.length; i++) {
            result.put(pds[i].getName(), pds[i]);
        }
        return result;
    }

    // Paths
    // --------------------------------------

    /** False for "/x", "\x", "C:..." and a container path. */
    public static boolean pathIsRelative(String path) {
        // (?s) lets '.' match line ends too. A drive path such as "C:foo" counts as absolute even
        // without a slash.
        return !(path.startsWith("/") || path.startsWith("\\") || path.matches("(?s)[A-Za-z]:.*")
                 || isContainerIOPath(path));
    }

    public static boolean isContainerIOPath(String path) {
        return ISCFile.isContainerIOPath(path);
    }

    /**
     * Where the class loader finds the resource: a file path when it is a plain file, else the
     * resource's URL (inside a jar); null when it is not found.
     */
    public static String resourceFromClassLoader(String resourceName) {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        // The context loader is tried first so that resources of the web application are found.
        // This class's loader covers threads with no context loader or a different one.
        URL url = loader == null ? null : loader.getResource(resourceName);
        if (url == null) url = DataTools.class.getClassLoader().getResource(resourceName);
        if (url == null) return null;
        if ("file".equals(url.getProtocol())) {
            try {
                // toURI decodes escapes such as %20. The getPath fallback leaves them encoded.
                return new File(url.toURI()).getPath();
            } catch (Exception e) {
                return url.getPath();
            }
        }
        // For a resource inside a jar this is a "jar:file:...!/name" URL.
        return url.toExternalForm();
    }

    // Text
    // --------------------------------------

    /**
     * A readable dump, one map entry or list item to a line, nested ones indented; strings
     * quoted.
     */
    public static String prettyPrint(Object obj) {
        StringBuilder sb = new StringBuilder();
        prettyPrint(obj, sb, "");
        return sb.toString();
    }

    private static void prettyPrint(Object obj, StringBuilder sb, String indent) {
        // Each nesting level adds four spaces.
        String inner = indent + "    ";
        if (obj instanceof Map) {
            Map map = (Map)obj;
            if (map.isEmpty()) {
                sb.append("{}");
                return;
            }
            sb.append("{\n");
            for (Iterator i = map.keySet().iterator(); i.hasNext(); ) {
                Object key = i.next();
                sb.append(inner).append(key).append(":");
                prettyPrint(map.get(key), sb, inner);
                sb.append(i.hasNext() ? ",\n" : "\n");
            }
            sb.append(indent).append("}");
        } else if (obj instanceof Collection || (obj != null && obj.getClass().isArray())) {
            List list = obj instanceof Collection ? new ArrayList((Collection)obj) : arrayToList(obj);
            if (list.isEmpty()) {
                sb.append("[]");
                return;
            }
            sb.append("[\n");
            for (Iterator i = list.iterator(); i.hasNext(); ) {
                sb.append(inner);
                prettyPrint(i.next(), sb, inner);
                sb.append(i.hasNext() ? ",\n" : "\n");
            }
            sb.append(indent).append("]");
        } else if (obj instanceof String) {
            // Only Strings are quoted. Numbers, booleans and null print bare, and null prints as
            // "null".
            sb.append('"').append(obj).append('"');
        } else {
            sb.append(obj);
        }
    }

    public static String getStackTrace(Throwable t) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        t.printStackTrace(pw);
        // Flushed so that all of the trace has reached the StringWriter before it is read.
        pw.flush();
        return sw.toString();
    }

    /** The value's digest by the named algorithm (MD5, SHA-1, SHA-256 ...) in lower-case hex. */
    public static String hashValue(String value, String algorithm) throws Exception {
        // An unknown algorithm throws NoSuchAlgorithmException.
        byte[] digest = MessageDigest.getInstance(algorithm).digest(value.getBytes("UTF-8"));
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < digest.length; i++) {
            // Two hex digits per byte, high nibble first. The & 0xf drops sign extension, so byte
            // -1 gives "ff". MD5 gives 32 characters and SHA-256 gives 64.
            sb.append(Character.forDigit((digest[i] >> 4) & 0xf, 16));
            sb.append(Character.forDigit(digest[i] & 0xf, 16));
        }
        return sb.toString();
    }

    /** "512 bytes", "1.5 KB", "2.0 MB", "1.2 GB". */
    public static String formatFileSize(long size) {
        // Values below 1024, negative ones included, print as whole bytes.
        if (size < 1024) return size + " bytes";
        String[] units = { "KB", "MB", "GB", "TB" };
        double value = size / 1024.0;
        int unit = 0;
        // Stops at TB, so 2^50 bytes gives "1024.0 TB".
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        // Locale.ENGLISH keeps the decimal point whatever the server's locale. Rounding can show
        // 1024: 1048575 bytes gives "1024.0 KB".
        return String.format(java.util.Locale.ENGLISH, "%.1f %s", new Object[] { new Double(value), units[unit] });
    }

    /** The number of line ends ("\n") in text. */
    public static int countCompleteLines(String text) {
        int count = 0;
        for (int i = 0; i < text.length(); i++) {
            // A last line without "\n" is not counted, so "a\nb" gives 1.
            if (text.charAt(i) == '\n') count++;
        }
        return count;
    }

    /**
     * Reads date text: "yyyy-MM-dd", "HH:mm[:ss]" (a time on 1970-01-01) and date-times
     * "yyyy-MM-dd'T'HH:mm[:ss[.SSS]]" (or with a space for the T), with or without an offset
     * ("Z", "+01:00"); text without an offset is in the server's time zone.
     *
     * @throws IllegalArgumentException when the text is none of these
     */
    public static Date parseDate(String text) {
        // Every space becomes T, so "2020-01-02 03:04" is read as "2020-01-02T03:04".
        text = text.trim().replace(' ', 'T');
        for (int i = 0; i < DATE_FORMATS.length; i++) {
            // A new instance per pattern and call, since SimpleDateFormat is not thread-safe.
            SimpleDateFormat format = new SimpleDateFormat(DATE_FORMATS[i]);
            // Non-lenient parsing rejects values such as month 13 instead of rolling them over.
            format.setLenient(false);
            ParsePosition position = new ParsePosition(0);
            Date date = format.parse(text, position);
            // A pattern that reads only part of the text is rejected, so trailing text never goes
            // unnoticed.
            if (date != null && position.getIndex() == text.length()) return date;
        }
        throw new IllegalArgumentException("Not a date: " + text);
    }

    /** yyyy-MM-dd HH:mm:ss in the server's time zone. */
    public static String fastDateFormat(Date date) {
        // Uses the server's default time zone.
        return DATE_FORMAT.format(date);
    }
}
