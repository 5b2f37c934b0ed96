package com.belvenix.datasource;

import com.belvenix.base.Config;
import com.belvenix.base.Reflection;
import com.belvenix.criteria.AdvancedCriteria;
import com.belvenix.log.Logger;
import com.belvenix.rpc.BaseRequest;
import com.belvenix.rpc.BaseResponse;
import com.belvenix.rpc.QueueAlreadyStartedException;
import com.belvenix.util.DataTools;
import com.belvenix.velocity.Velocity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This is a representation of an atomic transaction. This transaction may have
 * single DS or multiple DS operations inside of it. The server will then
 * process this SINGLE atomic request and commit or rollback the transaction as
 * a whole.
 */
public class DSTransaction {

	public static Logger log = new Logger(DSTransaction.class);

    /**
     * Creates a DSTransaction that uses a {@link DefaultRequestHandler}. Requests are
     * added with {@link #registerRequest}; the transaction policy can be changed with
     * {@link #setTransactionPolicy} until queue processing has started.
     */
    public DSTransaction() {
        this(new DefaultRequestHandler());
    }

    public DSTransaction(BaseRequestHandler<? extends BaseRequest> requestHandler) {
        this.requestHandler = requestHandler;
    }

    /**
     * Response objects keyed by originating request
     */
    private LinkedHashMap<BaseRequest, BaseResponse> responses =
            new LinkedHashMap<BaseRequest, BaseResponse>();

    /**
     * Places to store attributes related to the transaction
     */
    private Map<String, Object> attributes = new HashMap<String, Object>();

    /**
     * Transaction policy for the queue, read from the "RPCManager.transactionPolicy"
     * config setting.
     */
    private int transactionPolicy =
            Config.getGlobal().getInt("RPCManager.transactionPolicy", 0);

    private boolean skipRemainingQueue;

    public boolean queueHasFailures() {
        for (Map.Entry<BaseRequest, BaseResponse> entry : responses.entrySet()) {
            BaseResponse baseResponse = entry.getValue();
            if (baseResponse != null && baseResponse.getStatus() < 0) {
                return true;
            }
        }
        return false;
    }

    public void skipRemainingQueue() {
        log.debug("Setting skipRemainingQueue to true");
        this.skipRemainingQueue = true;
    }

    public boolean isSkipRemainingQueue() {
        return skipRemainingQueue;
    }

    /**
     * Adds a request to the queue, without a response yet.
     */
    public void registerRequest(BaseRequest request) {
        // The null value marks the request as not yet run. findResponse relies on this to locate
        // the current request.
        responses.put(request, null);
        // a DSRequest holds no link to its transaction: chaining and policy find it in its template context
        if (request instanceof DSRequest) ((DSRequest)request).addToTemplateContext("dsTransaction", this);
    }

    /**
     * Maps a request in the queue to its response, adding the request if it is
     * not yet registered.
     *
     * @param request
     * @param response
     */
    public void registerResponse(BaseRequest request, BaseResponse response) {
        // LinkedHashMap keeps the first insertion position when a key is replaced, so queue order
        // stays stable as responses arrive.
        responses.put(request, response);
    }

    /**
     * Get Request objects
     * 
     * @return requests
     */
    public Set<BaseRequest> getRequests() {
        return responses.keySet();
    }

    /**
     * Commits every request registered on this transaction, in queue order.
     */
    public void commit() throws Exception {
        for (Map.Entry<BaseRequest, BaseResponse> entry : responses.entrySet()) {
            entry.getKey().commit(this);
        }
    }

    /**
     * Rolls back every request registered on this transaction, in queue order.
     */
    public void rollback() throws Exception {
        for (Map.Entry<BaseRequest, BaseResponse> entry : responses.entrySet()) {
            entry.getKey().rollback(this);
        }
    }

    public <T> T getAttribute(String attributeKey) {
        Object attribute = attributes.get(attributeKey);
        if (attribute != null) {
            return (T)attribute;
        }
        return null;
    }

    public void setAttribute(String attributeKey, Object attributeValue) {
        attributes.put(attributeKey, attributeValue);
    }

    public void removeAttribute(String attributeKey) {
        attributes.remove(attributeKey);
    }

    public int getTransactionPolicy() {
        return transactionPolicy;
    }

