package com.belvenix.interfaces;

import com.belvenix.datasource.DSRequest;

import java.sql.Connection;

/**
 * A DataSource backed by a SQL database.
 */
public interface ISQLDataSource {

    /** The connection of the request's ongoing transaction, or null when there is none. */
    Connection getTransactionalConnection(DSRequest dsRequest) throws Exception;

    /** A new connection, to be handed back with freeConnection. */
    Connection getConnection() throws Exception;

    /**
     * Takes back a connection that getConnection handed out.
     */
    void freeConnection(Connection conn) throws Exception;
}
