package com.belvenix.js;

import com.belvenix.datasource.ValidationContext;

import java.util.Map;

/** Turns an object (a bean or a Map) into the Map of properties that is sent to the client. */
public interface IBeanFilter {

    Map filter(Object o) throws Exception;

    /**
     * JSTranslater calls this form, passing its type lookup context, which may be null.
     */
    Map filter(Object o, ValidationContext validationContext) throws Exception;
}
