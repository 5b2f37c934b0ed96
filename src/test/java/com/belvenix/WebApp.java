package com.belvenix;

import com.belvenix.example.ItemDMI;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import org.eclipse.jetty.security.ConstraintSecurityHandler;
import org.eclipse.jetty.security.HashLoginService;
import org.eclipse.jetty.security.UserStore;
import org.eclipse.jetty.security.authentication.BasicAuthenticator;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.security.Credential;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * Test helper: the web app of src/main/webapp in embedded Jetty on 127.0.0.1, started once per test run.
 * Container users (BASIC auth, password = user name, authenticated when a request sends credentials):
 * "alice" in role admin, "bob" in role user.
 */
public class WebApp {

    private static String base;

    public static synchronized String url(String path) throws Exception {
        if (base == null) {
            // Port 0 takes a free port; the real one is read from the connector after start.
            Server server = new Server(new InetSocketAddress("127.0.0.1", 0));
            WebAppContext context = new WebAppContext("src/main/webapp", "/");
            // The web app loads classes from the test classpath first, so tests and served code
            // share classes such as ItemDMI and their static state.
            context.setParentLoaderPriority(true);
            UserStore users = new UserStore();
            // The password equals the user name, which the Authorization header below relies on.
            users.addUser("alice", Credential.getCredential("alice"), new String[] {"admin"});
            users.addUser("bob", Credential.getCredential("bob"), new String[] {"user"});
            HashLoginService loginService = new HashLoginService("test");
            loginService.setUserStore(users);
            ConstraintSecurityHandler security = new ConstraintSecurityHandler();
            security.setAuthenticator(new BasicAuthenticator());
            security.setLoginService(loginService);
            context.setSecurityHandler(security);
            server.setHandler(context);
            server.start();
            // Set only after a successful start, so a failed start is retried on the next call.
            base = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
        }
        return base + path;
    }

    /**
     * A DataSource operation as the client sends it: named dataSource_type, or by operationId with an operationConfig
     * naming both; properties are its further JSON members, if any.
     */
    public static String operation(String dataSource, String type, String operationId, String properties) {
        // No values are JSON-escaped, so names must not hold quotes or backslashes.
        // operation("chain","fetch",null,"") gives
        // {"appID":"builtinApplication","operation":"chain_fetch"}. properties must not be null.
        String name = operationId == null ? dataSource + "_" + type + "\"" : operationId
                + "\",\"operationConfig\":{\"dataSource\":\"" + dataSource + "\",\"operationType\":\"" + type + "\"}";
        return "{\"appID\":\"builtinApplication\",\"operation\":\"" + name + (properties.isEmpty() ? "" : "," + properties) + "}";
    }

    /** The JSON transaction of these operations. */
    public static String json(String... operations) {
        // transactionNum is always 1, matching isc_tnum=1 in the IDACall URL.
        return "{\"transactionNum\":1,\"operations\":[" + String.join(",", operations) + "]}";
    }

    /** Posts a transaction to IDACall the way the client's xhr transport does and answers the body. */
    public static String transaction(String transaction) throws Exception {
        return post("/belvenix/IDACall?isc_rpc=1&isc_v=1&isc_tnum=1&isc_xhr=1", "application/x-www-form-urlencoded",
                ("_transaction=" + URLEncoder.encode(transaction, "UTF-8")).getBytes("UTF-8"));
    }

    /** As transaction, sent with BASIC credentials of a container user. */
    public static String transaction(String transaction, String user) throws Exception {
        return new String(request("/belvenix/IDACall?isc_rpc=1&isc_v=1&isc_tnum=1&isc_xhr=1", "application/x-www-form-urlencoded",
                ("_transaction=" + URLEncoder.encode(transaction, "UTF-8")).getBytes("UTF-8"), null, user), "UTF-8");
    }

    public static String post(String path, String contentType, byte[] body) throws Exception {
        return new String(request(path, contentType, body, null), "UTF-8");
    }

    /** Sends a request (a GET when body is null) and answers the response bytes; headers, when given, receives the connection. */
    public static byte[] request(String path, String contentType, byte[] body, HttpURLConnection[] headers) throws Exception {
        return request(path, contentType, body, headers, null);
    }

