package com.belvenix.datasource;

/**
 * A DataSource of type "view": its fields are drawn from other DataSources through includeFrom,
 * and it keeps no records of its own.
 */
public class VirtualDataSource extends BasicDataSource {

    /**
     * Adds nothing to BasicDataSource.
     */
    public VirtualDataSource() {
    }
}
