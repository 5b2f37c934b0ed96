package com.belvenix.rpc;

/**
 * Common superclass of RPCResponse and DSResponse: a status (negative means failure) and data.
 */
public abstract class BaseResponse {

    public abstract int getStatus();

    /**
     * The type of the returned data is left to each subclass.
     */
    public abstract Object getData();
}
