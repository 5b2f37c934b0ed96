package com.belvenix.rpc;

/**
 * Registered with RPCManager.registerCallback; told whether the queue as a whole succeeded.
 */
public interface RPCManagerCompletionCallback {

    /**
     * Called when every request in the queue succeeded.
     */
    void onSuccess(RPCManager rpcManager) throws Exception;

    /**
     * Both methods may throw checked exceptions, so implementations need not wrap them.
     */
    void onFailure(RPCManager rpcManager, boolean transactionFailure) throws Exception;
}
