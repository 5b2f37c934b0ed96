/*
 * Holds the result of an RPCRequest. Its status starts at STATUS_SUCCESS, so a response built with
 * data alone reads as a success; a failure is marked with STATUS_FAILURE and, optionally, a stack
 * trace string.
 */
package com.belvenix.rpc;

/**
 * The response to an RPCRequest: data plus a status code.
 */
public class RPCResponse extends BaseResponse {

    public static final int STATUS_SUCCESS = 0;
    /**
     * Negative, matching BaseResponse, where any negative status means failure.
     */
    public static final int STATUS_FAILURE = -1;

    private Object data;
    private int status = STATUS_SUCCESS;
    private String stacktrace;

    public RPCResponse() {
    }

    public RPCResponse(Object data) {
        this.data = data;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public String getStacktrace() {
        return stacktrace;
    }

    public void setStacktrace(String stacktrace) {
        this.stacktrace = stacktrace;
    }
}
