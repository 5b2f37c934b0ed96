package com.belvenix.datasource;

/**
 * This interface is implemented by objects holding connections or other releasable resources.
 */
public interface FreeResourcesHandler {
    /**
     * Frees connections or other resources held by this handler.
     */
    void freeResources();

}
