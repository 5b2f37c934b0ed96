package com.belvenix.rpc;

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

    @BeforeClass
    public static void writeDataSource() throws Exception {
        String added = "$responseData.last('queueChain','add')";
        WebApp.writeDataSource("queueChain", "<DataSource ID=\"queueChain\" autoJoinTransactions=\"true\">"
                + "<fields><field name=\"id\" type=\"sequence\" primaryKey=\"true\"/><field name=\"name\" type=\"text\"/>"
                + "<field name=\"quantity\" type=\"integer\"/></fields>"
                + "<serverObject className=\"" + ItemDMI.class.getName() + "\"/><operationBindings>"
                + "<operationBinding operationType=\"fetch\" operationId=\"added\"><criteria fieldName=\"id\" value=\"" + added + ".id\"/></operationBinding>"
                + "<operationBinding operationType=\"update\" operationId=\"renameAdded\"><criteria fieldName=\"id\" value=\"" + added + ".id\"/>"
                + "<values fieldName=\"name\" value=\"${responseData.last('queueChain','add').name} renamed\"/></operationBinding>"
                + "<operationBinding operationType=\"add\" operationId=\"stocked\"><values fieldName=\"quantity\" value=\"0\"/></operationBinding>"
                + "<operationBinding operationType=\"fetch\" operationId=\"noId\"><criteria fieldName=\"id\" value=\"0\"/></operationBinding>"
                + "<operationBinding operationType=\"fetch\" operationId=\"watched\"><serverObject className=\""
                + RPCManagerQueueTest.class.getName() + "\" methodName=\"watch\"/></operationBinding>"
                + "</operationBindings></DataSource>");
    }

    /** DMI of the "watched" fetch: registers a completion callback, then fetches as the example does. */
    public List watch(DSRequest dsRequest, RPCManager rpcManager) throws Exception {
        rpcManager.registerCallback(new RPCManagerCompletionCallback() {
            public void onSuccess(RPCManager rpc) { told.add("onSuccess"); }
            public void onFailure(RPCManager rpc, boolean transactionFailure) { told.add("onFailure " + transactionFailure); }
        });
        return new ItemDMI().fetch(dsRequest);
    }

    /** An operation as the client sends it: operationId (or dsName_type) with its operationConfig. */
    private static String op(String ds, String type, String id, String json) {
        return "{\"appID\":\"builtinApplication\",\"operation\":\"" + (id == null ? ds + "_" + type : id)
                + "\",\"operationConfig\":{\"dataSource\":\"" + ds + "\",\"operationType\":\"" + type + "\"}," + json + "}";
    }

    private static String queue(String... operations) throws Exception {
        return WebApp.transaction("{\"transactionNum\":3,\"operations\":[" + String.join(",", operations) + "]}");
    }

    /** The values of one key in each response, in order. */
    private static List<String> each(String key, String answer) {
        List<String> values = new ArrayList<String>();
        for (Matcher m = Pattern.compile("\"" + key + "\":(-?\\d+)").matcher(answer); m.find(); ) values.add(m.group(1));
        return values;
    }

    @Test
    public void laterOperationsTakeCriteriaAndValuesFromTheAddBeforeThem() throws Exception {
        String answer = queue(op("queueChain", "add", null, "\"values\":{\"name\":\"chained one\"}"),
                op("queueChain", "fetch", "added", "\"criteria\":{}"),
                op("queueChain", "update", "renameAdded", "\"criteria\":{},\"values\":{}"));
        String id = each("id", answer).get(0);
        assertEquals(answer, Arrays.asList("0", "0", "0"), each("status", answer));
        // the fetch found only the record just added; the update renamed it
        assertTrue(answer, answer.contains("\"data\":[{\"name\":\"chained one\",\"id\":" + id + "}]") && answer.contains("\"totalRows\":1"));
        assertTrue(answer, answer.contains("{\"data\":{\"name\":\"chained one renamed\",\"id\":" + id + "}"));
    }

    @Test
    public void bindingCriteriaAndValuesThatAreNotTextAreApplied() throws Exception {
        String answer = queue(op("queueChain", "add", "stocked", "\"values\":{\"name\":\"stock\",\"quantity\":7}"),
                op("queueChain", "fetch", "noId", "\"criteria\":{}"));
        assertEquals(answer, Arrays.asList("0", "0"), each("status", answer));
        assertTrue(answer, answer.contains("\"quantity\":0") && answer.contains("\"totalRows\":0"));
    }

    @Test
    public void callbacksAreToldAndAFailedTransactionMarksTheOperationsThatJoinedIt() throws Exception {
        told.clear();
        String answer = queue(op("queueChain", "add", null, "\"values\":{\"name\":\"watched ok\"}"),
                op("queueChain", "fetch", "watched", "\"criteria\":{\"name\":\"watched ok\"}"));
        assertEquals(answer, Arrays.asList("0", "0"), each("status", answer));
        assertEquals(answer, Arrays.asList("0", "0"), each("queueStatus", answer));
        assertEquals(Arrays.asList("onSuccess"), told);

        // the failing update joined the transaction (autoJoinTransactions): the others are rolled back
        told.clear();
        answer = queue(op("queueChain", "add", null, "\"values\":{\"name\":\"doomed\"}"),
                op("queueChain", "fetch", "watched", "\"criteria\":{\"name\":\"doomed\"}"),
                op("queueChain", "update", null, "\"criteria\":{\"id\":-5},\"values\":{\"name\":\"none\"}"));
        assertEquals(answer, Arrays.asList("-10", "-10", "-1"), each("status", answer));
        assertEquals(answer, Arrays.asList("-1", "-1", "-1"), each("queueStatus", answer));
        assertEquals(Arrays.asList("onFailure true"), told);

        // the failing update on "item" joined no transaction: the others keep their status
        told.clear();
        answer = queue(op("item", "add", null, "\"values\":{\"name\":\"kept\"}"),
                op("queueChain", "fetch", "watched", "\"criteria\":{\"name\":\"kept\"}"),
                op("item", "update", null, "\"criteria\":{\"id\":-6},\"values\":{\"name\":\"none\"}"));
        assertEquals(answer, Arrays.asList("0", "0", "-1"), each("status", answer));
        assertEquals(answer, Arrays.asList("-1", "-1", "-1"), each("queueStatus", answer));
        assertEquals(Arrays.asList("onFailure false"), told);
    }
}
