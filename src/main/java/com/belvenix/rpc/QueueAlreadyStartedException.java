package com.belvenix.rpc;

/** Thrown when a queue setting is changed after the queue started processing. */
public class QueueAlreadyStartedException extends Exception {

    /**
     * RPCManager.setTransactionPolicy throws this once request processing has begun.
     */
    public QueueAlreadyStartedException(String message) {
        super(message);
    }
}
