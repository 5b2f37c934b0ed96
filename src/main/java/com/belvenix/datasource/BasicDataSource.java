package com.belvenix.datasource;

import com.belvenix.log.Logger;
import com.belvenix.util.DataTools;
import com.belvenix.xml.XML;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.map.LinkedMap;
import org.w3c.dom.Element;

/**
 * A DataSource built from its definition: its fields, its builtin field types and the
 * validation of records against them. It keeps no store and no transaction of its own; its
 * operations run through DMI.
 */
public class BasicDataSource extends DataSource {

    private static Logger log = new Logger(BasicDataSource.class.getName());

    // values of RPCManager.transactionPolicy
    private static final int POLICY_NOT_SET = 0;
    private static final int POLICY_NONE = 1;
    /**
     * Under this policy every joining request starts a transaction, not only requests that change
     * data.
     */
    private static final int POLICY_ALL = 4;

    /**
     * Builtin field types: name to definition. "inheritsFrom" names the type it derives from;
     * a type without one is a simple base type.
     */
    static final Map builtinTypes = new HashMap();

    /**
     * Registers the definition as a side effect. It returns the map so the static block can add
     * properties such as canEdit.
     */
    private static Map type(String name, String inheritsFrom) {
        Map def = new HashMap();
        def.put("name", name);
        if (inheritsFrom != null) def.put("inheritsFrom", inheritsFrom);
        builtinTypes.put(name, def);
        return def;
    }

    static {
        // A parent type need not be registered before its children, because getSimpleBaseType
        // resolves names when it is called. The table has no cycles, which that method's loop
        // relies on.
        type("text", null);
        type("string", "text");
        type("password", "text");
        type("link", "text");
        type("image", "text");
        type("creator", "text").put("canEdit", Boolean.FALSE);
        type("modifier", "text").put("canEdit", Boolean.FALSE);
        type("integer", null);
        type("int", "integer");
        type("localeInt", "integer");
        type("sequence", "integer");
        type("float", null);
        type("decimal", "float");
        type("double", "float");
        type("localeFloat", "float");
        type("currency", "float");
        type("localeCurrency", "float");
        type("boolean", null);
        type("date", null);
        type("datetime", "date");
        type("dateTime", "date");
        type("creatorTimestamp", "datetime").put("canEdit", Boolean.FALSE);
        type("modifierTimestamp", "datetime").put("canEdit", Boolean.FALSE);
        type("time", null);
        type("enum", null);
        type("intEnum", "enum");
        type("binary", null);
        type("blob", "binary");
        type("imageFile", "binary");
    }

    /**
     * The DataSource this one's schema was derived from, if any.
     */
    public DataSource autoDeriveDS;

    protected Map fields;
    private BasicDataSource superDS;

    /**
     * Makes the DataSource of the class that the definition's serverConstructor names, else a
     * BasicDataSource, and initializes it from the definition.
     */
    public static DataSource fromConfig(Map theConfig, DSRequest dsRequest) throws Exception {
        String className = (String)theConfig.get("serverConstructor");
        DataSource ds = className == null ? new BasicDataSource()
                : (DataSource)Class.forName(className).newInstance();
        ds.init(theConfig, dsRequest);
        return ds;
    }

    /**
     * Builds a DSField for each field of the definition, after the fields inherited from the
     * DataSource named by inheritsFrom. The definition's fields are kept as a map by field name
     * and its operationBindings as a list, also when a definition gives them as a list or a
     * single entry.
     */
    public void init(Map theConfig, DSRequest dsRequest) throws Exception {
        super.init(theConfig, dsRequest);
        Object raw = dsConfig.get("fields");
        // A list of field maps, or a single map without a name key, is rebuilt as an ordered map
        // keyed by each field's "name". When two fields share a name, the later one replaces the
        // earlier.
        if (!(raw instanceof Map)) {
            Map byName = new LinkedMap();
            List list = raw == null ? new ArrayList() : DataTools.makeListIfSingle(raw);
            for (Iterator i = list.iterator(); i.hasNext(); ) {
                Map field = (Map)i.next();
                byName.put(field.get("name"), field);
            }
            raw = byName;
        }
        Map rawFields = (Map)raw;
        // The normalized form is written back, so later readers of dsConfig always find a map.
        dsConfig.put("fields", rawFields);
        Object bindings = dsConfig.get("operationBindings");
        if (bindings != null) dsConfig.put("operationBindings", DataTools.makeListIfSingle(bindings));

        fields = new LinkedMap();
        BasicDataSource parent = getSuper();
        // Inherited fields go in first. A field of the same name in this definition then replaces
        // the inherited DSField.
        if (parent != null) {
            for (Iterator i = parent.getFields().iterator(); i.hasNext(); ) {
                DSField field = (DSField)i.next();
                fields.put(field.getName(), field);
            }
        }
        for (Iterator i = rawFields.keySet().iterator(); i.hasNext(); ) {
            Object name = i.next();
            // Copied so that filling in the name does not change the definition's own map. The map
            // key is used only when the field has no name.
            Map fieldConfig = new HashMap((Map)rawFields.get(name));
            if (fieldConfig.get("name") == null) fieldConfig.put("name", name);
            fields.put(name, new DSField(fieldConfig, this));
        }
        // Names are added inherited first, then this definition's.
        fieldList.addAll(fields.keySet());
    }


