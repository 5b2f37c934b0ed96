package com.belvenix.js;

import com.belvenix.datasource.DataSource;
import com.belvenix.datasource.DataSourceBeanFilter;

import java.util.List;

/**
 * An object (a record, or a list of records) together with the IBeanFilter that JSTranslater
 * applies to each record when it writes the object.
 */
public class JSONFilter {

    private Object obj;
    /**
     * May be null; JSTranslater then writes the records unfiltered.
     */
    private IBeanFilter beanFilter;

    /**
     * obj may be one record or a Collection, Iterator, Enumeration or array of records.
     */
    public JSONFilter(Object obj, IBeanFilter beanFilter) {
        this.obj = obj;
        this.beanFilter = beanFilter;
    }

    /** Keeps only the named properties of each record. */
    public JSONFilter(Object obj, List propsToKeep) {
        this(obj, new KeepPropertiesBeanFilter(propsToKeep));
    }

    /** Each record as the DataSource's fields (and, unless dropExtraFields, its other properties). */
    public JSONFilter(Object obj, DataSource dataSource, boolean dropExtraFields) {
        this(obj, new DataSourceBeanFilter(dataSource, dropExtraFields));
    }

    public Object getObj() {
        return obj;
    }

    public IBeanFilter getBeanFilter() {
        return beanFilter;
    }
}
