package com.belvenix.rpc;

import com.belvenix.datasource.DSTransaction;

/**
 * Common superclass of the requests in a queue (RPCRequest, DSRequest). A DSTransaction
 * commits, rolls back and frees each request it holds through these members; the defaults
 * hold no transactional resources, so they do nothing.
 */
public class BaseRequest {

    /** Commits whatever this request did as part of the given transaction. */
    public void commit(DSTransaction transaction) throws Exception {
    }

    /** Rolls back whatever this request did as part of the given transaction. */
    public void rollback(DSTransaction transaction) throws Exception {
    }

    /** Whether this request frees its own resources when it executes. */
    public boolean shouldFreeOnExecute() {
        // The base request holds nothing, so it answers true.
        return true;
    }

    /** Frees the resources this request holds. */
    public void freeResources() {
    }

    /** Frees resources held for the whole queue on behalf of this request. */
    public void freeQueueResources() {
    }

    /** Frees both the request's own and the queue-level resources. */
    public void freeAllResources() {
        // Own resources are freed before queue-level ones. Both are no-ops here, so the order
        // matters only for subclasses that override them.
        freeResources();
        freeQueueResources();
    }
}
