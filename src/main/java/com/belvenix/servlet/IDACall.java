package com.belvenix.servlet;

import com.belvenix.base.UpdateWithoutPKException;
import com.belvenix.datasource.DSRequest;
import com.belvenix.datasource.DSResponse;
import com.belvenix.datasource.DataSource;
import com.belvenix.log.Logger;
import com.belvenix.rpc.BaseRequest;
import com.belvenix.rpc.ClientMustResubmitException;
import com.belvenix.rpc.RPCManager;
import com.belvenix.rpc.RPCRequest;
import com.belvenix.rpc.RPCResponse;
import com.belvenix.util.DataTools;

import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
* Handler for RPC transactions and DataSource operations from the SmartClient
* ISC (client-server-communications).
*/
public class IDACall extends BaseServlet {

    protected static final String STACKTRACE_ON_FAILURE = "stacktraceOnFailure";

    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException {
        _processRequest(request, response);
    }

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException {
        _processRequest(request, response);
    }

    public void _processRequest(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException {

        RequestTimer requestTimer = new RequestTimer(request);

        String encoding = getServletConfig().getInitParameter("encoding");
        if (encoding == null) encoding = "UTF-8";
        // Any init value other than "none", in any letter case, is applied as the request
        // character encoding; "none" leaves the container's default in place.
        if (!encoding.toLowerCase().equals("none"))
            request.setCharacterEncoding(encoding);

        if (log.isDebugEnabled()) {
            Enumeration headerNames = request.getHeaderNames();
            while (headerNames.hasMoreElements()) {
                 String headerName = (String)headerNames.nextElement();
                 String headerValue = request.getHeader(headerName);
                 // Header names are compared without regard to case, so "Authorization" and
                 // "AUTHORIZATION" are both masked in the debug log.
                 if("authorization".equalsIgnoreCase(headerName)){
                	 // credentials are never written to the log
                	 log.debug("Header Name:Value pair: " + headerName + ":<hidden>");
                 } else {
                	 log.debug("Header Name:Value pair: " + headerName + ":" + headerValue);
                 }
            }
            // Passing false means logging never creates a session as a side effect; a missing
            // session is logged as "null".
            HttpSession ses = request.getSession(false);
            log.debug("session exists: " + (ses == null ? "null" : ses.getId()));
            log.debug("remote user: " + request.getRemoteUser());
        }

        // The timer is stopped and the buffer flushed even when processRequest throws; a flush
        // failure is dropped so it cannot hide the original exception.
        try { 
            processRequest(request, response);

        } finally {
            requestTimer.stop();
            // a pooled thread that isc_rpc_logging=off silenced logs again for the next request
            Logger.observeThread();
            try { response.flushBuffer(); } catch (IOException ioe) { /* ignore */ }
        }


    }


    /**
    * Main entry-point for this servlet. Creates a <code>RequestContext</code>,
    * parses an incoming RPCManager, loops through each operation/request and executes it,
    * outputs a combined result as the response.
    */
    public void processRequest(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException {

        try {

            // Any Throwable from context creation or RPC processing falls through to handleError,
            // so no error escapes the servlet from this method.
            RequestContext context = RequestContext.instance(this, request, response);

            try {

                RPCManager rpc = new RPCManager(this, request, response);
                rpc.getContext().compressIfPossibleLocal();
                processRPCTransaction(rpc, context);

            } catch (ClientMustResubmitException cmre) {
                // the client will resubmit the request
            }

        } catch (Throwable t) {

            handleError(response, t);
        }
    }


    /** loop through each contained operation/request */
    public void processRPCTransaction(RPCManager rpc, RequestContext context)
        throws Exception {

        log.info("Performing "+rpc.requestCount()+" operation(s)");

        // Requests run in the order received, and each response is sent right after its request,
        // before the next request executes.
        for (BaseRequest baseRequest : rpc.getRequests()) {

            if (baseRequest instanceof RPCRequest) {
                RPCRequest rpcRequest = (RPCRequest) baseRequest;
                rpc.send(rpcRequest, handleRPCRequest(rpcRequest, rpc, context));

            } else {
                // Every request that is not an RPCRequest is cast to DSRequest; any other subtype
                // would throw ClassCastException here.
                DSRequest dsRequest = (DSRequest) baseRequest;
                rpc.send(dsRequest, handleDSRequest(dsRequest, rpc, context));
            }
        }
    }


    public DSResponse handleDSRequest(DSRequest dsRequest, RPCManager rpc, RequestContext context)
        throws Exception {

        try {

            DataSource dataSource = dsRequest.getDataSource();
            //treat serverOnly = true as if the DataSource does not exist
            if (dataSource != null && dataSource.isServerOnly()) {
                log.warn("Rejecting attempt to run client DSRequest on DataSource " + dataSource.getName() + " because it is declared serverOnly");
                return new DSResponse(dataSource, DSResponse.STATUS_FAILURE);
            }

            return dsRequest.execute();

        } catch (Throwable t) {
            return handleDSRequestError(dsRequest, rpc, context, t);
        }
    }


    public DSResponse handleDSRequestError(DSRequest dsRequest, RPCManager rpc, RequestContext context, Throwable t) {
        
        // log it
        Throwable failure = t;
        // toString() and the stack are captured before fillInStackTrace() replaces the trace with
        // this call site.
        String errorToString = failure.toString();
        StackTraceElement[] stack = failure.getStackTrace();
        Throwable filled = failure.fillInStackTrace();

        // restore the original stack trace; an exception may arrive with
        // most of its information (stack trace, toString()) missing.
        failure.setStackTrace(stack);
        String exceptionError = null;
        // A full warning is logged only when toString() is non-empty; otherwise the class name and
        // message are logged with a note that details may be missing.
        if (errorToString != null && !errorToString.equals("") &&
            filled != null)
        {
            RequestContext.staticLog.warn("dsRequest.execute() failed: ", failure);
        } else {
            failure.setStackTrace(stack);
            RequestContext.staticLog.warn("dsRequest.execute() failed: " + failure.getClass().getName() + ": " + failure.getMessage() + " (The original exception may be missing information)", failure);
        }

        // prepare an error response

        DSResponse dsResponse = null;

        try {

            // If building a response bound to the DataSource fails, the fallback response has no
            // DataSource, so the error reply is still produced.
            dsResponse = new DSResponse(dsRequest == null ? null : dsRequest.getDataSource());

        } catch (Exception e) {
            log.warn("Got Exception trying to instantiate error DSResponse - going to try without the DataSource reference", e);
            dsResponse = new DSResponse();
        }


        // determine error-status from the arguments
        if (failure instanceof UpdateWithoutPKException) {
            // Status codes: -9 for an update without a primary key, -3 for a security failure, -1
            // for any other failure, 0 only for downloadFile.
            dsResponse.setStatus(DSResponse.UPDATE_WITHOUT_PK);

        } else if (failure instanceof SecurityException) {
            dsResponse.setStatus(-3);

        } else if (dsRequest != null && "downloadFile".equals(dsRequest.getOperationType())) {

            // Return the error message as the exported data.
            exceptionError = failure.getMessage();
            if (exceptionError == null) exceptionError = failure.toString();
        
            Map<String, Object> data = new HashMap<String, Object>();
            Map criteria = dsRequest.getCriteria();
            // Place error message in a file, with suitable values for the
            // filename, size and creation date.

            // Add a binaryfield to the dsResponse.
            String binaryField = (String)criteria.get("download_fieldname");
            byte[] errorBytes = exceptionError.getBytes();
            data.put(binaryField, errorBytes);
            // Provide a reasonable set of fileInfo settings as well.
            data.put(binaryField + "_filename", "errors.txt");
            dsRequest.setDownloadFileName("errors.txt");
            data.put(binaryField + "_filesize", errorBytes.length);
            data.put(binaryField + "_date_created", new Date());

            // And save
            dsResponse.setData(data);

            dsResponse.setStatus(DSResponse.STATUS_SUCCESS);

            // Specify the desired set of export attributes
            dsRequest.copyExportSettingsToResponse(dsResponse);

        } else {
            dsResponse.setStatus(DSResponse.STATUS_FAILURE);
        }

        // set the error message, and stack trace

        if (exceptionError == null) {
            dsResponse.setData(failure.getLocalizedMessage());
        }

        boolean trace = shouldReturnStacktrace(context);

        if (trace)
            dsResponse.setParameter("stacktrace", DataTools.getStackTrace(failure));

        return dsResponse;
    }


    public RPCResponse handleRPCRequest(RPCRequest rpcRequest, RPCManager rpc, RequestContext context)
        throws Exception {

        try {
            return rpcRequest.execute();

        } catch (Throwable t) {
            return handleRPCRequestError(rpcRequest, rpc, context, t);
        }
    }


    public RPCResponse handleRPCRequestError(RPCRequest rpcRequest, RPCManager rpc, RequestContext context, Throwable t) {

        RequestContext.staticLog.warn("rpcRequest.execute() failed: ", t);

        RPCResponse rpcResponse = new RPCResponse();
        rpcResponse.setStatus(RPCResponse.STATUS_FAILURE);
        rpcResponse.setData(t.getLocalizedMessage());

        if (shouldReturnStacktrace(context))
            rpcResponse.setStacktrace(DataTools.getStackTrace(t));

        return rpcResponse;
    }


    /**
    * Should the servlet return a stack trace for a given request?  If so, use this
    * to determine whether we set stacktrace and if so, the stack trace.
    */
    boolean shouldReturnStacktrace(RequestContext context) {
        boolean trace = false;
        try {
            // The query string is checked before the request parameter, so
            // ?stacktraceOnFailure=false overrides a posted true.
            Map queryParamsMap = ServletTools.parseQueryString(context.request.getQueryString());
            Boolean urlTrace = DataTools.asBooleanObject(queryParamsMap.get(STACKTRACE_ON_FAILURE));
            if (urlTrace == null) {
                urlTrace = DataTools.asBooleanObject(context.request.getParameter(STACKTRACE_ON_FAILURE));
            }
            // Only study the trace stuff if allowed.
            if (config.getBoolean("allow.return.stacktrace", false)) {
                if (urlTrace != null) {
                    trace = urlTrace.booleanValue();
                } else {
                    trace = config.getBoolean("exception.returns.stacktrace", false);
                }
            }
        } catch (Exception e) {
            log.warn("Exception when trying to determine whether to return a stacktrace", e);
        } catch (Throwable t) {
            // ignore
        }
        return trace;
    }
}
