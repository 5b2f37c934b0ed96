/*
 * Drives the IDACall servlet over HTTP, mostly with RPC operations that name a class and a method
 * of RPCTarget, and checks the answer it gives for success, refusal, failure, the iframe transport
 * and malformed input. Other tests cover noNullUpdates on an added record, the no-cache headers on
 * both normal and error answers, and a per-request switch that silences logging. rpc builds the
 * one-operation transaction most tests send. The last test needs no server: it wraps proxy
 * requests in ISCHttpServletRequest and checks that swapping the wrapped request parses the new
 * query string.
 */
package com.belvenix.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belvenix.WebApp;
import com.belvenix.datasource.DataSource;
import com.belvenix.example.ItemDMI;

import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.spi.LoggerRepository;
import org.apache.log4j.spi.LoggingEvent;

import org.junit.Test;

public class IDACallTest {

    /**
     * Every call passes the single argument "you", so greet answers "hello you"; the class and
     * method names go into the JSON unescaped.
     */
    private static String rpc(String className, String methodName) {
        return WebApp.json("{\"className\":\"" + className + "\",\"methodName\":\"" + methodName + "\",\"arguments\":[\"you\"]}");
    }

    @Test
    public void rpcRequestIsAnsweredWithTheMethodsResult() throws Exception {
        String answer = WebApp.transaction(rpc(RPCTarget.class.getName(), "greet"));
        // The list of responses is framed by these start and end markers, with nothing before or
        // after them.
        assertTrue(answer, answer.startsWith("//isc_RPCResponseStart-->[") && answer.endsWith("]//isc_RPCResponseEnd"));
        assertTrue(answer, answer.contains("\"status\":0") && answer.contains("\"data\":\"hello you\""));
    }

    @Test
    public void refusedOrFailingRpcAnswersStatusMinusOne() throws Exception {
        // java.lang.Runtime is not among the classes the configuration allows, so the call is
        // refused with status -1.
        String refused = WebApp.transaction(rpc("java.lang.Runtime", "getRuntime"));
        assertTrue(refused, refused.contains("\"status\":-1") && refused.contains("may not be called"));

        String failed = WebApp.transaction(rpc(RPCTarget.class.getName(), "fail"));
        assertTrue(failed, failed.contains("\"status\":-1") && failed.contains("target failed"));
        // Without stacktraceOnFailure in the request, the failure answer carries only the
        // exception message.
        assertFalse(failed, failed.contains("stacktrace"));

        // the test configuration sets allow.return.stacktrace, so the request may ask for one
        String traced = WebApp.post("/belvenix/IDACall?isc_rpc=1&isc_v=1&isc_tnum=1&isc_xhr=1&stacktraceOnFailure=true",
                "application/x-www-form-urlencoded",
                ("_transaction=" + URLEncoder.encode(rpc(RPCTarget.class.getName(), "fail"), "UTF-8")).getBytes("UTF-8"));
        // The trace must include the RPCTarget.fail frame where the exception was thrown.
        assertTrue(traced, traced.contains("stacktrace") && traced.contains("RPCTarget.fail"));
    }

    @Test
    public void iframeTransportAnswersAnHtmlPage() throws Exception {
        // Unlike the other posts, this URL has no isc_xhr parameter and the transaction names a
        // jscallback; the answer is an HTML page with a TEXTAREA holding the result and the
        // callback text.
        String transaction = "{\"transactionNum\":8,\"jscallback\":\"parent.done()\",\"operations\":[{\"className\":\""
                + RPCTarget.class.getName() + "\",\"methodName\":\"greet\",\"arguments\":[\"frame\"]}]}";
        String page = WebApp.post("/belvenix/IDACall?isc_rpc=1&isc_v=1&isc_tnum=8", "application/x-www-form-urlencoded",
                ("_transaction=" + URLEncoder.encode(transaction, "UTF-8")).getBytes("UTF-8"));
        assertTrue(page, page.contains("<TEXTAREA") && page.contains("hello frame") && page.contains("parent.done()"));

        // the callback sits in a single-quoted attribute: its own quotes arrive as entities, which the browser decodes
        page = WebApp.post("/belvenix/IDACall?isc_rpc=1&isc_v=1&isc_tnum=8", "application/x-www-form-urlencoded",
                ("_transaction=" + URLEncoder.encode(transaction.replace("parent.done()", "parent.done('frame')"), "UTF-8")).getBytes("UTF-8"));
        // The single quotes inside the callback arrive as &apos;, so the attribute holding it
        // still ends at the quote before >.
        assertTrue(page, page.contains("results.value;parent.done(&apos;frame&apos;)'>"));

        // An empty _transaction value is answered with text containing retryOperation instead of a
        // result.
        String retry = WebApp.post("/belvenix/IDACall?isc_rpc=1&isc_v=1&isc_tnum=9", "application/x-www-form-urlencoded",
                "_transaction=".getBytes("UTF-8"));
        assertTrue(retry, retry.contains("retryOperation"));
    }

