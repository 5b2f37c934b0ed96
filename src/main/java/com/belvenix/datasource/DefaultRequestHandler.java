package com.belvenix.datasource;

import com.belvenix.log.Logger;
import com.belvenix.rpc.BaseRequest;
import com.belvenix.rpc.BaseResponse;

/**
 * Handles each request of the queue (the DSRequests that a DSTransaction holds) by executing
 * it. A request that throws is answered with status -1 and the message as data, as IDACall
 * answers it.
 */
public class DefaultRequestHandler extends BaseRequestHandler<BaseRequest> {

    private static Logger log = new Logger(DefaultRequestHandler.class.getName());

    public DefaultRequestHandler() {
    }

    public BaseResponse handleRequest(BaseRequest request) {
        try {
            // Every request in the queue is taken to be a DSRequest. Any other BaseRequest fails
            // the cast, and that failure is answered like any other exception.
            return ((DSRequest)request).execute();
        } catch (Exception e) {
            log.warn("Request failed: " + e, e);
            // The failure goes back as a response, not a throw, so one bad request does not stop
            // the others in the queue.
            return new DSResponse(e.getMessage(), DSResponse.STATUS_FAILURE);
        }
    }
}
