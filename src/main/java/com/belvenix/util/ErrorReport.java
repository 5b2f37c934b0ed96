package com.belvenix.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The validation errors of one record: field name to its ErrorMessage, or to a List of them
 * when a field has more than one error.
 */
public class ErrorReport extends HashMap {

    public ErrorReport() {
    }

    /**
     * A field's first error is stored bare; a second turns the entry into a List holding both, and
     * later errors are appended to that List.
     */
    public void addError(String fieldName, ErrorMessage message) {
        Object existing = get(fieldName);
        if (existing == null) {
            put(fieldName, message);
        } else if (existing instanceof List) {
            ((List)existing).add(message);
        } else {
            List list = new ArrayList();
            list.add(existing);
            list.add(message);
            put(fieldName, list);
        }
    }
}
