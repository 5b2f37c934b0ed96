package com.belvenix.base;

/**
 * A class that Config.getClassInstance configures from the entries under its config key.
 */
public interface IAutoConfigurable {

    /** Receives the config key under which this instance's settings are stored. */
    void setConfigPrefix(String configPrefix);
}
