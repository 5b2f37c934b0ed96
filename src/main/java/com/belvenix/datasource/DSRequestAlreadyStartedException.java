package com.belvenix.datasource;

/**
 * Thrown when a setting that must be fixed before a DSRequest runs is changed after it started.
 */
public class DSRequestAlreadyStartedException extends Exception {

    /**
     * The message goes unchanged to Exception, so getMessage returns it.
     */
    public DSRequestAlreadyStartedException(String message) {
        super(message);
    }
}
