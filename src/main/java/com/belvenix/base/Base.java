package com.belvenix.base;

/**
 * Common superclass of framework classes that read the global configuration.
 */
public class Base {

    /** The global configuration, shared by all subclasses. */
    protected static Config config = Config.getGlobal();
}