    public void setTransactionPolicy(int transactionPolicy) throws QueueAlreadyStartedException {
        // The policy is locked once initiateRequestProcessing has run, because requests may
        // already have acted on it.
        if (requestProcessingStarted) {
            throw new QueueAlreadyStartedException("Queue processing has started; transaction policy cannot be changed");
        }
        this.transactionPolicy = transactionPolicy;
    }

    /**
     * Detects whether the transaction queue includes any modification request.
     * 
     * @return true if any request in the queue is an update
     */
    public boolean requestQueueIncludesUpdates() {
        return requestQueueIncludesPriorUpdate(null);
    }

    public boolean requestQueueIncludesPriorUpdate(DSRequest dsRequest) {
        try {
            if (dsRequest != null) {
                // The given request counts on its own first. Exceptions from looking it up are
                // swallowed, so a failing check is treated as "not a modification".
                if (dsRequest.getDataSource().isModificationRequest(dsRequest)) {
                    return true;
                }
            }
        } catch (Exception e) {}

        for (Map.Entry<BaseRequest, BaseResponse> entry : responses.entrySet()) {
            BaseRequest baseRequest = entry.getKey();

            // The scan stops at the given request, so only earlier entries count. With null,
            // equals never matches and the whole queue is scanned. This is how
            // requestQueueIncludesUpdates works.
            if (baseRequest.equals(dsRequest)) {
                return false;
            }

            if (baseRequest instanceof DSRequest) {
                DSRequest dsRequestOnTransaction = (DSRequest)baseRequest;
                try {
                    if (dsRequestOnTransaction.getDataSource().isModificationRequest(dsRequestOnTransaction)) {
                        return true;
                    }
                } catch (Exception e) {
                }
            }
        }
        return false;
    }

    public void complete() {
        complete(true);
    }

    public void complete(boolean freeResources) {
        try {
            // Any negative status chooses the failure path, which rolls back or commits every
            // request depending on isTransactionalFailure.
            if (queueHasFailures()) {
                onFailure(null);
            } else {
                onSuccess();
            }
        } catch (PartialCommitException e) {
            // failure already logged, just stop the queue, and return normally
        } catch (Exception e) {
            String exceptionStackTrace = DataTools.getStackTrace(Reflection.getRealTargetException(e));
            log.warn(exceptionStackTrace);
        } finally {
            // Resources are freed even when commit or rollback threw, unless the caller asked to
            // keep them.
            if (freeResources) {
                freeQueueResources();
            }
        }
    }

    public void freeQueueResources() {
        for (Map.Entry<BaseRequest, BaseResponse> entry : responses.entrySet()) {
            BaseRequest baseRequest = entry.getKey();
            // Requests that free on execute have already released their own resources, so only
            // queue-level resources are freed for them.
            if (!baseRequest.shouldFreeOnExecute()) {
                baseRequest.freeResources();
            }
            baseRequest.freeQueueResources();
        }
    }

    public void freeAllResources() {
        for (Map.Entry<BaseRequest, BaseResponse> entry : responses.entrySet()) {
            BaseRequest baseRequest = entry.getKey();
            baseRequest.freeAllResources();
        }
    }

