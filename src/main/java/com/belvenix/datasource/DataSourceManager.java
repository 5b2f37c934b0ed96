package com.belvenix.datasource;

/**
 * Hands out DataSources by ID. Each one is made from its definition when asked for (dynamic
 * generators first, then the repository, as DataSource.forName does); they are not pooled, so
 * freeing one leaves nothing to release.
 */
public class DataSourceManager {

    /**
     * Same as getDataSource.
     */
    public static DataSource get(String dsName, DSRequest dsRequest) throws Exception {
        return getDataSource(dsName, dsRequest);
    }

    /**
     * The DataSource with the given ID, or null if there is none.
     */
    public static DataSource getDataSource(String dsName, DSRequest dsRequest) throws Exception {
        return DataSource.forName(dsName, dsRequest);
    }

    /**
     * Does nothing, because DataSources are made fresh on each lookup and never pooled, so there
     * is nothing to hand back.
     */
    public static void free(DataSource ds) {
    }

    public static void freeDataSource(DataSource ds) {
        free(ds);
    }
}
