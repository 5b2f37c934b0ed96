package com.belvenix.datasource;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** DMI of the tests' "order" DataSource: a fetch answers two orders of the customer in the criteria. */
public class OrderDMI {

    /**
     * Always answers two records: ids 1 and 2 as longs, items item1 and item2. The customer is
     * copied from the criteria, with no filtering.
     */
    public List fetch(DSRequest dsRequest) {
        List records = new ArrayList();
        for (int i = 1; i <= 2; i++) {
            Map record = new LinkedHashMap();
            record.put("id", (long) i);
            record.put("customer", dsRequest.getCriteria().get("customer"));
            record.put("item", "item" + i);
            records.add(record);
        }
        return records;
    }
}
