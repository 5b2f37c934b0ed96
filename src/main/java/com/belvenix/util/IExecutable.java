package com.belvenix.util;

/**
 * Something that names a command line for ISCSystem.execute to run.
 */
public interface IExecutable {

    /**
     * The string form runs through "sh -c" when ISCSystem executes it.
     */
    String getCommand();
}
