package com.belvenix.datasource;

/**
 * Thrown when some parts of a queue committed and others failed to.
 */
public class PartialCommitException extends Exception {

    /**
     * The message is all it carries; which parts committed is not recorded.
     */
    public PartialCommitException(String message) {
        super(message);
    }
}