    public DSField getField(String fieldName) {
        // Returns null before init, for a null name, or for an unknown field.
        return fields == null || fieldName == null ? null : (DSField)fields.get(fieldName);
    }

    public List getPrimaryKeys() {
        List pks = new ArrayList();
        // Fields are collected in field order, so keys come out inherited first, then in
        // definition order.
        for (Iterator i = fields.values().iterator(); i.hasNext(); ) {
            DSField field = (DSField)i.next();
            if (field.isPrimaryKey()) pks.add(field.getName());
        }
        return pks;
    }

    /**
     * The DataSource named by the definition's inheritsFrom, or null.
     */
    public BasicDataSource getSuper() {
        String parentName = (String)dsConfig.get("inheritsFrom");
        // The parent is cached after its first successful load. A failed load, including a parent
        // that is not a BasicDataSource, is logged and returns null. Because superDS stays null,
        // the load is retried on the next call.
        if (superDS == null && parentName != null) {
            try {
                superDS = (BasicDataSource)DataSourceManager.getDataSource(parentName, null);
            } catch (Exception e) {
                log.warn("DataSource '" + getName() + "' could not load its parent '" + parentName + "': " + e);
            }
        }
        return superDS;
    }

    /**
     * The definition of a builtin field type, or null.
     */
    public Map getBuiltinType(String typeName) {
        return typeName == null ? null : (Map)builtinTypes.get(typeName);
    }

    /**
     * The base type that a builtin type derives from (text, integer, float, boolean, date, time,
     * enum, binary); "text" for no type, and the name itself for any other type.
     */
    public String getSimpleBaseType(String typeName) {
        if (typeName == null) return "text";
        Map def = getBuiltinType(typeName);
        // The walk follows inheritsFrom until it reaches a type without it. creatorTimestamp goes
        // to datetime, then to date. A name with no builtin entry, such as "money", is returned
        // unchanged.
        while (def != null && def.get("inheritsFrom") != null) {
            typeName = (String)def.get("inheritsFrom");
            def = getBuiltinType(typeName);
        }
        return typeName;
    }

    // Transactions: this DataSource holds none, so it only follows the policy of its queue (RPCManager or
    // DSTransaction), else the configured one.

    private int getTransactionPolicy(DSRequest dsRequest) {
        if (dsRequest != null && dsRequest.rpc != null) return dsRequest.rpc.getTransactionPolicy();
        DSTransaction transaction = dsRequest == null ? null : dsRequest.getDSTransaction();
        if (transaction != null) return transaction.getTransactionPolicy();
        return config.getInt("RPCManager.transactionPolicy", POLICY_NOT_SET);
    }

    /**
     * Whether the request joins the queue's transaction: the request's own setting, else none
     * under policy NONE and all under the other set policies, else the DataSource's and then
     * the configuration's autoJoinTransactions.
     */
    public boolean shouldAutoJoinTransaction(DSRequest dsRequest) {
        Boolean join = dsRequest.shouldJoinTransaction();
        if (join != null) return join.booleanValue();
        int policy = getTransactionPolicy(dsRequest);
        // Any set policy other than NONE joins, including values not named here.
        if (policy != POLICY_NOT_SET) return policy != POLICY_NONE;
        if (dsConfig.get("autoJoinTransactions") != null) return DataTools.getBoolean(dsConfig, "autoJoinTransactions");
        return config.getBoolean("autoJoinTransactions", false);
    }

    /**
     * Whether the request would start a transaction: it joins, and it changes data or the
     * policy puts every request in the transaction.
     */
    public boolean shouldAutoStartTransaction(DSRequest dsRequest, boolean ignoreExistingTransaction) {
        return shouldAutoJoinTransaction(dsRequest) &&
            (getTransactionPolicy(dsRequest) == POLICY_ALL || isModificationRequest(dsRequest));
    }

    // Validation

    public Object toRecords(Object data, ValidationContext context) throws Exception {
        // A single value gives one record under key 0 and is returned as a record, not a list. A
        // list gives records keyed 0, 1, 2 and so on, by position.
        if (!(data instanceof List)) return toRecord(data, context, new Integer(0));
        List records = new ArrayList();
        int index = 0;
        for (Iterator i = ((List)data).iterator(); i.hasNext(); index++) {
            records.add(toRecord(i.next(), context, new Integer(index)));
        }
        return records;
    }

