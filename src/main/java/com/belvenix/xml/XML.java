/*
 * Converts between XML and the map, list and simple-value records used elsewhere, and offers small
 * DOM helpers. Reading parses namespace-aware, then toDSRecords walks elements recursively, using
 * getElementChildren and isListContainer to choose a list or map shape, and coerce or
 * toSimpleValue for leaf text. Writing runs recordToXML and recordsToXML through writeValue, which
 * recurses into maps and collections, naming tags with tag, formatting values with text and
 * escaping with escape. Collections are written as elem elements, which the reader's elem rule
 * turns back into lists. The remaining helpers load a file under webRoot, select nodes by XPath
 * and write nodes through an identity transformer; every member is static.
 */
package com.belvenix.xml;

import com.belvenix.base.Config;
import com.belvenix.datasource.DSRequest;
import com.belvenix.datasource.ValidationContext;
import com.belvenix.io.ISCFile;
import com.belvenix.util.ISCDate;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.Reader;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Reads XML into records (maps, lists and simple values) and writes records as XML.
 * <p>
 * Reading: an element becomes a map of its attributes and child elements, a repeated child becomes
 * a list, an element with neither becomes its text. An element whose children all share one tag
 * that is its own name less the plural "s" (<code>&lt;fields&gt;&lt;field/&gt;</code>), or is
 * <code>elem</code> or <code>value</code>, becomes a list; <code>fields</code> becomes a map by field
 * name. <code>xsi:type</code> (xsd:List, xsd:Object, xsd:long, xsd:double, xsd:boolean ...) and
 * <code>xsi:nil</code> are honoured; untyped text "true"/"false" becomes a Boolean and a whole
 * number a Long, as a JSON transaction would give them.
 */
public class XML {

    /**
     * Namespace URI of xsi attributes; attributes in it, or written with the xsi: prefix, carry
     * nil and type rather than record data.
     */
    static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";

