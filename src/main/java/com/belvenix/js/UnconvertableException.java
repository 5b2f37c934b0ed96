package com.belvenix.js;

/** Thrown when JSTranslater cannot write an object. */
public class UnconvertableException extends Exception {

    /**
     * Carries no message; the underlying failure is attached with initCause.
     */
    public UnconvertableException() {
        super();
    }
}
