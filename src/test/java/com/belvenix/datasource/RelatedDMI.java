/*
 * Serves the DataSources that IncludeFromTest writes: fetch picks fixed records by the request's
 * DataSource name, two makers for "relmaker" and three products for any other name, and returns
 * them all in a DSResponse without reading criteria.
 */
package com.belvenix.datasource;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Test DMI class serving the related DataSources that IncludeFromTest writes: fetch returns every record. */
public class RelatedDMI {

    public DSResponse fetch(DSRequest dsRequest) {
        List records = new ArrayList();
        if ("relmaker".equals(dsRequest.getDataSourceName())) {
            records.add(record("id", 1L, "name", "Acme"));
            records.add(record("id", 2L, "name", "Globex"));
        } else {
            records.add(record("id", 10L, "title", "anvil", "maker", 1L));
            records.add(record("id", 11L, "title", "rocket", "maker", 2L));
            records.add(record("id", 12L, "title", "spring", "maker", 1L));
        }
        return new DSResponse(records);
    }

    /**
     * Alternating keys and values, kept in insertion order by LinkedHashMap.
     */
    private static Map record(Object... pairs) {
        Map record = new LinkedHashMap();
        for (int i = 0; i < pairs.length; i += 2) record.put(pairs[i], pairs[i + 1]);
        return record;
    }
}
