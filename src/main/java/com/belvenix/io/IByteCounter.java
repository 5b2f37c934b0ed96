package com.belvenix.io;

/**
 * Counts the bytes of an upload as they arrive (implemented by SessionByteCounter).
 */
public interface IByteCounter {
}
