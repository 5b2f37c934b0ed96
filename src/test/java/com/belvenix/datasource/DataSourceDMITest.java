/*
 * Exercises DataSources end to end: JSON or XML transactions go through WebApp.transaction to a
 * DMI class, a Groovy script binding or a generated DataSource, and the answer text is checked
 * with substring and regex assertions. A DynamicDSGenerator registered once before all tests
 * serves the "dsTest_" DataSources from XML strings held in a map, so any test can ask for one by
 * ID. Other tests call the server-side API directly: add, fetch, update and remove, XML and JSON
 * output, schema output, validation and type coercion. Tests that use the "item" DataSource tell
 * their own records apart by a distinct name value such as "crud-json".
 */
package com.belvenix.datasource;

import static com.belvenix.WebApp.json;
import static com.belvenix.WebApp.operation;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.belvenix.WebApp;
import com.belvenix.js.JSTranslater;

import java.io.StringWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

/** DataSource definitions run through DMI: the example DataSource "item" (ItemDMI) and generated test DataSources. */
public class DataSourceDMITest {

    /**
     * Fields-plus-serverObject fragment reused by most test DataSources: an integer primary key
     * "id" and a text "name", served by BeanDMI. It has no DataSource wrapper, so each definition
     * below wraps it, and some first edit it as text.
     */
    private static final String BEANS = "<fields><field name=\"id\" type=\"integer\" primaryKey=\"true\"/>"
            + "<field name=\"name\" type=\"text\"/></fields><serverObject className=\"" + BeanDMI.class.getName() + "\"/>";

