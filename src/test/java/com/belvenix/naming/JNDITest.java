/*
 * Starts ISCInit in a child JVM whose database and JNDI settings arrive as isc_config system
 * properties, then checks what main prints. For each looked-up name it prints the DataSource class
 * and its database name. It also prints the paths a tree search finds under the root and the value
 * read back through two configured contexts. The test runs the child twice: once with two
 * databases and once with only one.
 */
package com.belvenix.naming;

import static org.junit.Assert.assertTrue;

import com.belvenix.WebApp;
import com.belvenix.base.ISCInit;
import com.belvenix.sql.DBDataSource;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.junit.Test;

public class JNDITest {

    /** Runs in a JVM of its own, since ISCInit publishes once per JVM, from the configuration it starts with. */
    public static void main(String[] args) throws Exception {
        ISCInit.go();
        Context ctx = new InitialContext();
        // The names property lets the second run look up only the two names it publishes.
        for (String name : System.getProperty("names", "jdbc/db1,jdbc/db2,jdbc/defaultDatabase").split(",")) {
            DataSource ds = (DataSource) ctx.lookup(name);
            Connection connection = ds.getConnection();
            // The query answers the name of the database the connection opened, printed upper
            // case, as in DB1.
            ResultSet rs = connection.createStatement().executeQuery("SELECT DATABASE()");
            rs.next();
            System.out.println(name + " " + ds.getClass().getName() + " " + rs.getString(1));
            connection.close();
        }
        List found = new ArrayList();
        // from the root, the search descends into the jdbc subcontext
        for (Iterator i = JNDI.searchTreeForClass("", DataSource.class).iterator(); i.hasNext(); ) {
            found.add(((JNDISearchResult) i.next()).fullPath);
        }
        // Sorted so the printed list can be matched as a fixed string.
        Collections.sort(found);
        System.out.println("found " + found);

        // a configured context takes its environment from jndi.<id>.*; _container_ answers java:comp/env
        Context configured = JNDI.bindConfiguredContext("mock");
        // Both configured ids use the mock factory in the test's settings, so a value bound
        // through "mock" under java:comp/env is also found through "_container_" by the bare name
        // "greeting".
        configured.createSubcontext("java:comp").createSubcontext("env").bind("greeting", "hello");
        System.out.println("configured " + configured.lookup("java:comp/env/greeting") + " "
                + JNDI.bindConfiguredContext("_container_").lookup("greeting"));
    }

    @Test
    public void iscInitPublishesConfiguredDatabases() throws Exception {
        String mock = MockInitialContextFactory.class.getName();
        // db1 gets only a type and URL, while db2 also gets a driver and user. defaultDatabase
        // points at db2, and sql.jndi.publish.path puts every name under jdbc.
        String output = WebApp.runMain(JNDITest.class, System.getProperty("java.class.path"),
                "-Disc_config:sql.db1.database.type=h2", "-Disc_config:sql.db1.url=jdbc:h2:mem:db1",
                "-Disc_config:sql.db2.database.type=h2", "-Disc_config:sql.db2.url=jdbc:h2:mem:db2",
                "-Disc_config:sql.db2.driver=org.h2.Driver", "-Disc_config:sql.db2.user=sa",
                "-Disc_config:sql.defaultDatabase=db2", "-Disc_config:sql.jndi.publish.path=jdbc",
                "-Disc_config:jndi.mock.java.naming.factory.initial=" + mock,
                "-Disc_config:jndi._container_.java.naming.factory.initial=" + mock);
        String ds = DBDataSource.class.getName();
        // The trailing newline makes each check match the whole database name, and
        // jdbc/defaultDatabase must reach DB2, the database it was set to.
        assertTrue(output, output.contains("jdbc/db1 " + ds + " DB1\n") && output.contains("jdbc/db2 " + ds + " DB2\n")
                && output.contains("jdbc/defaultDatabase " + ds + " DB2\n"));
        assertTrue(output, output.contains("found [jdbc/db1, jdbc/db2, jdbc/defaultDatabase]"));
        assertTrue(output, output.contains("configured hello hello"));

        // a single database is published as well
        output = WebApp.runMain(JNDITest.class, System.getProperty("java.class.path"), "-Dnames=jdbc/db1,jdbc/defaultDatabase",
                "-Disc_config:sql.db1.database.type=h2", "-Disc_config:sql.db1.url=jdbc:h2:mem:db1",
                "-Disc_config:sql.defaultDatabase=db1", "-Disc_config:sql.jndi.publish.path=jdbc",
                "-Disc_config:jndi.mock.java.naming.factory.initial=" + mock,
                "-Disc_config:jndi._container_.java.naming.factory.initial=" + mock);
        // Here defaultDatabase is db1, so both names must answer DB1.
        assertTrue(output, output.contains("jdbc/db1 " + ds + " DB1\n") && output.contains("jdbc/defaultDatabase " + ds + " DB1\n"));
    }
}
