package com.belvenix.criteria;

import com.belvenix.log.Logger;
import com.belvenix.util.DataTools;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Plain field-to-filter map. A record matches only when every entry matches, so an empty map
 * matches any record.
 */
public class SimpleCriteria extends HashMap {

    private static Logger log = new Logger();

    public SimpleCriteria(Map map){
    	super(map);
    }
    
    public boolean valuesMatchCriteria(Map values, String textMatchStyle) {
        Iterator i = keySet().iterator();
        while (i.hasNext()) {
            String key = (String) i.next();
            Object value = this.get(key);
            // A field missing from values reads as null, so it matches only a null filter.
            if (!compareValues(values.get(key), value, textMatchStyle)) return false;
        }
        return true;
    }

    private boolean compareValues(Object dataValue, Object filterValue,
            String textMatchStyle) {
        List work = null;
        // A List filter means "one of": the data matches when it matches any element
        if (filterValue instanceof List) {
            work = (List)filterValue;
        } else {
            work = new ArrayList();
            work.add(filterValue);
        }
        // Loop over and compare
        Iterator i = work.iterator();
        while (i.hasNext()) {
            try {
                if (compareSingleValue(dataValue, i.next(), textMatchStyle)) {
                    return true;
                }
            } catch (IllegalArgumentException e) {
                // a filter value that is no number or date of the data's type matches nothing
            }
        }
        return false;
    }

    private boolean compareSingleValue(Object dataValue, Object filterValue,
            String textMatchStyle) {
        // Null data matches only a null filter, and a null filter only null data.
        if (dataValue == null) return filterValue == null;
        if (filterValue == null) return false;
        
        // Doubles
        if (dataValue instanceof Double) {
            // Each numeric branch parses the filter's text into the data's type. For example,
            // Integer 5 matches "5", while filter 5.0 makes Integer.valueOf throw, which
            // compareValues counts as no match.
            return ((Double)dataValue).doubleValue() == (Double.valueOf(filterValue.toString()).doubleValue());
        }
        // Floats
        else if (dataValue instanceof Float) {
            return ((Float)dataValue).floatValue() == (Float.valueOf(filterValue.toString()).floatValue());
        }
        // Longs
        else if (dataValue instanceof Long) {
            return ((Long)dataValue).longValue() == (Long.valueOf(filterValue.toString()).longValue());
        }
        // Integers
        else if (dataValue instanceof Integer) {
            return ((Integer)dataValue).intValue() == (Integer.valueOf(filterValue.toString()).intValue());
        }

        // Date
        else if (dataValue instanceof Date) {
            // a String filter is read as a date, as the values of date fields are
            if (filterValue instanceof String) filterValue = DataTools.parseDate((String)filterValue);
            if (!(filterValue instanceof Date)) {
                log.warn("Found data value of type Date for filter value of " +
                        "type " + filterValue.getClass().getName());
                return false;
            } else {
                // Exact comparison: dates differing by any time of day don't match.
                return dataValue.equals(filterValue);
            }
        }
        // Strings
        else {
            // Comparison is case-insensitive under the default locale, and a null or unknown style
            // means whole-string equality. Data "Apple" with filter "app" matches substring and
            // startsWith but not exact.
            if ("substring".equals(textMatchStyle)) {
                return dataValue.toString().toLowerCase().indexOf(filterValue.toString().toLowerCase()) != -1;
            } else if ("startsWith".equals(textMatchStyle)) {
                return dataValue.toString().toLowerCase().indexOf(filterValue.toString().toLowerCase()) == 0;
            } else {
                return dataValue.toString().toLowerCase().equals(filterValue.toString().toLowerCase());
            }
        }        
    }
    
}
