package com.belvenix.datasource;

import com.belvenix.rpc.BaseRequest;
import com.belvenix.rpc.BaseResponse;

/**
 * Handles the requests of a DSTransaction queue, one at a time.
 */
public abstract class BaseRequestHandler<T extends BaseRequest> {

    /**
     * Runs the request and returns its response; a failure is answered as a failure response.
     */
    public abstract BaseResponse handleRequest(T request);
}
