/*
 * Tests DSTransaction against the "chain" DataSource that WebApp.writeChainDataSource writes
 * before the class runs: a queue of requests processed in order, later operations taking criteria
 * and values from earlier responses, commit or rollback of each request according to the
 * transaction policy, a policy that is fixed once the queue has run, and lookup of earlier
 * responses. Each request is an anonymous DSRequest whose commit and rollback append to a shared
 * outcome list, so the tests see which of the two the transaction called and in what order.
 */
package com.belvenix.datasource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.belvenix.WebApp;
import com.belvenix.rpc.BaseRequest;
import com.belvenix.rpc.BaseResponse;
import com.belvenix.rpc.QueueAlreadyStartedException;
import com.belvenix.util.DataTools;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

public class DSTransactionTest {

    @BeforeClass
    public static void writeDataSource() throws Exception {
        // The definition file must exist before any request names "chain".
        WebApp.writeChainDataSource();
    }

    /** A request of the queue that notes whether the transaction committed or rolled it back. */
    private static DSRequest request(final List<String> outcome, String operationType, String operationId, Map values) {
        // Overriding commit and rollback records "commit add" or "rollback add" and so on, instead
        // of running their own logic.
        DSRequest request = new DSRequest("chain", operationType) {
            public void commit(DSTransaction transaction) { outcome.add("commit " + getOperationType()); }
            public void rollback(DSTransaction transaction) { outcome.add("rollback " + getOperationType()); }
        };
        // A null operationId leaves the request on its type's default operation.
        if (operationId != null) request.setOperationId(operationId);
        request.setValues(values);
        return request;
    }

    @Test
    public void queueRunsThroughTheHandlerChainsAndCommits() throws Exception {
        List<String> outcome = new ArrayList<String>();
        DSTransaction transaction = new DSTransaction();
        DSRequest add = request(outcome, "add", null, DataTools.buildMap("name", "tx one"));
        DSRequest fetch = request(outcome, "fetch", "added", null);
        DSRequest update = request(outcome, "update", "renameAdded", DataTools.buildMap("quantity", 3));
        transaction.registerRequest(add);
        transaction.registerRequest(fetch);
        transaction.registerRequest(update);
        // processQueue answers the responses keyed by request in registration order, as checked
        // below; complete then calls commit or rollback on each request.
        Map<BaseRequest, BaseResponse> responses = transaction.processQueue();
        transaction.complete();

        assertEquals(Arrays.asList(add, fetch, update), new ArrayList<BaseRequest>(responses.keySet()));
        // The fetch "added" takes its criterion id from $responseData.last('chain','add').id, so
        // it can only find this record.
        Map added = (Map) responses.get(add).getData();
        // the fetch found only the record just added; the update renamed it
        assertEquals(Arrays.asList(added), responses.get(fetch).getData());
        Map updated = (Map) responses.get(update).getData();
        // The binding makes the name "tx one renamed" from the added name; the quantity sent as
        // the Integer 3 comes back as the Long 3.
        assertEquals(Arrays.asList(added.get("id"), "tx one renamed", 3L),
                Arrays.asList(updated.get("id"), updated.get("name"), updated.get("quantity")));
        assertEquals(Arrays.asList("commit add", "commit fetch", "commit update"), outcome);
        assertEquals(0, ((DSResponse) responses.get(update)).getParameter("queueStatus"));
        // findResponse("first", "chain", "fetch") answers the very response object, and
        // findResponseData with a null operation type answers the first chain response, the add's
        // record.
        assertSame(responses.get(fetch), transaction.findResponse("first", "chain", "fetch"));
        assertEquals(added, transaction.findResponseData("first", "chain", null));
        try {
            // Once processQueue has run, changing the policy throws QueueAlreadyStartedException.
            transaction.setTransactionPolicy(4);
            fail("the policy is fixed once the queue runs");
        } catch (QueueAlreadyStartedException expected) {
        }
    }

    @Test
    public void bindingValuesThatAreNotTextAreApplied() throws Exception {
        DSTransaction transaction = new DSTransaction();
        // The stocked binding's quantity value "0" replaces the client's 7, and the response holds
        // it as the Long 0, not the text "0".
        DSRequest add = request(new ArrayList<String>(), "add", "stocked", DataTools.buildMap("quantity", 7));
        transaction.registerRequest(add);
        // fewInStock filters with between 1 and 5; status 0 only shows the fetch ran without
        // error, not that it found rows.
        DSRequest fetch = request(new ArrayList<String>(), "fetch", "fewInStock", null);
        transaction.registerRequest(fetch);
        Map<BaseRequest, BaseResponse> responses = transaction.processQueue();
        transaction.complete();
        assertEquals(0L, ((Map) responses.get(add).getData()).get("quantity"));
        assertEquals(0, responses.get(fetch).getStatus());
    }

    @Test
    public void failureRollsBackUnderATransactionalPolicyAndCommitsUnderNone() throws Exception {
        // The update's criterion id -3 makes it end with status -1. Under policy 4 the earlier
        // fetch is turned into -10 and both requests are rolled back; under policy 1 the fetch
        // keeps 0 and both are committed. queueStatus is -1 either way.
        for (int policy : new int[] {4, 1}) {
            List<String> outcome = new ArrayList<String>();
            DSTransaction transaction = new DSTransaction();
            transaction.setTransactionPolicy(policy);
            DSRequest fetch = request(outcome, "fetch", null, null);
            DSRequest update = request(outcome, "update", null, DataTools.buildMap("name", "nobody"));
            update.setCriteria("id", -3);
            transaction.registerRequest(fetch);
            transaction.registerRequest(update);
            Map<BaseRequest, BaseResponse> responses = transaction.processQueue();
            transaction.complete();

            DSResponse fetched = (DSResponse) responses.get(fetch);
            assertEquals(-1, fetched.getParameter("queueStatus"));
            assertEquals(-1, responses.get(update).getStatus());
            if (policy == 4) {
                assertEquals(-10, fetched.getStatus());
                assertEquals(Arrays.asList("rollback fetch", "rollback update"), outcome);
            } else {
                assertEquals(0, fetched.getStatus());
                assertEquals(Arrays.asList("commit fetch", "commit update"), outcome);
            }
        }
    }

    @Test
    public void requestsNotOnABasicDataSourceLeaveChainingAndFailureProcessingWorking() throws Exception {
        DSTransaction transaction = new DSTransaction();
        DSResponse added = new DSResponse();
        // registerResponse records a response without running the request, and the later
        // BaseRequest, which is no DSRequest, does not stop findResponse from finding it.
        transaction.registerResponse(request(new ArrayList<String>(), "add", null, null), added);
        transaction.registerRequest(request(new ArrayList<String>(), "fetch", null, null));
        transaction.registerRequest(new BaseRequest());
        assertSame(added, transaction.findResponse("last", "chain", "add"));

        List<String> outcome = new ArrayList<String>();
        transaction = new DSTransaction();
        DSRequest fetch = request(outcome, "fetch", null, null);
        // Under a DataSource other than chain, and with a failed response registered, complete
        // still calls commit, not rollback, as the outcome shows.
        fetch.setDataSource(new DataSource());
        transaction.registerResponse(fetch, new DSResponse(-1));
        transaction.complete();
        assertEquals(Arrays.asList("commit fetch"), outcome);
    }
}
