package com.belvenix.base;

/**
 * Loads configuration files into a Config.
 */
public interface IConfigLoader {

    /**
     * Loads into the given Config in place rather than returning a new one.
     */
    void loadConfig(Config accumulator) throws Exception;
}