    /**
     * Called when no request in the queue failed. Marks the queue as successful
     * and commits every request.
     * 
     * @throws Exception
     */
    public void onSuccess() throws Exception {

        // go and mark the entire queue as successful
        for (Map.Entry<BaseRequest, BaseResponse> entry : responses.entrySet()) {
            BaseRequest baseRequest = entry.getKey();
            if (baseRequest instanceof DSRequest) {
                DSResponse dsResponse = (DSResponse)getResponse(baseRequest);
                if (dsResponse != null) {
                    dsResponse.setProperty("queueStatus", 0);
                }
            }
        }

        // commit the thing (and possibly detect partial commit scenario)
        List<String> partialCommitMessages = new ArrayList<String>();
        // Every request is attempted even after one fails, so one bad commit does not leave later
        // requests uncommitted. The failures are collected and reported together below.
        for (Map.Entry<BaseRequest, BaseResponse> entry : responses.entrySet()) {
            BaseRequest baseRequest = entry.getKey();
            try {
                baseRequest.commit(this);
            } catch (Exception e) {
                String warning = "Exception thrown during onSuccess processing in class " + baseRequest.getClass().getName();
                if (baseRequest instanceof DSRequest) {
                    DSRequest dsRequest = (DSRequest)baseRequest;
                    warning += " (DataSource " + dsRequest.getDataSource().getName() + ") - changes might not have been committed";
                    partialCommitMessages.add("DataSource " + dsRequest.getDataSource().getName());
                    log.warn(warning, e);
                    // this item failed to commit - run failure processing for its DataSource
                    try {
                        // A commit failure triggers failure processing scoped to that one
                        // DataSource. Requests on other DataSources that already committed are
                        // left as they are.
                        onFailure(dsRequest.getDataSource());
                    } catch (Exception e2) {
                        // already recovering from a commit exception, so only log
                        log.warn("Exception thrown during onFailure processing invoked to handle a failure detected during onSuccess", e2);
                    }
                } else {
                    partialCommitMessages.add(baseRequest.getClass().getName());
                    log.warn(warning, e);
                }
            }
        }

        // if we had partial commit, inform the developer
        if (partialCommitMessages.size() > 0) {
            throw new PartialCommitException("Some callbacks failed during onSuccess processing - changes might not have been committed.  Failing classes: "+partialCommitMessages.toString());
        }
    }

    public void onFailure() throws Exception {
        onFailure(null);
    }

    public void onFailure(DataSource testDS) throws Exception {

        // if we are working in a transactional mode
        boolean transactionalFailure = isTransactionalFailure(testDS);

        // go and mark the entire queue as failed
        for (Map.Entry<BaseRequest, BaseResponse> entry : responses.entrySet()) {
            BaseRequest baseRequest = entry.getKey();

            if (baseRequest instanceof DSRequest) {
                // mark every response in this queue as "in failed queue"
                DSResponse dsResponse = (DSResponse)getResponse(baseRequest);
                if (dsResponse == null) {
                    dsResponse = new DSResponse();
                    registerResponse(baseRequest, dsResponse);
                }
                dsResponse.setProperty("queueStatus", -1);

                if (transactionalFailure) {
                    DSRequest dsRequest = (DSRequest)baseRequest;
                    // Requests are only excused when both DataSources are BasicDataSource and
                    // return different transaction objects. Every other combination, including
                    // testDS == null, counts as part of the failed transaction.
                    if (testDS != null &&
                        testDS instanceof BasicDataSource &&
                        dsRequest.getDataSource() instanceof BasicDataSource)
                    {
                        // only requests sharing the failed DataSource's transaction object are affected
                        Object failedTransaction = testDS.getTransactionObject(dsRequest);
                        Object requestTransaction = dsRequest.getDataSource().getTransactionObject(dsRequest);
                        // Reference comparison is intended: requests share a transaction only when
                        // they hold the very same transaction object.
                        if (failedTransaction != requestTransaction) {
                            // not part of the same transaction, no need to mark it
                            continue;
                        }
                    }

                    // the request is part of the failed transaction
                    if (dsRequest.isPartOfTransaction()) {
                        // only mark success responses as rolled back
                        if (dsResponse.getStatus() == DSResponse.STATUS_SUCCESS) {
                            dsResponse.setStatus(DSResponse.STATUS_TRANSACTION_FAILED);
                        }
                    }
                }
            }
        }

        // take every request in the failed queue and either roll it back (transactional
        // failure) or commit it (non-transactional)
        for (Map.Entry<BaseRequest, BaseResponse> entry : responses.entrySet()) {
            BaseRequest baseRequest = entry.getKey();

            // With a testDS, only requests on a DataSource of the same name are rolled back or
            // committed. Non-DS requests are still processed, and with a null testDS every request
            // is processed.
            if (testDS != null &&
                baseRequest instanceof DSRequest &&
                !((DSRequest)baseRequest).getDataSource().getName().equals(testDS.getName()))
            {
                // testDS was specified, so only its requests are processed
                continue;
            }

            try {
                if (transactionalFailure) {
                    baseRequest.rollback(this);
                } else {
                    // commit even though the response is bad, just as we would in a non-transactional
                    // exchange
                    baseRequest.commit(this);
                }
            } catch (Exception e) {
                // bubble up this exception if failure processing was limited to one DataSource
                if (testDS == null) {
                    log.warn("Exception thrown during onFailure processing", e);
                } else {
                    throw e;
                }
            }
        }
    }