    /** Test DataSources, made by a DynamicDSGenerator registered for the prefix "dsTest_". */
    @BeforeClass
    public static void registerGenerator() {
        // Keyed by DataSource ID and final because the anonymous generator reads it. Each value is
        // complete DataSource XML, parsed again every time the generator is asked for that ID.
        final Map definitions = new HashMap();
        // Two fetch bindings on top of BeanDMI: "idsOnly" limits the answer to the id field, and
        // "audit" names a serverObject class of its own instead of BeanDMI.
        definitions.put("dsTest_beans", "<DataSource ID=\"dsTest_beans\">" + BEANS + "<operationBindings>"
                + "<operationBinding operationType=\"fetch\" operationId=\"idsOnly\" outputs=\"id\"/>"
                + "<operationBinding operationType=\"fetch\" operationId=\"audit\"><serverObject className=\"com.example.AuditTrailDMI\"/>"
                + "</operationBinding></operationBindings></DataSource>");
        // The replace matches the closing quote after the class name, so the tag becomes
        // className="...BeanDMI" with methodName="fetch" and crudOnly="false" added. The "custom"
        // operation in beansLeaveAsTheDataSourcesFields relies on this.
        definitions.put("dsTest_named", "<DataSource ID=\"dsTest_named\">" + BEANS.replace("DMI\"", "DMI\" methodName=\"fetch\" crudOnly=\"false\"")
                + "</DataSource>");
        // Same as dsTest_beans but with dropExtraFields="false", so bean properties that are not
        // fields stay in the answer.
        definitions.put("dsTest_beansAll", "<DataSource ID=\"dsTest_beansAll\" dropExtraFields=\"false\">" + BEANS + "</DataSource>");
        // No primary key and no serverObject; valuesAreCoercedToTheFieldTypes uses it only for
        // validateDSRequest on these five field types.
        definitions.put("dsTest_types", "<DataSource ID=\"dsTest_types\"><fields><field name=\"flag\" type=\"boolean\"/>"
                + "<field name=\"price\" type=\"float\"/><field name=\"at\" type=\"datetime\"/><field name=\"time\" type=\"time\"/>"
                + "<field name=\"color\" type=\"enum\"><valueMap><value>red</value><value>blue</value></valueMap></field>"
                + "</fields></DataSource>");
        // The title holds an escaped ampersand for the toXML round trip. The fetch script answers
        // one fixed record, and the update script answers the criteria it receives.
        definitions.put("dsTest_single", "<DataSource ID=\"dsTest_single\" title=\"Sales &amp; Marketing\">" + BEANS
                + "<operationBindings><operationBinding operationType=\"fetch\" language=\"groovy\"><script>[id: 1, name: 'one']</script>"
                + "</operationBinding><operationBinding operationType=\"update\" language=\"groovy\"><script>criteria</script>"
                + "</operationBinding></operationBindings></DataSource>");
        // The regex cuts from "<serverObject" to the end of BEANS, leaving only the fields, so the
        // one fetch is a script answering an empty list.
        definitions.put("dsTest_empty", "<DataSource ID=\"dsTest_empty\">" + BEANS.replaceAll("<serverObject.*", "")
                + "<operationBindings><operationBinding operationType=\"fetch\" language=\"groovy\"><script>[]</script>"
                + "</operationBinding></operationBindings></DataSource>");
        // serverOnly="true": serverOnlyAndRolesAreEnforced expects a client transaction on it to
        // fail.
        definitions.put("dsTest_hidden", "<DataSource ID=\"dsTest_hidden\" serverOnly=\"true\">" + BEANS + "</DataSource>");
        // Asked for every ID starting with "dsTest_"; an ID under the prefix that the map lacks
        // gives null, and DataSourceManager then answers null too, as serverSideApi checks.
        DataSource.addDynamicDSGenerator(new DynamicDSGenerator() {
            public DataSource getDataSource(String id, DSRequest dsRequest) {
                try {
                    // fromXML can throw checked exceptions that this method does not declare, so
                    // they are rethrown wrapped in a RuntimeException.
                    return definitions.containsKey(id) ? DataSource.fromXML((String) definitions.get(id)) : null;
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }, "dsTest_");
    }

    /**
     * Builds an XML transaction with one operation; the operation element holds the combined
     * operationId, e.g. "item_add", and rest adds the values or criteria elements inside the same
     * elem.
     */
    private static String xmlOp(String operation, String rest) {
        return "<transaction><transactionNum>2</transactionNum><operations><elem><appID>builtinApplication</appID>"
                + "<operation>" + operation + "</operation>" + rest + "</elem></operations></transaction>";
    }

    /**
     * Asserts a successful RPC answer: the response marker followed by a JSON array, with status 0
     * somewhere in it. The answer serves as the failure message and as the return value, so calls
     * can be wrapped inline.
     */
    private static String ok(String answer) {
        assertTrue(answer, answer.startsWith("//isc_RPCResponseStart-->[") && answer.contains("\"status\":0"));
        return answer;
    }

    /**
     * Returns the digits of the first "id" in the answer, e.g. "57" from {"id":57,"name":...}. Any
     * earlier id in the text would be taken instead, so it is used only on single-record answers.
     */
    private static String id(String answer) {
        Matcher m = Pattern.compile("\"id\":(\\d+)").matcher(answer);
        assertTrue(answer, m.find());
        return m.group(1);
    }

    @Test
    public void crudThroughDMI() throws Exception {
        // The add answer carries the stored record; its id, read from that answer, drives the
        // update and both removes below.
        String added = ok(WebApp.transaction(json(operation("item", "add", null, "\"values\":{\"name\":\"crud-json\",\"quantity\":11}"))));
        assertTrue(added, added.contains("\"name\":\"crud-json\"") && added.contains("\"quantity\":11"));
        String id = id(added);

        String fetched = ok(WebApp.transaction(json(operation("item", "fetch", null, "\"criteria\":{}"))));
        assertTrue(fetched, fetched.contains("\"name\":\"crud-json\"") && fetched.contains("\"totalRows\":"));

        // Only quantity is sent as a value, yet the answer must still hold the name, so the update
        // answers the whole stored record.
        String updated = ok(WebApp.transaction(json(operation("item", "update", null,
                "\"criteria\":{\"id\":" + id + "},\"values\":{\"id\":" + id + ",\"quantity\":12}"))));
        assertTrue(updated, updated.contains("\"quantity\":12") && updated.contains("\"name\":\"crud-json\""));
        // The criteria carry quantity as well as id; the answer holds the removed record with its
        // name.
        String removed = ok(WebApp.transaction(json(operation("item", "remove", null, "\"criteria\":{\"id\":" + id + ",\"quantity\":12}"))));
        assertTrue(removed, removed.contains("\"name\":\"crud-json\""));
        // criteria are trimmed to the primary key: ItemDMI answers the criteria it got when the record is gone,
        // dsTest_single's update script answers its criteria
        String again = ok(WebApp.transaction(json(operation("item", "remove", null, "\"criteria\":{\"id\":" + id + ",\"quantity\":12}"))));
        assertTrue(again, again.contains("\"data\":{\"id\":" + id + "}"));
        String criteria = ok(WebApp.transaction(json(operation("dsTest_single", "update", null,
                "\"criteria\":{\"id\":1,\"name\":\"one\"},\"values\":{\"name\":\"uno\"}"))));
        assertTrue(criteria, criteria.contains("\"data\":{\"id\":1}"));
        // A fetch without any criteria no longer finds the name, so the first remove really took
        // the record out.
        assertFalse(ok(WebApp.transaction(json(operation("item", "fetch", null, "")))).contains("crud-json"));
    }

    @Test
    public void xmlTransactionAnswersAsJson() throws Exception {
        // An XML request is still answered in the JSON RPC form that ok() expects.
        String added = ok(WebApp.transaction(xmlOp("item_add", "<values><name>crud-xml</name><quantity>21</quantity></values>")));
        assertTrue(added, added.contains("\"name\":\"crud-xml\"") && added.contains("\"quantity\":21"));
        // there is no record 0: ItemDMI answers the criteria it got, trimmed to the primary key
        String removed = ok(WebApp.transaction(xmlOp("item_remove", "<criteria><id>0</id><name>x</name></criteria>")));
        assertTrue(removed, removed.contains("\"data\":{\"id\":0}"));
    }

    @Test
    public void restAnswersJsonAndXml() throws Exception {
        ok(WebApp.transaction(json(operation("item", "add", null, "\"values\":{\"name\":\"rest-item\",\"quantity\":31}"))));

        // With "REST" set, the answer is a bare {"response":{...}} object rather than the RPC
        // marker, so ok() cannot be used; startRow and totalRows show the fetch is paged.
        String json = WebApp.transaction(json(operation("item", "fetch", null, "\"REST\":true,\"dataFormat\":\"json\"")));
        assertTrue(json, json.startsWith("{\"response\":{") && json.contains("\"status\":0") && json.contains("\"startRow\":0")
                && json.contains("\"totalRows\":") && json.contains("\"name\":\"rest-item\""));

        // The same fetch in XML: status, totalRows, and each record as a record element under
        // data.
        String xml = WebApp.transaction(json(operation("item", "fetch", null, "\"REST\":true,\"dataFormat\":\"xml\"")));
        assertTrue(xml, xml.contains("<response>\n<status>0</status>") && xml.contains("<totalRows>")
                && xml.contains("<data>\n<record>") && xml.contains("<name>rest-item</name>") && xml.contains("<quantity>31</quantity>"));

        // An add without a name fails validation; in XML the errors are nested by field name, each
        // with an errorMessage element.
        String invalid = WebApp.transaction(json(operation("item", "add", null,
                "\"REST\":true,\"dataFormat\":\"xml\",\"values\":{\"quantity\":32}")));
        assertTrue(invalid, invalid.contains("<status>" + DSResponse.STATUS_VALIDATION_ERROR + "</status>")
                && invalid.contains("<errors><name><errorMessage>"));

        // The restricted operation called without a user answers only its status, -3, and no data,
        // also under REST.
        String refused = WebApp.transaction(json(operation("item", "fetch", "restricted", "\"REST\":true,\"dataFormat\":\"xml\"")));
        assertTrue(refused, refused.contains("<response>\n<status>-3</status>\n</response>"));
    }

    @Test
    public void loadSchemaAnswersTheDefinition() throws Exception {
        // loadSchema answers the client-side definition: its name and the primaryKey and
        // requiresRole settings, but not the serverObject class name.
        String schema = ok(WebApp.transaction(json(operation("item", "loadSchema", null, ""))));
        assertTrue(schema, schema.contains("\"dsName\":\"item\"") && schema.contains("primaryKey")
                && schema.contains("requiresRole") && !schema.contains("ItemDMI"));
    }

    @Test
    public void invalidValuesAreRefusedBeforeTheDMI() throws Exception {
        // No name: refused with a validation error keyed by "name". The quantity 4101 is a marker
        // searched for at the end to show nothing was stored.
        String missing = WebApp.transaction(json(operation("item", "add", null, "\"values\":{\"quantity\":4101}")));
        assertTrue(missing, missing.contains("\"status\":" + DSResponse.STATUS_VALIDATION_ERROR)
                && missing.contains("\"errors\":[{\"name\":{\"errorMessage\":"));
        // A text quantity is refused under "quantity" alone; the valid name gets no error entry.
        String notNumber = WebApp.transaction(json(operation("item", "add", null,
                "\"values\":{\"name\":\"invalid-qty\",\"quantity\":\"many\"}")));
        assertTrue(notNumber, notNumber.contains("\"status\":" + DSResponse.STATUS_VALIDATION_ERROR)
                && notNumber.contains("\"errors\":[{\"quantity\":{\"errorMessage\":") && !notNumber.contains("\"name\":{"));
        // new char[51] holds 51 NUL characters, turned into 51 'x's; a name that long is refused
        // on update as well.
        String tooLong = WebApp.transaction(json(operation("item", "update", null,
                "\"criteria\":{\"id\":1},\"values\":{\"name\":\"" + new String(new char[51]).replace('\0', 'x') + "\"}")));
        assertTrue(tooLong, tooLong.contains("\"status\":" + DSResponse.STATUS_VALIDATION_ERROR) && tooLong.contains("\"name\":{"));

        // Neither marker reached the store, so each refused add was stopped before ItemDMI kept
        // anything.
        String all = ok(WebApp.transaction(json(operation("item", "fetch", null, ""))));
        assertFalse(all, all.contains("4101") || all.contains("invalid-qty"));
    }

    @Test
    public void serverOnlyAndRolesAreEnforced() throws Exception {
        // A serverOnly DataSource called from a transaction fails with status -1 and leaves no
        // bean data in the answer.
        String hidden = WebApp.transaction(json(operation("dsTest_hidden", "fetch", null, "")));
        assertTrue(hidden, hidden.contains("\"status\":-1") && !hidden.contains("bean one"));

        // The same JSON is sent three times: with no user, with a user lacking the role, and with
        // one holding it; only the last gets status 0 and a data array.
        String restricted = json(operation("item", "fetch", "restricted", ""));
        String anonymous = WebApp.transaction(restricted);
        assertTrue(anonymous, anonymous.contains("\"status\":-3"));
        String withoutRole = WebApp.transaction(restricted, "bob");
        assertTrue(withoutRole, withoutRole.contains("\"status\":-3"));
        String admin = WebApp.transaction(restricted, "alice");
        assertTrue(admin, admin.contains("\"status\":0") && admin.contains("\"data\":["));
    }

    @Test
    public void beansLeaveAsTheDataSourcesFields() throws Exception {
        // BeanDMI's beans come back as records of the DataSource's fields only: ids and names
        // appear, the "hidden-" property values do not.
        String beans = ok(WebApp.transaction(json(operation("dsTest_beans", "fetch", null, ""))));
        assertTrue(beans, beans.contains("\"id\":1") && beans.contains("\"name\":\"bean two\"") && !beans.contains("hidden-"));

        // With dropExtraFields="false" the extra "secret" property is kept.
        String kept = ok(WebApp.transaction(json(operation("dsTest_beansAll", "fetch", null, ""))));
        assertTrue(kept, kept.contains("\"name\":\"bean one\"") && kept.contains("\"secret\":\"hidden-1\""));

        // The binding's outputs="id" drops name even though name is a field.
        String bindingOutputs = ok(WebApp.transaction(json(operation("dsTest_beans", "fetch", "idsOnly", ""))));
        assertTrue(bindingOutputs, bindingOutputs.contains("\"id\":2") && !bindingOutputs.contains("bean two"));

        // a binding whose own class is missing fails instead of using the DataSource's
        String missing = WebApp.transaction(json(operation("dsTest_beans", "fetch", "audit", "")));
        assertTrue(missing, missing.contains("\"status\":-1") && missing.contains("com.example.AuditTrailDMI") && !missing.contains("bean"));

        // without a binding, the DataSource's serverObject serves any operation with its methodName
        String named = ok(WebApp.transaction(json(operation("dsTest_named", "custom", null, ""))));
        assertTrue(named, named.contains("\"name\":\"bean one\""));

        // Request outputs win over dropExtraFields="false": only name is answered, with neither id
        // nor the extra property.
        String requestOutputs = ok(WebApp.transaction(json(operation("dsTest_beansAll", "fetch", null, "\"outputs\":\"name\""))));
        assertTrue(requestOutputs, requestOutputs.contains("\"name\":\"bean one\"")
                && !requestOutputs.contains("\"id\":") && !requestOutputs.contains("hidden-"));
    }

    @Test
    public void anEmptyFetchIsPagedToo() throws Exception {
        // An empty script result is still answered with paging values, all 0.
        String empty = ok(WebApp.transaction(json(operation("dsTest_empty", "fetch", null, ""))));
        assertTrue(empty, empty.contains("\"startRow\":0") && empty.contains("\"endRow\":0") && empty.contains("\"totalRows\":0"));
    }

    @Test
    public void serverSideApi() throws Exception {
        // Server-side API on the "item" DataSource; add, update and remove each return the number
        // of records they touched, 1 here.
        DataSource ds = DataSourceManager.getDataSource("item", null);
        assertEquals(1, ds.add(map("name", "server-side", "quantity", 41L)));
        // The new record is found by name in a full fetch, since add's return value carries no id.
        Map record = find(ds.fetch(new HashMap()), "server-side");
        assertNotNull(record);
        Object id = record.get("id");
        // The update criteria hold id and name; fetchById then reads the quantity back through
        // Number, so the stored numeric type does not matter.
        assertEquals(1, ds.update(map("id", id, "name", "server-side"), map("quantity", 42L)));
        assertEquals(42L, ((Number) ds.fetchById(id).get("quantity")).longValue());
        // Remove with criteria beyond the primary key still removes exactly one record, and a
        // later full fetch no longer has it.
        assertEquals(1, ds.remove(map("id", id, "quantity", 42L)));
        assertNull(find(ds.fetch(new HashMap()), "server-side"));

        // A toXML then fromXML round trip must keep the name, field names, primary keys and
        // serverObject settings equal.
        DataSource copy = DataSource.fromXML(ds.toXML());
        assertEquals("item", copy.getName());
        assertEquals(ds.getFieldNames(), copy.getFieldNames());
        assertEquals(ds.getPrimaryKeys(), copy.getPrimaryKeys());
        assertEquals(ds.getServerObjectConfig(), copy.getServerObjectConfig());

        // toJSON writes the client definition, ID and fields, without the server class name.
        StringWriter json = new StringWriter();
        ds.toJSON(json, JSTranslater.instance());
        assertTrue(json.toString(), json.toString().contains("\"ID\":\"item\"") && json.toString().contains("\"quantity\"")
                && !json.toString().contains("ItemDMI"));

        // "dsTest_none" is under the generator's prefix but missing from its map, and
        // "noSuchDataSource" is outside the prefix; both give null.
        DataSource generated = DataSourceManager.getDataSource("dsTest_beans", null);
        assertEquals("dsTest_beans", generated.getName());
        assertNull(DataSourceManager.getDataSource("dsTest_none", null));
        assertNull(DataSourceManager.getDataSource("noSuchDataSource", null));
    }

    @Test
    public void serverSideApiOnASingleRecordAnEscapedTitleAndAFailingGenerator() throws Exception {
        // dsTest_single's only fetch is a script answering a record with id 1, and hasRecord finds
        // it.
        final DataSource single = DataSourceManager.getDataSource("dsTest_single", null);
        assertTrue(single.hasRecord("id", 1));
        // The definition writes the title with &amp;; after toXML and fromXML it reads as a plain
        // ampersand, so toXML escapes it again.
        assertEquals("Sales & Marketing", DataSource.fromXML(single.toXML()).getConfig().get("title"));

        // A one-element array lets the anonymous class count its calls: the first throws, every
        // later one returns single.
        final int[] calls = {0};
        DataSource.addDynamicDSGenerator(new DynamicDSGenerator() {
            public DataSource getDataSource(String id, DSRequest dsRequest) {
                if (calls[0]++ == 0) throw new IllegalStateException("generator failed");
                return single;
            }
        }, "dsFlaky_");
        // The generator's exception reaches the caller unchanged, and the failure is not
        // remembered: the next lookup of the same ID asks the generator again and gets single
        // itself.
        try {
            DataSourceManager.getDataSource("dsFlaky_report", null);
            fail("the generator's exception");
        } catch (IllegalStateException expected) {
        }
        assertSame(single, DataSourceManager.getDataSource("dsFlaky_report", null));
    }

    @Test
    public void definitionsAndResponsesOnTheServer() throws Exception {
        // The anonymous Thing subclass throws from getName; getProperties then answers an empty
        // map rather than partial values or the exception.
        DataSource ds = DataSourceManager.getDataSource("dsTest_beans", null);
        // a bean whose getter fails gives no values
        assertTrue(ds.getProperties(new BeanDMI.Thing(3, "three") {
            public String getName() {
                throw new IllegalStateException("no name");
            }
        }).isEmpty());

        // ds2Schema output must be well-formed XML: the DOM parse throws, failing the test,
        // otherwise.
        StringWriter schema = new StringWriter();
        ds.ds2Schema(ds, schema);
        javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new org.xml.sax.InputSource(new java.io.StringReader(schema.toString())));

        DataSource sql = DataSource.fromXML("<DataSource ID=\"dsTest_sql\" serverType=\"sql\"></DataSource>");
        // useAxisForSQLDS is static, so its value is saved and put back in finally to leave other
        // tests unaffected.
        boolean axis = DataSource.useAxisForSQLDS;
        DataSource.useAxisForSQLDS = true;
        StringWriter json = new StringWriter();
        try {
            sql.toJSON(json, JSTranslater.instance());
        } finally {
            DataSource.useAxisForSQLDS = axis;
        }
        // With the flag on, toJSON of a serverType="sql" DataSource writes __autoConstruct as
        // WSDataSource into the output only; the config itself gains no such key.
        assertTrue(json.toString(), json.toString().contains("\"__autoConstruct\":\"WSDataSource\""));
        assertFalse(sql.getConfig().containsKey("__autoConstruct"));

        // An empty error list gives no error report; addError then appends one entry to that list.
        DSResponse response = new DSResponse();
        response.setErrors(new java.util.ArrayList());
        assertNull(response.getErrorReport());
        response.addError("name", "required");
        assertEquals(1, response.getErrors().size());
    }

    @Test
    public void valuesAreCoercedToTheFieldTypes() throws Exception {
        // validateDSRequest returns null for valid values and converts them in place in the
        // request, as the reads below show.
        DataSource ds = DataSourceManager.getDataSource("dsTest_types", null);
        DSRequest good = new DSRequest("dsTest_types", "add");
        good.setValues(map("flag", "true", "price", "2.5", "at", "2024-03-04T05:06:07Z", "time", "10:30", "color", "blue"));
        assertNull(ds.validateDSRequest(good));
        Map values = good.getValues();
        assertEquals(Boolean.TRUE, values.get("flag"));
        assertEquals(2.5, ((Double) values.get("price")).doubleValue(), 0);
        // The ISO datetime string with its Z suffix becomes a Date at that instant in UTC, given
        // here in epoch milliseconds.
        assertEquals(1709528767000L, ((java.util.Date) values.get("at")).getTime());
        // A time without a date also becomes a Date; only its type is checked.
        assertTrue(values.get("time") instanceof java.util.Date);
        assertEquals("blue", values.get("color"));

        // Each value here is invalid for its type, "green" because the valueMap lacks it, and time
        // is left out. The response holds one error map whose keys are exactly the four failing
        // fields.
        DSRequest bad = new DSRequest("dsTest_types", "add");
        bad.setValues(map("flag", "perhaps", "price", "cheap", "at", "someday", "color", "green"));
        DSResponse refused = ds.validateDSRequest(bad);
        assertEquals(DSResponse.STATUS_VALIDATION_ERROR, refused.getStatus());
        Map errors = (Map) refused.getErrors().get(0);
        assertEquals(new java.util.HashSet(java.util.Arrays.asList("flag", "price", "at", "color")), errors.keySet());
    }

    /**
     * Builds a map from alternating keys and values, e.g. map("id", 1, "name", "a") gives {id=1,
     * name=a}; an odd count throws ArrayIndexOutOfBoundsException on the last key's missing value.
     */
    private static Map map(Object... keysAndValues) {
        Map map = new HashMap();
        for (int i = 0; i < keysAndValues.length; i += 2) map.put(keysAndValues[i], keysAndValues[i + 1]);
        return map;
    }

    /**
     * Returns the first record whose name equals the given one, or null; calling equals on the
     * argument lets records without a name be skipped.
     */
    private static Map find(List records, String name) {
        for (Iterator i = records.iterator(); i.hasNext(); ) {
            Map record = (Map) i.next();
            if (name.equals(record.get("name"))) return record;
        }
        return null;
    }
}
