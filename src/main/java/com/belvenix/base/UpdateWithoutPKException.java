package com.belvenix.base;

/**
 * Thrown when an update or remove is attempted without primary key values.
 */
public class UpdateWithoutPKException extends Exception {
}
