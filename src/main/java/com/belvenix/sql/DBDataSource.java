/*
 * Opens JDBC connections through DriverManager for the database named by dbName, reading its
 * driver, URL and credentials from the global Config on every call, so configuration changes apply
 * to the next connection. The no-argument getConnection reads the credentials and hands them to
 * the two-argument form, which loads the driver and connects.
 */
package com.belvenix.sql;

import com.belvenix.base.Config;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

import javax.sql.DataSource;

/**
 * A JDBC DataSource for one database configured in server.properties:
 * <code>sql.{dbName}.driver</code> (driver class, optional for JDBC 4 drivers),
 * <code>sql.{dbName}.url</code>, <code>sql.{dbName}.user</code> and <code>sql.{dbName}.password</code>.
 * A dbName of the form <code>config:{key}</code> takes the database name from that configuration key.
 */
public class DBDataSource implements DataSource {

    /**
     * Either a plain database name or "config:{key}"; dbName(Config) resolves it each time a
     * connection is opened.
     */
    private String dbName;

    public void setDbName(String dbName) {
        this.dbName = dbName;
    }

    public Connection getConnection() throws SQLException {
        Config config = Config.getGlobal();
        String name = dbName(config);
        return getConnection(config.getString("sql." + name + ".user"), config.getString("sql." + name + ".password"));
    }

    public Connection getConnection(String user, String password) throws SQLException {
        Config config = Config.getGlobal();
        String name = dbName(config);
        String driver = config.getString("sql." + name + ".driver");
        if (driver != null) {
            try {
                // Initializing the class lets a pre-JDBC 4 driver register itself with
                // DriverManager; the context class loader also finds drivers deployed with the web
                // application.
                Class.forName(driver, true, Thread.currentThread().getContextClassLoader());
            } catch (ClassNotFoundException e) {
                throw new SQLException("JDBC driver class not found for database " + name + ": " + driver, e);
            }
        }
        Properties props = new Properties();
        // Properties is a Hashtable, which rejects null values, so missing credentials are left
        // out instead of put.
        if (user != null) props.put("user", user);
        if (password != null) props.put("password", password);
        return DriverManager.getConnection(config.getString("sql." + name + ".url"), props);
    }

    private String dbName(Config config) {
        // For example, "config:app.db" reads key "app.db"; if it holds "main", the keys used are
        // "sql.main.url" and so on.
        if (dbName != null && dbName.startsWith("config:")) return config.getString(dbName.substring("config:".length()));
        return dbName;
    }

    /**
     * These four delegate to DriverManager's process-wide settings, so they affect every
     * DriverManager connection, not only this data source.
     */
    public PrintWriter getLogWriter() throws SQLException {
        return DriverManager.getLogWriter();
    }

    public void setLogWriter(PrintWriter out) throws SQLException {
        DriverManager.setLogWriter(out);
    }

    public void setLoginTimeout(int seconds) throws SQLException {
        DriverManager.setLoginTimeout(seconds);
    }

    public int getLoginTimeout() throws SQLException {
        return DriverManager.getLoginTimeout();
    }

    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }

    public Object unwrap(Class iface) throws SQLException {
        if (iface.isInstance(this)) return this;
        throw new SQLException("not a wrapper for " + iface.getName());
    }

    public boolean isWrapperFor(Class iface) throws SQLException {
        return iface.isInstance(this);
    }

}