    @Test
    public void noNullUpdatesTurnsNullTextIntoEmptyAndLeavesOtherKeys() throws Exception {
        // The noNulls DataSource declares only id and name; the add sends name and the undeclared
        // note as null, and name must come back as an empty string.
        WebApp.writeDataSource("noNulls", "<DataSource ID=\"noNulls\" noNullUpdates=\"true\"><fields><field name=\"id\" type=\"sequence\""
                + " primaryKey=\"true\"/><field name=\"name\" type=\"text\"/></fields><serverObject className=\"" + ItemDMI.class.getName() + "\"/></DataSource>");
        String answer = WebApp.transaction(WebApp.json(WebApp.operation("noNulls", "add", null, "\"values\":{\"name\":null,\"note\":null}")));
        assertTrue(answer, answer.contains("\"status\":0") && answer.contains("\"name\":\"\""));
        // a DataSource that is not a BasicDataSource has no noNullUpdates handling and is served as it is
        WebApp.writeDataSource("plain", "<DataSource ID=\"plain\" serverConstructor=\"" + DataSource.class.getName()
                + "\"><serverObject className=\"" + ItemDMI.class.getName() + "\"/></DataSource>");
        answer = WebApp.transaction(WebApp.json(WebApp.operation("plain", "fetch", null, "\"criteria\":{}")));
        assertTrue(answer, answer.contains("\"status\":0"));
    }

    @Test
    public void noCacheFilterSetsHeadersAndPassesTheRequestOn() throws Exception {
        HttpURLConnection[] connection = new HttpURLConnection[1];
        String answer = new String(WebApp.request("/belvenix/IDACall?isc_rpc=1&isc_v=1&isc_tnum=1&isc_xhr=1",
                "application/x-www-form-urlencoded",
                ("_transaction=" + URLEncoder.encode(rpc(RPCTarget.class.getName(), "greet"), "UTF-8")).getBytes("UTF-8"),
                connection), "UTF-8");
        assertTrue(answer, answer.contains("hello you"));
        assertTrue(connection[0].getHeaderField("Cache-Control"), connection[0].getHeaderField("Cache-Control").contains("no-cache"));
        assertEquals("no-cache", connection[0].getHeaderField("Pragma"));

        // an error answer keeps them
        WebApp.request("/belvenix/IDACall?isc_rpc=1&isc_v=1&isc_tnum=1&isc_xhr=1", "application/x-www-form-urlencoded",
                "_transaction=%7Bbroken".getBytes("UTF-8"), connection);
        assertEquals(500, connection[0].getResponseCode());
        assertEquals("no-cache", connection[0].getHeaderField("Pragma"));
    }

    @Test
    public void rpcLoggingOffSilencesThatRequestOnly() throws Exception {
        final List<String> seen = new ArrayList<String>();
        // Collects the rendered text of every event that reaches the root log4j logger of the
        // project's logger repository, so the test can look for the line logged for each request.
        AppenderSkeleton appender = new AppenderSkeleton() {
            protected void append(LoggingEvent event) { seen.add(event.getRenderedMessage()); }
            public void close() { }
            public boolean requiresLayout() { return false; }
        };
        org.apache.log4j.Logger root = ((LoggerRepository) com.belvenix.log.Logger.getLoggerRepository()).getRootLogger();
        root.addAppender(appender);
        try {
            byte[] body = ("_transaction=" + URLEncoder.encode(rpc(RPCTarget.class.getName(), "greet"), "UTF-8")).getBytes("UTF-8");
            // isc_rpc_logging=off must keep this request's "Performing 1 operation(s)" line out of
            // the log.
            WebApp.post("/belvenix/IDACall?isc_rpc=1&isc_v=1&isc_tnum=1&isc_xhr=1&isc_rpc_logging=off",
                    "application/x-www-form-urlencoded", body);
            assertFalse(seen.toString(), seen.contains("Performing 1 operation(s)"));
            // the worker thread is observed again once that request has ended (its answer may arrive just before)
            for (int i = 0; i < 50 && !com.belvenix.log.Logger.ignoreThreads.isEmpty(); i++) Thread.sleep(20);
            assertTrue(com.belvenix.log.Logger.ignoreThreads.toString(), com.belvenix.log.Logger.ignoreThreads.isEmpty());
            // The same body without the flag must log the line again, which shows the silencing
            // did not outlast its request.
            WebApp.post("/belvenix/IDACall?isc_rpc=1&isc_v=1&isc_tnum=1&isc_xhr=1", "application/x-www-form-urlencoded", body);
            assertTrue(seen.toString(), seen.contains("Performing 1 operation(s)"));
        } finally {
            // Removing the appender stops log events from later tests from collecting in seen.
            root.removeAppender(appender);
        }
    }

    @Test
    public void wrappingAnotherRequestParsesItsParameters() throws Exception {
        // The wrapper reads the query string of the request it wraps; setRequest must parse the
        // new request's string, so a=1 gives way to a=2.
        ISCHttpServletRequest wrapper = new ISCHttpServletRequest(query("a=1"));
        assertEquals("1", wrapper.getQueryParameter("a"));
        wrapper.setRequest(query("a=2"));
        assertEquals("2", wrapper.getQueryParameter("a"));
    }

    private static HttpServletRequest query(final String queryString) {
        // The proxy answers getQueryString with the given text and null for every other method; a
        // call to a method with a primitive return type would therefore throw
        // NullPointerException.
        return (HttpServletRequest) Proxy.newProxyInstance(IDACallTest.class.getClassLoader(), new Class[] {HttpServletRequest.class},
                (proxy, method, args) -> "getQueryString".equals(method.getName()) ? queryString : null);
    }
}
