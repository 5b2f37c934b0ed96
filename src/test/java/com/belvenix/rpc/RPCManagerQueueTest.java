/*
 * Sends queues of DataSource operations to the IDACall servlet in one request and checks the
 * status of each operation and of the queue in the combined answer. queue builds each request from
 * WebApp.operation strings. each pulls the integer values of one key out of the answer text, in
 * order, and the assertions compare them as lists. The "watched" fetch runs watch, whose
 * completion callback writes into the static told list; the test that reads told clears it before
 * each queue, so only that queue's callbacks count.
 */
package com.belvenix.rpc;

import static com.belvenix.WebApp.operation;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belvenix.WebApp;
import com.belvenix.datasource.DSRequest;
import com.belvenix.example.ItemDMI;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

/** Queues of several operations over IDACall: transaction chaining, completion callbacks, failed transactions. */
public class RPCManagerQueueTest {

    /** What the completion callbacks that watch() registers were told. */
    static final List<String> told = new ArrayList<String>();

    /**
     * Runs once before any test, so the "chain" DataSource that every test queues operations
     * against exists before the first request.
     */
    @BeforeClass
    public static void writeDataSource() throws Exception {
        WebApp.writeChainDataSource();
    }

    /** DMI of the "watched" fetch: registers a completion callback, then fetches as the example does. */
    public List watch(DSRequest dsRequest, RPCManager rpcManager) throws Exception {
        // In the last test this records "onSuccess" when the whole queue succeeds, "onFailure
        // true" when a failed update had joined the transaction and "onFailure false" when it had
        // not.
        rpcManager.registerCallback(new RPCManagerCompletionCallback() {
            public void onSuccess(RPCManager rpc) { told.add("onSuccess"); }
            public void onFailure(RPCManager rpc, boolean transactionFailure) { told.add("onFailure " + transactionFailure); }
        });
        return new ItemDMI().fetch(dsRequest);
    }

    /**
     * Joins the operation strings into one transaction with WebApp.json, posts it and answers the
     * response text.
     */
    private static String queue(String... operations) throws Exception {
        return WebApp.transaction(WebApp.json(operations));
    }

    /** The values of one key in each response, in order. */
    private static List<String> each(String key, String answer) {
        List<String> values = new ArrayList<String>();
        // Only integer values match, nested ones included: for key "status", an answer holding
        // "status":-10 then "status":-1 gives ["-10", "-1"], while a key with a text value or no
        // value gives an empty list.
        for (Matcher m = Pattern.compile("\"" + key + "\":(-?\\d+)").matcher(answer); m.find(); ) values.add(m.group(1));
        return values;
    }

    @Test
    public void laterOperationsTakeCriteriaAndValuesFromTheAddBeforeThem() throws Exception {
        String answer = queue(operation("chain", "add", null, "\"values\":{\"name\":\"chained one\"}"),
                operation("chain", "fetch", "added", "\"criteria\":{}"),
                operation("chain", "update", "renameAdded", "\"criteria\":{},\"values\":{}"));
        // The add's response comes first, so the first "id" in the text is the id of the record
        // just added, which the later assertions look for.
        String id = each("id", answer).get(0);
        // Three zero statuses: the add, the fetch bound by "added" and the update bound by
        // "renameAdded" each succeeded.
        assertEquals(answer, Arrays.asList("0", "0", "0"), each("status", answer));
        // the fetch found only the record just added; the update renamed it
        assertTrue(answer, answer.contains("\"data\":[{\"name\":\"chained one\",\"id\":" + id + "}]") && answer.contains("\"totalRows\":1"));
        assertTrue(answer, answer.contains("{\"data\":{\"name\":\"chained one renamed\",\"id\":" + id + "}"));
    }

    @Test
    public void anOperationChainedToAFetchThatFoundNothingRuns() throws Exception {
        // The second fetch takes its criteria from a fetch that returned no rows; it must still
        // run, and both answers give status 0 and totalRows 0.
        String answer = queue(operation("chain", "fetch", null, "\"criteria\":{\"name\":\"nobody has this name\"}"),
                operation("chain", "fetch", "fetched", "\"criteria\":{}"));
        assertEquals(answer, Arrays.asList("0", "0"), each("status", answer));
        assertEquals(answer, Arrays.asList("0", "0"), each("totalRows", answer));
    }

    @Test
    public void bindingCriteriaAndValuesThatAreNotTextAreApplied() throws Exception {
        // The add sends quantity 7 as a number, yet the answer must show quantity 0 and the "noId"
        // fetch zero rows; both outcomes depend on these operations applying bound values that are
        // not text.
        String answer = queue(operation("chain", "add", "stocked", "\"values\":{\"name\":\"stock\",\"quantity\":7}"),
                operation("chain", "fetch", "noId", "\"criteria\":{}"));
        assertEquals(answer, Arrays.asList("0", "0"), each("status", answer));
        assertTrue(answer, answer.contains("\"quantity\":0") && answer.contains("\"totalRows\":0"));
    }

    @Test
    public void callbacksAreToldAndAFailedTransactionMarksTheOperationsThatJoinedIt() throws Exception {
        told.clear();
        String answer = queue(operation("chain", "add", null, "\"values\":{\"name\":\"watched ok\"}"),
                operation("chain", "fetch", "watched", "\"criteria\":{\"name\":\"watched ok\"}"));
        assertEquals(answer, Arrays.asList("0", "0"), each("status", answer));
        assertEquals(answer, Arrays.asList("0", "0"), each("queueStatus", answer));
        assertEquals(Arrays.asList("onSuccess"), told);

        // the failing update joined the transaction (autoJoinTransactions): the others are rolled back
        told.clear();
        answer = queue(operation("chain", "add", null, "\"values\":{\"name\":\"doomed\"}"),
                operation("chain", "fetch", "watched", "\"criteria\":{\"name\":\"doomed\"}"),
                operation("chain", "update", null, "\"criteria\":{\"id\":-5},\"values\":{\"name\":\"none\"}"));
        // The add and fetch that joined the failed transaction report -10, while the failing
        // update itself reports -1.
        assertEquals(answer, Arrays.asList("-10", "-10", "-1"), each("status", answer));
        // Once any operation in the queue fails, queueStatus is -1 on every response, whatever
        // each operation's own status.
        assertEquals(answer, Arrays.asList("-1", "-1", "-1"), each("queueStatus", answer));
        assertEquals(Arrays.asList("onFailure true"), told);

        // the failing update on "item" joined no transaction: the others keep their status
        told.clear();
        answer = queue(operation("item", "add", null, "\"values\":{\"name\":\"kept\"}"),
                operation("chain", "fetch", "watched", "\"criteria\":{\"name\":\"kept\"}"),
                operation("item", "update", null, "\"criteria\":{\"id\":-6},\"values\":{\"name\":\"none\"}"));
        // Only the failing "item" update reports -1; the add and the fetch keep 0, though
        // queueStatus is still -1 throughout.
        assertEquals(answer, Arrays.asList("0", "0", "-1"), each("status", answer));
        assertEquals(answer, Arrays.asList("-1", "-1", "-1"), each("queueStatus", answer));
        assertEquals(Arrays.asList("onFailure false"), told);
    }
}