    private static byte[] request(String path, String contentType, byte[] body, HttpURLConnection[] headers, String user) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url(path)).openConnection();
        if (user != null) {
            // The credentials are user:user, matching the password set in url().
            connection.setRequestProperty("Authorization",
                    "Basic " + Base64.getEncoder().encodeToString((user + ":" + user).getBytes("UTF-8")));
        }
        if (body != null) {
            // Sending a body makes HttpURLConnection use POST.
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", contentType);
            OutputStream out = connection.getOutputStream();
            out.write(body);
            out.close();
        }
        // Handed over before the response is read, so callers can inspect status and headers.
        if (headers != null) headers[0] = connection;
        // From status 400 on, the body comes from the error stream. That stream can be null when
        // there is no body, and read() then answers no bytes.
        return read(connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream());
    }

    private static byte[] read(InputStream in) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; in != null && (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
        return bytes.toByteArray();
    }

    /** Runs the main method of that class in a JVM of its own; answers what it printed (stdout and stderr), once it ended with 0. */
    public static String runMain(Class main, String classpath, String... options) throws Exception {
        List<String> command = new ArrayList<String>();
        command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
        command.addAll(Arrays.asList(options));
        command.addAll(Arrays.asList("-cp", classpath, main.getName()));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // Output is read to the end before waitFor, so a child filling the pipe cannot block.
        String output = new String(read(process.getInputStream()), "UTF-8");
        // The output is the assertion message, so a non-zero exit shows what the child printed.
        org.junit.Assert.assertEquals(output, 0, process.waitFor());
        return output;
    }

    /** Writes a DataSource definition into target/test-ds, which the surefire argLine lists in project.datasources. */
    public static void writeDataSource(String id, String definition) throws Exception {
        File dir = new File("target/test-ds");
        dir.mkdirs();
        // Replaces any earlier definition with the same id.
        Files.write(new File(dir, id + ".ds.xml").toPath(), definition.getBytes("UTF-8"));
    }

    /**
     * The DataSource "chain" of DSTransactionTest and RPCManagerQueueTest: ItemDMI's records, with operations that take
     * criteria and values from the add before them, non-text binding values, and the fetch that RPCManagerQueueTest.watch serves.
     */
    public static void writeChainDataSource() throws Exception {
        // Criteria and values of the bindings below take the id and name from the response of the
        // last add to "chain".
        String added = "$responseData.last('chain','add')";
        writeDataSource("chain", "<DataSource ID=\"chain\" autoJoinTransactions=\"true\">"
                + "<fields><field name=\"id\" type=\"sequence\" primaryKey=\"true\"/><field name=\"name\" type=\"text\"/>"
                + "<field name=\"quantity\" type=\"integer\"/></fields>"
                + "<serverObject className=\"" + ItemDMI.class.getName() + "\"/><operationBindings>"
                + "<operationBinding operationType=\"fetch\" operationId=\"added\"><criteria fieldName=\"id\" value=\"" + added + ".id\"/></operationBinding>"
                + "<operationBinding operationType=\"update\" operationId=\"renameAdded\"><criteria fieldName=\"id\" value=\"" + added + ".id\"/>"
                + "<values fieldName=\"name\" value=\"${responseData.last('chain','add').name} renamed\"/></operationBinding>"
                + "<operationBinding operationType=\"add\" operationId=\"stocked\"><values fieldName=\"quantity\" value=\"0\"/></operationBinding>"
                + "<operationBinding operationType=\"fetch\" operationId=\"fetched\"><criteria fieldName=\"id\" value=\"$responseData.last('chain','fetch').id\"/></operationBinding>"
                + "<operationBinding operationType=\"fetch\" operationId=\"noId\"><criteria fieldName=\"id\" value=\"0\"/></operationBinding>"
                + "<operationBinding operationType=\"fetch\" operationId=\"fewInStock\">"
                + "<criteria fieldName=\"quantity\" operator=\"between\" start=\"1\" end=\"5\"/></operationBinding>"
                + "<operationBinding operationType=\"fetch\" operationId=\"watched\">"
                + "<serverObject className=\"com.belvenix.rpc.RPCManagerQueueTest\" methodName=\"watch\"/></operationBinding>"
                + "</operationBindings></DataSource>");
    }
}