    /**
     * Coerces each value to its field's type and checks required and length; errors go to the
     * ErrorReport of this record in the context. Values that cannot be coerced are kept as they
     * came.
     */
    private Object toRecord(Object data, ValidationContext context, Object recordKey) throws Exception {
        if (data instanceof Element) data = XML.toDSRecords((Element)data);
        // Null data returns null without recording any errors, even for required fields.
        if (data == null) return null;
        Map values = data instanceof Map ? (Map)data : getProperties(data, false, false);
        Map record = new LinkedMap();
        for (Iterator i = values.keySet().iterator(); i.hasNext(); ) {
            Object key = i.next();
            Object value = values.get(key);
            DSField field = getField(key.toString());
            // Values of unknown fields, and null values, are kept as given and not length-checked.
            if (field != null && value != null) {
                try {
                    value = coerce(field, value);
                } catch (Exception e) {
                    // The value stays as it came, and the length check below still applies to it
                    // if it is a String.
                    context.addError(recordKey, field.getName(), e.getMessage());
                }
                Long length = field.getLength();
                // Length counts characters, so a length of 5 rejects "abcdef".
                if (value instanceof String && length != null && ((String)value).length() > length.longValue()) {
                    context.addError(recordKey, field.getName(), "Must be no more than " + length + " characters");
                }
            }
            record.put(key, value);
        }
        for (Iterator i = fields.values().iterator(); i.hasNext(); ) {
            DSField field = (DSField)i.next();
            // In a properties-only context, a required field absent from the input is skipped. A
            // field that is present but null or "" still fails.
            if (!field.isRequired() || (context.isPropertiesOnly() && !values.containsKey(field.getName()))) continue;
            Object value = record.get(field.getName());
            if (value == null || "".equals(value)) context.addError(recordKey, field.getName(), "Field is required");
        }
        return record;
    }

    private Object coerce(DSField field, Object value) throws Exception {
        String baseType = getSimpleBaseType(field.getType());
        // Collections and Maps pass through for every type.
        if (value instanceof Collection || value instanceof Map) return value;
        // The trimmed text is used only for parsing. The text branch returns the untrimmed value.
        String text = value.toString().trim();
        if ("text".equals(baseType)) {
            return value instanceof Date ? value : value.toString();
        } else if ("integer".equals(baseType)) {
            // Whole-valued numbers become Long, so 3.0 gives 3. A value of 3.5 falls through to
            // parsing "3.5" and fails with "Must be a whole number".
            if (value instanceof Number && ((Number)value).doubleValue() == ((Number)value).longValue()) {
                return new Long(((Number)value).longValue());
            }
            // A blank value means no value rather than an error.
            if (text.length() == 0) return null;
            try {
                return new Long(Long.parseLong(text));
            } catch (NumberFormatException e) {
                throw new Exception("Must be a whole number");
            }
        } else if ("float".equals(baseType)) {
            // Any Number is widened to Double, so Integer 3 gives 3.0.
            if (value instanceof Number) return new Double(((Number)value).doubleValue());
            if (text.length() == 0) return null;
            try {
                return new Double(Double.parseDouble(text));
            } catch (NumberFormatException e) {
                throw new Exception("Must be a valid decimal");
            }
        } else if ("boolean".equals(baseType)) {
            if (value instanceof Boolean) return value;
            // Accepts true or false in any case, and "1" or "0". Other text, such as "yes", fails.
            if ("true".equalsIgnoreCase(text) || "1".equals(text)) return Boolean.TRUE;
            if ("false".equalsIgnoreCase(text) || "0".equals(text)) return Boolean.FALSE;
            if (text.length() == 0) return null;
            throw new Exception("Must be true or false");
        } else if ("date".equals(baseType) || "time".equals(baseType)) {
            if (value instanceof Date) return value;
            // A Number is read as milliseconds since the epoch.
            if (value instanceof Number) return new Date(((Number)value).longValue());
            if (text.length() == 0) return null;
            try {
                return DataTools.parseDate(text);
            } catch (Exception e) {
                throw new Exception("Must be a " + ("time".equals(baseType) ? "time" : "date"));
            }
        } else if ("enum".equals(baseType)) {
            Object valueMap = field.get("valueMap");
            Collection options = valueMap instanceof Map ? ((Map)valueMap).keySet()
                    : valueMap == null ? null : DataTools.makeListIfSingle(valueMap);
            // Without a valueMap any value is accepted. Otherwise the value may match as given or
            // as its trimmed text, so Integer 2 matches option "2".
            if (options == null || options.contains(value) || options.contains(text)) return value;
            throw new Exception("Not a valid option");
        }
        // Binary types and names that are not builtin are returned unchanged.
        return value;
    }
}
