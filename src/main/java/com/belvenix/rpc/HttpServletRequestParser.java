package com.belvenix.rpc;

import javax.servlet.http.HttpServletRequest;

/**
 * Replaces RPCManager's own parsing of the transaction in an HTTP request; it adds the
 * requests it finds to the RPCManager (addRequest).
 */
public interface HttpServletRequestParser {

    /**
     * Runs inside the RPCManager constructor; an exception it throws aborts construction.
     */
    void parseRequest(RPCManager rpcManager, HttpServletRequest request) throws Exception;
}
