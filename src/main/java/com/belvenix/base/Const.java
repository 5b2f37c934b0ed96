package com.belvenix.base;

/**
 * Constants shared across the framework.
 */
public class Const {

    /** Status of a response whose request failed validation; no other status uses -4. */
    public static final int VALIDATION_ERROR = -4;

    /** Marks an int value that has not been set yet. */
    public static final int UNSET = Integer.MIN_VALUE;
}
