package com.belvenix.collections;

import com.belvenix.util.DataTools;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A Map over the backing map <code>map</code> with typed getters.  The getters read through
 * get(), so a subclass that overrides get() (Config interpolates) is honoured by all of them.
 */
public class DataTypeMap implements Map {

    /**
     * Every Map method delegates here, so keySet, values and entrySet write through to it.
     */
    protected Map map;

    public DataTypeMap() {
        map = new HashMap();
    }

    public int size() { return map.size(); }

    public boolean isEmpty() { return map.isEmpty(); }

    public boolean containsKey(Object key) { return map.containsKey(key); }

    public boolean containsValue(Object value) { return map.containsValue(value); }

    /**
     * The typed getters all read through get(), so an override of get() applies to each of them.
     */
    public Object get(Object key) { return map.get(key); }

    public Object put(Object key, Object value) { return map.put(key, value); }

    public Object remove(Object key) { return map.remove(key); }

    public void putAll(Map m) { map.putAll(m); }

    public void clear() { map.clear(); }

    public Set keySet() { return map.keySet(); }

    public Collection values() { return map.values(); }

    public Set entrySet() { return map.entrySet(); }

    public String getString(String key) {
        return getString(key, null);
    }

    public String getString(Object key, String defaultValue) {
        Object value = get(key);
        return value == null ? defaultValue : value.toString();
    }

    /**
     * true/yes/1 and false/no/0 (any case) are read as booleans; a missing or unreadable value
     * gives defaultValue.
     */
    public boolean getBoolean(String key, boolean defaultValue) {
        Boolean value = DataTools.asBooleanObject(get(key));
        return value == null ? defaultValue : value.booleanValue();
    }

    public Boolean getBoolean(String key, Boolean defaultValue) {
        Boolean value = DataTools.asBooleanObject(get(key));
        return value == null ? defaultValue : value;
    }

    /** A missing or non-numeric value gives defaultValue. */
    public int getInt(String key, int defaultValue) {
        Object value = get(key);
        // Numbers are truncated by intValue, for example 2.9 gives 2. A long beyond int range
        // wraps.
        if (value instanceof Number) return ((Number)value).intValue();
        if (value == null) return defaultValue;
        try {
            // " 42 " gives 42, while "4.5" gives defaultValue.
            return Integer.parseInt(value.toString().trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * A List value is returned as is; a String is split at commas, each entry trimmed.
     */
    public List getList(String key, List defaultValue) {
        Object value = get(key);
        if (value == null) return defaultValue;
        // The stored List itself is returned, so changing it changes the map's value.
        if (value instanceof List) return (List)value;
        // "a, b ,c" gives [a, b, c].
        if (value instanceof String) return DataTools.commaSeparatedStringToList((String)value);
        return DataTools.makeList(value);
    }
}
