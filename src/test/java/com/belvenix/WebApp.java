package com.belvenix;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.Base64;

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
            Server server = new Server(new InetSocketAddress("127.0.0.1", 0));
            WebAppContext context = new WebAppContext("src/main/webapp", "/");
            context.setParentLoaderPriority(true);
            UserStore users = new UserStore();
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
            base = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
        }
        return base + path;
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
            connection.setRequestProperty("Authorization",
                    "Basic " + Base64.getEncoder().encodeToString((user + ":" + user).getBytes("UTF-8")));
        }
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", contentType);
            OutputStream out = connection.getOutputStream();
            out.write(body);
            out.close();
        }
        if (headers != null) headers[0] = connection;
        InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; in != null && (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
        return bytes.toByteArray();
    }

    /** Writes a DataSource definition into target/test-ds, which the surefire argLine lists in project.datasources. */
    public static void writeDataSource(String id, String definition) throws Exception {
        File dir = new File("target/test-ds");
        dir.mkdirs();
        Files.write(new File(dir, id + ".ds.xml").toPath(), definition.getBytes("UTF-8"));
    }
}