    public static Object toDSRecords(Reader reader) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Namespace awareness gives attributes their namespace URI and local name, which the xsi
        // checks and localName rely on.
        factory.setNamespaceAware(true);
        return toDSRecords(factory.newDocumentBuilder().parse(new InputSource(reader)).getDocumentElement());
    }

    public static Object toDSRecords(Reader reader, ValidationContext vc) throws Exception {
        // The validation context is not used; parsing is the same as without it.
        return toDSRecords(reader);
    }

    public static Object toDSRecords(Element element) {
        String type = null;
        Map map = new LinkedHashMap();
        NamedNodeMap attributes = element.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            Attr attr = (Attr) attributes.item(i);
            String name = attr.getName();
            if (XSI.equals(attr.getNamespaceURI()) || name.startsWith("xsi:")) {
                // A nil element is null at once, whatever its other attributes or children.
                if (name.endsWith(":nil") && "true".equals(attr.getValue())) return null;
                // Only the part after the prefix is kept, lowercased: "xsd:List" gives "list"; a
                // value without a colon is kept whole, since indexOf gives -1 and the substring
                // starts at 0.
                if (name.endsWith(":type")) type = attr.getValue().substring(attr.getValue().indexOf(':') + 1).toLowerCase();
            } else if (!name.startsWith("xmlns")) {
                // Namespace declarations are skipped; other attributes become entries keyed by
                // local name, their text coerced to Boolean or Long where it fits.
                map.put(localName(attr), coerce(attr.getValue()));
            }
        }
        List children = getElementChildren(element);
        // Only an element with no data attributes and no type is tested as a list container; an
        // explicit list type skips that test.
        if ("list".equals(type) || (map.isEmpty() && type == null && isListContainer(element, children))) {
            List list = new ArrayList();
            for (Iterator i = children.iterator(); i.hasNext(); ) list.add(toDSRecords((Element) i.next()));
            if (!"fields".equals(localName(element))) return list;
            // fields are kept by field name
            Map fields = new LinkedHashMap();
            for (Iterator i = list.iterator(); i.hasNext(); ) {
                Map field = (Map) i.next();
                // Each child is cast to a map, so a field that read as plain text throws
                // ClassCastException; a later field with a repeated name replaces the earlier
                // value but keeps its place.
                fields.put(field.get("name"), field);
            }
            return fields;
        }
        // An explicit object type keeps even an empty element as an empty map; otherwise a bare
        // element becomes its typed or coerced text.
        if (children.isEmpty() && map.isEmpty() && !"object".equals(type)) return toSimpleValue(element);
        // Marks keys already turned into lists; instanceof List would not do, because a single
        // child's own value can itself be a list.
        Set repeated = new HashSet();
        for (Iterator i = children.iterator(); i.hasNext(); ) {
            Element child = (Element) i.next();
            String key = localName(child);
            Object value = toDSRecords(child);
            // For three children b with texts x, y and z: the first is put as x, the second turns
            // the entry into [x, y], and the third is appended, giving [x, y, z].
            if (repeated.contains(key)) {
                ((List) map.get(key)).add(value);
            } else if (map.containsKey(key)) {
                // A child named like an attribute merges with it too: attribute a="1" plus child a
                // with text 2 gives a: [1, 2].
                List list = new ArrayList();
                list.add(map.get(key));
                list.add(value);
                map.put(key, list);
                repeated.add(key);
            } else {
                map.put(key, value);
            }
        }
        return map;
    }

    private static boolean isListContainer(Element element, List children) {
        // An element with no child elements is never a list container, so an empty plural element
        // reads as its text.
        if (children.isEmpty()) return false;
        String tag = localName((Element) children.get(0));
        for (Iterator i = children.iterator(); i.hasNext(); ) {
            if (!tag.equals(localName((Element) i.next()))) return false;
        }
        // Every child must share the first child's tag; then elem, value or the parent's name less
        // one trailing s qualify, so records holding record children do, but entries holding entry
        // children do not, since entry plus s is entrys.
        return "elem".equals(tag) || "value".equals(tag) || localName(element).equals(tag + "s");
    }

    private static String localName(Node node) {
        // Nodes built without namespace support have no local name, so the full node name, prefix
        // included, is used.
        return node.getLocalName() != null ? node.getLocalName() : node.getNodeName();
    }

    private static Object coerce(String text) {
        // Only the exact lower-case words become Booleans; "True" stays text.
        if ("true".equals(text) || "false".equals(text)) return Boolean.valueOf(text);
        // At most 18 digits, with no leading zero except a lone 0, always fit in a long: "-42"
        // becomes -42L, while "007", "1.5" and a 19-digit number stay text.
        if (text.matches("-?(0|[1-9][0-9]{0,17})")) return Long.valueOf(text);
        return text;
    }

    public static List getElementChildren(Element element) {
        List children = new ArrayList();
        for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
            // Only direct element children count; text, comments and processing instructions
            // between them are ignored.
            if (n instanceof Element) children.add(n);
        }
        return children;
    }

    /** The text of an element, typed by its xsi:type or, untyped, as {@link XML} describes. */
    public static Object toSimpleValue(Element element) {
        String text = element.getTextContent();
        String type = element.getAttributeNS(XSI, "type");
        // Falls back to the attribute's qualified name when none is found in the XSI namespace.
        if ("".equals(type)) type = element.getAttribute("xsi:type");
        type = type.substring(type.indexOf(':') + 1).toLowerCase();
        // Untyped text is coerced untrimmed, so " 5 " stays a String, while typed numbers below
        // are trimmed first.
        if ("".equals(type)) return coerce(text);
        // Text that is not a number throws NumberFormatException here.
        if (Arrays.asList("long", "int", "integer", "short", "byte").contains(type)) return Long.valueOf(text.trim());
        if (Arrays.asList("double", "float", "decimal").contains(type)) return Double.valueOf(text.trim());
        // Boolean.valueOf gives true only for "true" in any case; any other text, "yes" included,
        // gives false.
        if ("boolean".equals(type)) return Boolean.valueOf(text.trim());
        // Other types, such as string or date, keep the raw text.
        return text;
    }

    /** Writes a record with its simple values as attributes, as DataSource field definitions are written. */
    public static void recordToXML(String tagName, Map record, Writer out) throws Exception {
        recordToXML(tagName, record, out, true, null);
    }

    /**
     * Writes a record as the element tagName. With asAttributes its simple values become
     * attributes, otherwise child elements; maps and lists always become child elements.
     */
    public static void recordToXML(String tagName, Map record, Writer out, boolean asAttributes, DSRequest dsRequest) throws Exception {
        // A null record writes nothing at all, not even an empty element.
        if (record == null) return;
        // tagName is written as given, unlike keys, which pass through tag.
        out.write("<" + tagName);
        List elements = new ArrayList();
        for (Iterator i = record.entrySet().iterator(); i.hasNext(); ) {
            Map.Entry entry = (Map.Entry) i.next();
            Object value = entry.getValue();
            // Null values are dropped, neither as attribute nor as element.
            if (value == null) continue;
            if (asAttributes && !(value instanceof Map || value instanceof Collection || value instanceof Object[])) {
                out.write(" " + tag(entry.getKey()) + "=\"" + escape(text(value)) + "\"");
            } else {
                // Complex values are held back so that every attribute is written before the start
                // tag is closed.
                elements.add(entry);
            }
        }
        // Self-closing only in attribute mode; without it an empty record still gives an open and
        // a close tag.
        if (elements.isEmpty() && asAttributes) {
            out.write("/>\n");
            return;
        }
        out.write(">");
        // Example: name id, type integer and valueMap [a, b] give field name="id" type="integer",
        // then valueMap holding elem a and elem b, then the closing field tag.
        for (Iterator i = elements.iterator(); i.hasNext(); ) {
            Map.Entry entry = (Map.Entry) i.next();
            writeValue(tag(entry.getKey()), entry.getValue(), out, asAttributes);
        }
        out.write("</" + tagName + ">\n");
    }

    /**
     * Writes each item as a sibling element named tagName, with no enclosing element; null items
     * are skipped and dsRequest is not used.
     */
    public static void recordsToXML(String tagName, List records, Writer out, boolean asAttributes, DSRequest dsRequest) throws Exception {
        if (records == null) return;
        for (Iterator i = records.iterator(); i.hasNext(); ) {
            writeValue(tagName, i.next(), out, asAttributes);
        }
    }

    private static void writeValue(String tagName, Object value, Writer out, boolean asAttributes) throws Exception {
        if (value instanceof Map) {
            recordToXML(tagName, (Map) value, out, asAttributes, null);
        } else if (value instanceof Collection || value instanceof Object[]) {
            out.write("<" + tagName + ">");
            // An Object[] is viewed as a list so both kinds are written alike, each item as an
            // elem element, and nested lists as elem inside elem.
            Collection items = value instanceof Collection ? (Collection) value : Arrays.asList((Object[]) value);
            for (Iterator i = items.iterator(); i.hasNext(); ) {
                writeValue("elem", i.next(), out, asAttributes);
            }
            out.write("</" + tagName + ">\n");
        } else if (value != null) {
            // Simple values get no trailing newline, unlike map and list elements.
            out.write("<" + tagName + ">" + escape(text(value)) + "</" + tagName + ">");
        }
    }

    private static String text(Object value) {
        // Order matters: ISCDate, java.sql.Date and java.sql.Time all extend Date, so they are
        // tested before the plain Date format; all formats use the JVM default time zone.
        if (value instanceof ISCDate || value instanceof java.sql.Date) return new SimpleDateFormat("yyyy-MM-dd").format((Date) value);
        if (value instanceof java.sql.Time) return new SimpleDateFormat("HH:mm:ss").format((Date) value);
        if (value instanceof Date) return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format((Date) value);
        return String.valueOf(value);
    }

    /** A map key as an XML name: characters a name cannot hold become "_". */
    private static String tag(Object key) {
        // Java's \w is ASCII here, so non-ASCII letters become _ as well: "größe" gives "gr__e".
        String tag = String.valueOf(key).replaceAll("[^\\w.\\-]", "_");
        // A name must start with a letter or underscore, so "2nd value" becomes "2nd_value" and
        // then "_2nd_value".
        return tag.matches("[\\w&&[^\\d]].*") ? tag : "_" + tag;
    }

    private static String escape(String s) {
        // & is replaced first, so the & of the entities added after it is not escaped again.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
    }

    /** Parses a file under webRoot. */
    public static Document getXMLDocument(String fileName) throws Exception {
        ISCFile file = ISCFile.newInstance(Config.getGlobal().getPath("webRoot") + "/" + fileName);
        // A missing file gives FileNotFoundException naming the relative fileName.
        if (!file.exists()) throw new FileNotFoundException("XML file not found: " + fileName);
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        InputStream in = file.getInputStream();
        // The stream is closed whether parsing succeeds or throws.
        try {
            return factory.newDocumentBuilder().parse(in);
        } finally {
            in.close();
        }
    }

    /** The nodes that xpath selects in doc; namespaces maps the prefixes the expression uses to their URIs. */
    public static List selectNodes(Document doc, String xpath, final Map namespaces) throws Exception {
        XPath xp = XPathFactory.newInstance().newXPath();
        xp.setNamespaceContext(new NamespaceContext() {
            public String getNamespaceURI(String prefix) {
                Object uri = namespaces == null ? null : namespaces.get(prefix);
                // A prefix absent from namespaces, or a null map, resolves to no namespace instead
                // of raising an error here.
                return uri == null ? XMLConstants.NULL_NS_URI : uri.toString();
            }
            public String getPrefix(String namespaceURI) {
                // Reverse lookups answer null; only prefix-to-URI resolution is provided.
                return null;
            }
            public Iterator getPrefixes(String namespaceURI) {
                return null;
            }
        });
        // An expression whose result is not a node-set makes evaluate throw an
        // XPathExpressionException.
        NodeList nodes = (NodeList) xp.evaluate(xpath, doc, XPathConstants.NODESET);
        List result = new ArrayList();
        for (int i = 0; i < nodes.getLength(); i++) result.add(nodes.item(i));
        return result;
    }

    /** An identity transformer that writes nodes as they are, without an XML declaration. */
    public static Transformer getUnchangedTransformer() throws Exception {
        // A transformer made without a stylesheet copies its input unchanged.
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        return transformer;
    }

    /** Writes each DOM node of data through transformer; any other value as escaped text. */
    public static void toXML(Writer out, List data, Transformer transformer) throws Exception {
        for (Iterator i = data.iterator(); i.hasNext(); ) {
            Object o = i.next();
            if (o instanceof Node) {
                // Each node is written to the same Writer in list order, with no separator between
                // them.
                transformer.transform(new DOMSource((Node) o), new StreamResult(out));
            } else {
                // Non-node items, null included, go through String.valueOf and are escaped, so
                // null appears as the text null.
                out.write(escape(String.valueOf(o)));
            }
        }
    }
}