    public <T extends BaseResponse> T getResponse(BaseRequest baseRequest) {
        try {
            return (T)responses.get(baseRequest);
        } catch (ClassCastException e) {
            throw new RuntimeException(e);
        }
    }

    public boolean isTransactionalFailure(DataSource testDS) throws Exception {
        for (Map.Entry<BaseRequest, BaseResponse> entry : responses.entrySet()) {
            BaseRequest baseRequest = entry.getKey();

            if (baseRequest instanceof DSRequest) {
                DSRequest dsRequest = (DSRequest)baseRequest;
                // Only a BasicDataSource can auto-join a transaction; any other DataSource leaves
                // basicDataSource null, as a request without a DataSource does.
                DataSource dataSource = dsRequest.getDataSource();
                BasicDataSource basicDataSource = dataSource instanceof BasicDataSource ? (BasicDataSource) dataSource : null;
                if (testDS != null &&
                    dataSource != null &&
                    !dataSource.getName().equals(testDS.getName()))
                {
                    // we have a forced testDS, and this DS doesn't match, ignore
                    continue;
                }

                DSResponse dsResponse = (DSResponse) getResponse(baseRequest);
                // With no testDS, only requests with a negative status can make the failure
                // transactional. With a testDS, every request on that DataSource is checked
                // whatever its status.
                if (testDS == null && (dsResponse == null || dsResponse.getStatus() >= 0)) {
                    continue;
                }

                if (dsRequest.isPartOfTransaction()) {
                    return true;
                }

                // When a request has not yet decided whether it is in a transaction, it is treated
                // as transactional if it would auto-join and either start a transaction itself or
                // follow an earlier update in the queue.
                if (!dsRequest.isPartOfTransactionKnown() &&
                    basicDataSource != null &&
                    basicDataSource.shouldAutoJoinTransaction(dsRequest))
                {
                    if (
                        // if we're starting a new transaction based on this item, mark it so we know to rollback
                        basicDataSource.shouldAutoStartTransaction(dsRequest, true) ||
                        // if we aren't starting a transaction, but there are prior transaction items
                        // we need to rollback if one of those failed
                        requestQueueIncludesPriorUpdate(dsRequest))
                    {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Processes the queue with the request handler this transaction was created with.
     * 
     * @return Map of requests to responses
     */
    public Map<BaseRequest, BaseResponse> processQueue() {
        return processQueue(requestHandler);
    }

    /**
     * Similar to the {@link #processQueue()} method, except you supply a different RequestHandler.
     *
     * @param requestHandler - the different way to handle each request
     * @return Map of requests to responses
     */
    public Map<BaseRequest, BaseResponse> processQueue(BaseRequestHandler requestHandler) {
        assert requestHandler != null : "RequestHandler can not be null.";
        // The loop iterates over a copy, because registerResponse writes into responses while it
        // is being walked. Writing to existing keys keeps queue order, and requests the handler
        // adds during the loop are not processed in this pass.
        for (Map.Entry<BaseRequest, BaseResponse> entry : new LinkedHashMap<BaseRequest, BaseResponse>(responses).entrySet() ) {
            registerResponse(entry.getKey(), requestHandler.handleRequest(entry.getKey()));
        }
        // A copy is returned, so callers cannot change the transaction's own request/response map.
        return new LinkedHashMap<BaseRequest, BaseResponse>(responses);
    }

    /**
     * Apply prior response values to DSRequest criteria or values, as declared
     * in the operation binding's "criteria" and "values" settings.
     */
    public void applyEarlierResponseValues(DSRequest dsRequest) throws Exception {
        DataSource dataSource = dsRequest.getDataSource();
        if (dataSource == null) {
            return;
        }

        String opType = dsRequest.getOperationType();
        String opId = dsRequest.getOperationId();

        Map opBinding = dataSource.getOperationBinding(opType, opId);
        if (opBinding == null) {
            return;
        }

        Object criteriaObj = opBinding.get("criteria");
        Object valuesObj = opBinding.get("values");
        if (criteriaObj == null && valuesObj == null) {
            return;
        }

        // get the velocity map for evaluations
        Map params = Velocity.getStandardContextMap(dsRequest);

        if (criteriaObj != null) {
            List criterias;

            // Guarantee we're working off a List
            if (criteriaObj instanceof List) {
                criterias = (List)criteriaObj;
            } else {
                criterias = new ArrayList();
                criterias.add(criteriaObj);
            }

            for (Object aCriteria : criterias) {
                Map map = (Map)aCriteria;

                if (AdvancedCriteria.isAdvancedCriteria(map)) {
                    log.debug("About to add advancedCriteria to criteria: " + DataTools.prettyPrint(map));
                    dsRequest.addToCriteria(AdvancedCriteria.fromCollections(map));
                    continue;
                }

                String fieldName = (String)map.get("fieldName");
                // apply masterIdField values to master ID handler in DSRequest
                Velocity.setMasterIdHandler(params, dsRequest, fieldName);

                // the value is not necessarily a string, but this is trying to
                // get us set up to properly pass a string through velocity
                // evaluation
                Object valueObj = map.get("value");
                // Only a String value goes through Velocity. Any other value is used as-is further
                // down.
                String value = (valueObj instanceof String) ? (String)valueObj : null;

                String operator = (String)map.get("operator");
                Object start = map.get("start");
                Object end = map.get("end");

                // This check comes after setMasterIdHandler, so that call also sees a null
                // fieldName. Entries without a fieldName are then skipped.
                if (fieldName == null) {
                    continue;
                }

                Object evalValue = null;
                Object evalEnd = null;
                Object evalStart = null;

                // Unary operators leave value, start and end as null, which is why they skip the
                // missing-value check.
                if ("isNull".equals(operator) || "notNull".equals(operator)) {
                    // unary operator - no value, start or end needed
                } else {

                    if (valueObj == null && start == null && end == null) {
                        log.warn("DataSource " + dataSource.getID() + ", operation " + opId + ": Found a <criteria> definition for field '" + fieldName + "', operator '" + operator
                            + "' that does not specify value, start or end - skipping");
                        continue;
                    }

                    if (value != null) {
                        evalValue = Velocity.evaluate(value, params, "transactionChainingCriteriaValue", null, false, true);
                    } else {
                        // non-string value is used as-is
                        evalValue = valueObj;
                    }
                    // like value, a non-string start or end is used as-is
                    evalStart = start;
                    evalEnd = end;
                    if (start instanceof String) {
                        evalStart = Velocity.evaluate((String)start, params, "transactionChainingCriteriaStart", null, false, true);
                    }
                    if (end instanceof String) {
                        evalEnd = Velocity.evaluate((String)end, params, "transactionChainingCriteriaEnd", null, false, true);
                    }
                }

                log.debug("About to add to criteria: " + fieldName + " " + operator + " " + evalValue);
                // A null operator or "equals" becomes a simple field/value criterion. Every other
                // operator also carries its start and end values.
                if (operator == null || operator.equals("equals")) {
                    // no operator or "equals": add as simple field/value criteria
                    dsRequest.addToCriteria(fieldName, evalValue);
                } else {
                    // any other operator is added with its value, start and end
                    dsRequest.addToCriteria(fieldName, operator, evalValue, evalStart, evalEnd);
                }

            }
        }

        if (valuesObj != null) {
            List values;

            // Guarantee we're working off a List
            if (valuesObj instanceof List) {
                values = (List)valuesObj;
            } else {
                values = new ArrayList();
                values.add(valuesObj);
            }

            for (Object valueObject : values) {

                Map map = (Map)valueObject;

                String fieldName = (String)map.get("fieldName");
                // setup ID for any subsequent Velocity processing (ie foreignID
                // settings)
                Velocity.setMasterIdHandler(params, dsRequest, fieldName);

                Object valueObj = map.get("value");
                String value = (valueObj instanceof String) ? (String)valueObj : null;

                if (fieldName != null && valueObj != null) {
                    Object evaluation = valueObj;
                    if (valueObj instanceof String) {
                        evaluation = Velocity.evaluate(value, params, "transactionChainingValue", null, false, true);
                    }
                    dsRequest.getValues().put(fieldName, evaluation);
                }
            }
        }

    }

    /**
     * Return the response for the first or last request in the queue matching the
     * given DataSource name and operation type. The resultant response can be used
     * for further chaining.
     * 
     * @param firstOrLast
     *            "first" searches from the start of the queue; any other value
     *            searches backwards from before the current request.
     * @param dsName
     *            the datasource name of interest in the current queue, or null for any
     * @param opType
     *            the operation type of interest, or null for any
     * @return the matching response, or null if none was found
     */
    public <T extends BaseResponse> T findResponse(String firstOrLast, String dsName, String opType) {

        BaseRequest thisDSReq = null;
        int index = 0;
        // the current request is the first one without a response
        for (Map.Entry<BaseRequest, BaseResponse> entry : responses.entrySet()) {
            if (entry.getValue() != null) {
                index++;
            } else {
                thisDSReq = entry.getKey();
                // If the first entry has no response yet, there is nothing earlier to chain from.
                // The same happens on an empty queue, where thisDSReq is null and the "last"
                // search matches nothing.
                if (index == 0) {
                    // Implicit transaction chaining on the "first" operation of a queue makes no sense.
                    // Just return null.
                    log.debug("Transaction chaining invoked on first request, ignoring");
                    return null;
                }
                break;
            }
        }

        // The keys are copied into a list so the search can move by index in either direction.
        LinkedList<BaseRequest> requests = new LinkedList<BaseRequest>(responses.keySet());

        int loop, inc, stop;
        // if we are searching "last", reverse the search, starting at the current request
        if (!"first".equals(firstOrLast)) {
            // Searching "last": walk back from the end of the queue to the current request, then
            // step one further back so the search starts at the request just before it. If no
            // current request was found, thisDSReq stays null, nothing matches, and loop ends at
            // -1, so the search below finds nothing.
            loop = requests.size() - 1;
            inc = -1;
            stop = -1;

            for (; loop != stop; loop--) {
                // Any BaseRequest in the queue, DS or not, is compared with the current request.
                BaseRequest dsReq = requests.get(loop);
                if (dsReq == thisDSReq) {
                    // skip the current request
                    loop--;
                    break;
                }
            }

        } else {
            loop = 0;
            inc = 1;
            stop = requests.size();
        }

        // search for the first/last DSRequest that matches criteria
        for (; loop != stop; loop += inc) {
            if (requests.get(loop) instanceof DSRequest) {
                DSRequest dsRequest = (DSRequest)requests.get(loop);
                if ((dsName == null || dsName.equals(dsRequest.getDataSourceName())) &&
                    (opType == null || opType.equals(dsRequest.getOperationType())))
                {
                    BaseResponse response = getResponse(dsRequest);
                    // A request earlier in the queue with a null response means it has not run
                    // yet. Returning null here avoids handing back an incomplete chain value.
                    if (response == null) {
                        // null response found - safety valve, should not typically happen, log warning
                        // and return null
                        log.warn("Found null DSResponse mapped to valid-looking DSRequest when searching for "
                            + firstOrLast + " operation on DataSource " + dsName + " with operation type " + opType +
                            ". Maybe requests have been run out of order?");
                        return null;
                    } else {
                        return (T)response;
                    }
                }
            }
        }
        // no match
        log.warn("Could not find a suitable request searching for " + firstOrLast + " operation on DataSource " +
            dsName + " with operation type " + opType);

        return null;
    }

    /**
     * Returns data only when both the response and its data are non-null, and null otherwise.
     */
    public Object findResponseData(String firstOrLast, String dsName, String opType) {
        BaseResponse response = findResponse(firstOrLast, dsName, opType);
        if (response != null && response.getData() != null) {
            System.out.println("Found response for FIRST = " + response + " which has data = " + response.getData());
            return response.getData();
        } else {
            // No response with data
            log.warn("Found null dsResponse.data when searching for " + firstOrLast + " operation on DataSource " +
                                    dsName + " with operation type " + opType + ". Looks like the operation does not return anything.");
            return null;
        }
    }

    public <T extends BaseResponse> T findLastResponse(String dsName, String opType) {
        return findResponse("last", dsName, opType);
    }

    public <T extends BaseResponse> T findFirstResponse(String dsName, String opType) {
        return findResponse("first", dsName, opType);
    }

    /**
     * Storage location for items that may be useful when processing a queue/transaction
     */
    private final Map<Object, Object> templateContext = new HashMap<Object, Object>();

    public Map<Object, Object> getTemplateContext() {
        // A copy is returned. Changes to it do not reach the stored context, so use
        // addToTemplateContext to add entries.
        return new HashMap<Object, Object>(templateContext);
    }

    public <T> T getFromTemplateContext(Object key) {
        return (T)templateContext.get(key);
    }

    public void addToTemplateContext(Object key, Object value) {
        this.templateContext.put(key, value);
    }

    private boolean requestProcessingStarted;

    /**
     * transactionDate is set only if it is not already present, so a value supplied earlier is
     * kept. currentDate is overwritten on every call.
     */
    public void initiateRequestProcessing() throws Exception {
        requestProcessingStarted = true;
        Date currentDate = new Date();
        addToTemplateContext("currentDate", currentDate);
        if (getFromTemplateContext("transactionDate") == null) {
            addToTemplateContext("transactionDate", currentDate);
        }
    }

    public DataSource getDataSource(String dsName) throws Exception {
        return getDataSource(dsName, null);
    }

    private List<DataSource> dataSourcesToFree = new ArrayList<DataSource>();

    /**
     * Request then track the datasource so it can be freed later.
     * @param dsName The datasource name we wish to request.
     * @param dsRequest The request the datasource is obtained for, may be null.
     * @return The datasource requested.
     * @throws Exception If we have a problem getting the datasource.
     */
    public DataSource getDataSource(String dsName, DSRequest dsRequest) throws Exception {
        DataSource ds = DataSourceManager.getDataSource(dsName, dsRequest);
        if (ds != null) {
            // Each DataSource handed out is recorded so freeDataSources can return it. The list is
            // never cleared, so calling freeDataSources twice frees the same DataSources again.
            dataSourcesToFree.add(ds);
        }
        return ds;
    }

    public void freeDataSources() throws Exception {
        for (DataSource dataSource : dataSourcesToFree) {
            DataSourceManager.free(dataSource);
        }
    }

    private final BaseRequestHandler<? extends BaseRequest> requestHandler;

    /**
     * userId logged in, or null if none was set
     */
    private String userId;


    /**
     * Whether the user is authenticated
     */
    private Boolean authenticated;
    
    /**
     * Roles of the user
     */
    private List<String> userRoles;

    private Boolean clientRequest;

    /**
     * set the user Id.  Also sets authenticated to true
     * @param userId
     */
    public void setUserId(String userId) {
        // Setting a user id always marks the transaction authenticated, including when the id is
        // null.
        this.userId = userId;        
        setAuthenticated(true);
    }

    /**
     * return the current userId, if any.
     * @return userId, or null if none was set.
     */
    public String getUserId() {
        return userId;
    }

    /**
     * Provides the authenticated flag of the current user
     */
    public Boolean getAuthenticated() {
        return this.authenticated;
    }
    /**
     * Set the authenticated flag for the current user
     *  
     * @param authenticated new authenticated flag
     */
    public void setAuthenticated(boolean authenticated) {
        this.authenticated = authenticated;
    }

    public void setAuthenticated(Boolean newValue) {
        this.authenticated = newValue;
    }


    /**
     * Get all Roles associated with the user
     * @return List of String containing roles
     */
     public List<String> getUserRoles() {
        return userRoles;
    }
    
    /**
     * set user roles from a comma-separated string
     * @param rolesString user roles
     */
    public void setUserRoles(String rolesString) {
        List<String>list = DataTools.commaSeparatedStringToList(rolesString);
        setUserRoles(list);
    }
    
    public void setUserRoles(String... roles) {
        // Arrays.asList gives a fixed-size list backed by the array, so adding roles to it later
        // throws.
        List<String> list = Arrays.asList(roles);
        setUserRoles(list);
    }
    
    public void setUserRoles(List<String> rolesList) {
        userRoles = rolesList;        
    }

    public Boolean isClientRequest() {
        return clientRequest;
    }

    public void setClientRequest(Boolean clientRequest) {
        this.clientRequest = clientRequest;
    }
}
