package com.belvenix.datasource;

/**
 * Makes DataSources on demand; registered through DataSource.addDynamicDSGenerator.
 */
public interface DynamicDSGenerator {

    /**
     * Returns the DataSource with the given ID, or null if this generator does not make it.
     */
    DataSource getDataSource(String dataSourceID, DSRequest dsRequest);
}
