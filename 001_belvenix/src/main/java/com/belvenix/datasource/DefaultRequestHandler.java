package com.belvenix.datasource;

import com.belvenix.log.Logger;
import com.belvenix.rpc.BaseRequest;
import com.belvenix.rpc.BaseResponse;
import com.belvenix.rpc.RPCRequest;
import com.belvenix.rpc.RPCResponse;

/**
 * Handles each request of the queue by executing it. A request that throws is answered with
 * status -1 and the message as data, as IDACall answers it.
 */
public class DefaultRequestHandler extends BaseRequestHandler<BaseRequest> {

    private static Logger log = new Logger(DefaultRequestHandler.class.getName());

    public DefaultRequestHandler() {
    }

    public BaseResponse handleRequest(BaseRequest request) {
        try {
            if (request instanceof DSRequest) return ((DSRequest)request).execute();
            if (request instanceof RPCRequest) return ((RPCRequest)request).execute();
            throw new Exception("Cannot handle a request of class " + request.getClass().getName());
        } catch (Exception e) {
            log.warn("Request failed: " + e, e);
            if (request instanceof RPCRequest) {
                RPCResponse rpcResponse = new RPCResponse(e.getMessage());
                rpcResponse.setStatus(RPCResponse.STATUS_FAILURE);
                return rpcResponse;
            }
            return new DSResponse((Object)e.getMessage(), DSResponse.STATUS_FAILURE);
        }
    }
}
