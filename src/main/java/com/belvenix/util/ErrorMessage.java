package com.belvenix.util;

import java.util.LinkedHashMap;

/**
 * One validation error.  Held as a map with the key "errorMessage", so it is sent to the client
 * as <code>{errorMessage: "..."}</code> by the JS and XML writers like any other map.
 */
public class ErrorMessage extends LinkedHashMap {

    public ErrorMessage(String message) {
        put("errorMessage", message);
    }

    /**
     * Returns the text given to the constructor unless the "errorMessage" entry has since been
     * replaced or removed.
     */
    public String toString() {
        return (String)get("errorMessage");
    }
}
