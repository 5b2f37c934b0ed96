package com.belvenix.rpc;

import com.belvenix.auth.Authentication;
import com.belvenix.base.Config;
import com.belvenix.base.Reflection;
import com.belvenix.datasource.BasicDataSource;
import com.belvenix.datasource.DSField;
import com.belvenix.datasource.DSRequest;
import com.belvenix.datasource.DSResponse;
import com.belvenix.datasource.DataSource;
import com.belvenix.datasource.DataSourceBeanFilter;
import com.belvenix.datasource.DataSourceManager;
import com.belvenix.datasource.PartialCommitException;
import com.belvenix.datasource.ValidationContext;
import com.belvenix.io.ISCFile;
import com.belvenix.js.IBeanFilter;
import com.belvenix.js.JSONFilter;
import com.belvenix.js.JSTranslater;
import com.belvenix.js.KeepPropertiesBeanFilter;
import com.belvenix.js.UnconvertableException;
import com.belvenix.log.Logger;
import com.belvenix.servlet.RequestContext;
import com.belvenix.servlet.RequestTimer;
import com.belvenix.servlet.ServletTools;
import com.belvenix.util.DataTools;
import com.belvenix.util.IOUtil;
import com.belvenix.velocity.ServletRequestAttributeMapFacade;
import com.belvenix.velocity.SessionAttributeMapFacade;
import com.belvenix.velocity.Velocity;
import com.belvenix.xml.XML;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections.map.LinkedMap;
import org.apache.commons.lang.StringEscapeUtils;

/**
 * Holds one HTTP RPC transaction. It parses the queue of DSRequests and RPCRequests, collects one
 * response per request, and writes all responses when the last one arrives. Output always follows
 * request order, not the order in which responses were sent.
 */
public class RPCManager {

    private static Config config = Config.getGlobal();
    /**
     * Zero turns payload debug logging off and a negative value logs payloads in full. A positive
     * value truncates: with 1024, a 1500-char payload is cut to 1024 chars plus a note of 476
     * more.
     */
    private static int maxRequestDebugLength = config.getInt("RPCManager.maxRequestDebugLength", 1024);
    private  static boolean globalOmitNullMapValuesInResponse  = config.getBoolean("RPCManager.omitNullMapValuesInResponse", false);
    private  static boolean globalPrettyPrintResponse  = config.getBoolean("RPCManager.prettyPrintResponse", false);

    /**
     * These markers wrap the JS output of XHR and iframe responses, so the client can pick it out
     * of the whole response body.
     */
    private final static String structuredRPCStart = "//isc_RPCResponseStart-->";
    private final static String structuredRPCEnd = "//isc_RPCResponseEnd";

    private RequestContext context;

    public RequestContext getContext() {
        return context;
    }

    /**
     * Keyed by the request object itself. Completion compares the number of distinct keys with
     * requestCount(), so sending again for the same request replaces the entry and does not
     * advance completion.
     */
    private Map responseMap = new HashMap();

    private Long transactionNum;
    private String jsCallback;
    private Map transaction;
    /**
     * Null until the first addRequest. Methods that read the first element assume the queue holds
     * at least one request.
     */
    private List requests;
    private boolean responseIsCustom = false;
    private boolean isDownload = false;
    /**
     * Appended to the text/html or text/plain content type. A null or blank value leaves the
     * charset off the header.
     */
    private String charset = config.getString("RPCManager.defaultCharset", "UTF-8");

    /**
     * Set by completeResponse when any DSResponse asks for the connection to be closed; the
     * response is still written in full.
     */
    public boolean closeConnection = false;

    /**
     * Starts from the config default. A transaction that carries "omitNullMapValuesInResponse"
     * overrides it during parsing.
     */
    public boolean omitNullMapValuesInResponse = globalOmitNullMapValuesInResponse;

    public RPCManager omitNullMapValuesInResponse(boolean value) {
        this.omitNullMapValuesInResponse = value;
        return this;
    }
    /**
     * Whether to set up JSTranslater to do pretty-printing of response output.
     */
    public boolean prettyPrintResponse = globalPrettyPrintResponse;
    public RPCManager prettyPrintResponse(boolean value) {
        this.prettyPrintResponse = value;
        return this;
    }

    private Map templateContext = new HashMap();

    public Map getTemplateContext() {
        return templateContext;
    }
    
    public Object getFromTemplateContext(Object key) {
        return templateContext.get(key);
    }
    
    public void addToTemplateContext(Object key, Object value) {
        templateContext.put(key, value);
    }

    static public Logger log = new Logger(RPCManager.class.getName());

    private boolean isExport = false;

    public boolean enableAllDS = false;

    /**
     * Allows use of any DataSource, not just those that have been declared as usable.
     */
    public void enableAllDataSources() {
        enableAllDS = true;
    }


    // Convenience methods to check whether we should use REST
    // These either apply to the only DS request we're processing, or can be
    // called with the DSRequest if we know we're processing multiple requests
    public boolean isREST() {
        // Only the first request decides. The multi-request warning is suppressed because this is
        // asked on every response.
        DSRequest dsReq = getDSRequest(true);
        if (dsReq != null) {
            return Boolean.TRUE.equals(dsReq.getREST());
        } else {
            return false;
        }
    }

    public boolean isREST(Object req) {
        if (req instanceof DSRequest) {
            DSRequest dsReq = (DSRequest) req;
            return Boolean.TRUE.equals (dsReq.getREST());
        } else {
            return false;
        }
    }



    /**
     * Plain substring test on the raw query string, not a lookup of a parsed parameter. A request
     * with no query string is never an RPC.
     */
    public static boolean isRPC(HttpServletRequest request) {

        String queryString = request.getQueryString();
        if (queryString == null) return false;

        return (queryString.indexOf("isc_rpc=1") != -1) ||
            (queryString.indexOf("is_isc_rpc=true") != -1);

    }

    /**
     * Same substring rule as isRPC. Either flag marks the transport as XHR, which gets a
     * text/plain response.
     */
    public static boolean isXmlHttp(HttpServletRequest request)  {

        String queryString = request.getQueryString();
        if (queryString == null) return false;

        return (queryString.indexOf("isc_xhr=1") != -1)
            || (queryString.indexOf("xmlHttp=true") != -1);
    }

    /**
     * isc_tnum takes precedence over iscTNum. Returns -1 when both are absent, and also when the
     * value is not a number, because the parse exception is caught.
     */
    public static long getTransactionNum(HttpServletRequest request) {

        try {
            Map queryParams = ServletTools.parseQueryString(request.getQueryString());
            String transactionNum = (String)queryParams.get("isc_tnum");
            if (transactionNum == null) {
                transactionNum = (String)queryParams.get("iscTNum");
            }
            if (transactionNum == null) {
                return -1;
            } else {
                return Long.valueOf(transactionNum);
            }
        } catch (Exception e) {
            log.warn("Error parsing transaction from query params", e);
            return -1;
        }
    }

    /**
     * isc_v takes precedence over isc_clientVersion. Returns null when both are absent or the
     * query string can't be parsed.
     */
    private static String getClientVersion(HttpServletRequest request) {

        try {
            Map queryParams = ServletTools.parseQueryString(request.getQueryString());
            String version =  (String)queryParams.get("isc_v");
            if (version == null) {
                version = (String)queryParams.get("isc_clientVersion");
            }
            return version;
        } catch (Exception e) {
            log.warn("Error decoding query string: "+ request.getQueryString() +
                    " - can't determine client version");
            return null;
        }
    }

    /**
     * The domain is placed inside a single-quoted script string, so anything beyond letters,
     * digits, dots and hyphens is refused. For example, "example.com" is written but a value
     * containing a quote is dropped. When nothing is written, the page does not set
     * document.domain.
     */
    private void writeDocumentDomain(Writer out) throws IOException {
        String documentDomain = getDocumentDomain(context.request);
        // only plain host names may be written into the script
        if (documentDomain != null && documentDomain.matches("[A-Za-z0-9.\\-]+")) {
            out.write("<SCRIPT>document.domain = '"+documentDomain+"';</SCRIPT>\n");
        }
    }

    /**
     * isc_dd takes precedence over docDomain.
     */
    private static String getDocumentDomain(HttpServletRequest request) {
        try {
            Map queryParams = ServletTools.parseQueryString(request.getQueryString());
            String dd = (String)queryParams.get("isc_dd");
            if (dd == null) {
                dd = (String)queryParams.get("docDomain");
            }
            return dd;
        } catch (Exception e) {
            log.warn("Error decoding query string: "+ request.getQueryString() +
                          " - can't determine docDomain");
            return null;
        }
    }

    public RPCManager(Servlet servlet, HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        this(servlet, request, response, null);
    }

    /**
     * The context must exist before initLog and parsing, because both read it. A supplied parser
     * replaces parseRequest entirely. The template context is filled only after parsing succeeds.
     * An empty transaction ends here with ClientMustResubmitException, after the retry page has
     * been written.
     */
    public RPCManager(Servlet servlet, HttpServletRequest request, HttpServletResponse response, HttpServletRequestParser parser)
        throws Exception
    {
    	
        if (request == null) throw new Exception("RPCManager constructor was passed a null HttpServletRequest");

        context = RequestContext.instance(servlet, request, response);
        initLog(request);
        if (parser == null)
        	parseRequest();
        else
        	parser.parseRequest(this, request);
        addToTemplateContext("servletRequest", new ServletRequestAttributeMapFacade(request));
        addToTemplateContext("session", new SessionAttributeMapFacade(request.getSession()));
    }
    
    /**
     * Same sequence as the main constructor, but the context comes from ISCFile.servletContext
     * instead of a Servlet, and no custom parser is possible.
     */
    public RPCManager(HttpServletRequest request, HttpServletResponse response) throws Exception {

        if (request == null) throw new Exception("RPCManager constructor was passed a null HttpServletRequest");

        context = RequestContext.instance(ISCFile.servletContext, request, response);
        initLog(request);
        parseRequest();
        addToTemplateContext("servletRequest", new ServletRequestAttributeMapFacade(request));
        addToTemplateContext("session", new SessionAttributeMapFacade(request.getSession()));
    }

    /**
     * Every construction resets this thread's logging state. Only the exact value "off" silences
     * it, and any other value or no parameter turns it back on.
     */
    protected void initLog(HttpServletRequest request) {
        // silences this request's thread only: the logger is shared by every request
        if ("off".equals(request.getParameter("isc_rpc_logging"))) {
            Logger.ignoreThread();
        } else {
            Logger.observeThread();
        }
    }

    /**
     * Output is redirected after the delegated constructor has parsed the request. Putting the
     * template entries again replaces the same two keys.
     */
    public RPCManager(HttpServletRequest request,
                      HttpServletResponse response,
                      Writer out)
        throws Exception
    {
        this(request, response);
        context.setOut(out);
        addToTemplateContext("servletRequest", new ServletRequestAttributeMapFacade(request));
        addToTemplateContext("session", new SessionAttributeMapFacade(request.getSession()));
    }


    /**
     * Written into iframe responses after the document.domain script and before BODY. Each
     * instance starts from the config value.
     */
    String customHTML = config.getString("RPCManager.customHTML", null);
    public void setCustomHTML(String customHTML) { this.customHTML = customHTML; }

    /**
     * After this call, completeResponse writes nothing and the caller owns the HTTP response. The
     * finally block still frees DSRequest resources.
     */
    public void doCustomResponse() { responseIsCustom = true; }

    public void setResponseCharset(String charset) { this.charset = charset; }


    public Object getData() {
        return getRequest().getData();
    }

    /** Get the DSRequest (there must be only one RPCRequest outstanding) */
    public DSRequest getDSRequest() {
        return getDSRequest(false);
    }

    /**
     * Get the DSRequest (there must be only one RPCRequest outstanding)
     * @param skipWarning - if true, don't issue a warning if there are more than
     *  one DSRequests pending
     */
    public DSRequest getDSRequest(boolean skipWarning) {
        // Looks only at the first request and returns null when that request is an RPCRequest. The
        // Exception passed to the warning is there to log the caller's stack.
        int requestCount = requestCount();
        if (requestCount > 1 && !skipWarning)
            log.warn("getDSRequest() on multiop RPC (" + requestCount + " requests pending) ", new Exception());
        Object req = requests.get(0);
        if (req instanceof DSRequest) return (DSRequest)req;
        return null;
    }


    /** Get the RPCRequest (there must be only one RPCRequest outstanding) */
    public RPCRequest getRequest() {
        // The first request must be an RPCRequest, or the cast fails.
        int requestCount = requestCount();
        if (requestCount > 1)
            log.warn("getRequest() on multiop RPC (" + requestCount + " requests pending) ", new Exception());
        return (RPCRequest) requests.get(0);
    }


    /** Get all RPCRequests */
    public List<BaseRequest> getRequests() {
        return requests;
    }

    /** Get the number of pending RPCRequests */
    public int requestCount() {
        return requests.size();
    }

    /** Send a response for all outstanding RPCRequests (there must be only one outstanding
        at the time send() is called). */
    public void send(Object data) throws Exception {
        send(new RPCResponse(data));
    }

    /** Send a response for all outstanding RPCRequests (there must be only one outstanding
        at the time send() is called). */
    public void send(RPCResponse rpcResponse) throws Exception {

        RPCRequest rpcRequest = getRequest();
        // Also checked here so that the error message names the single-argument form.
        if (responseMap.get(rpcRequest) != null) throw new Exception("Single-argument send() method called twice.  " +
                "This method may only be called once in response to a single RPCRequest.");
        send(rpcRequest, rpcResponse);
    }

    /** Send rpcResponse as the response to rpcRequest. */
    public void send(RPCRequest rpcRequest, RPCResponse rpcResponse) throws Exception {
        // Only the RPCRequest path rejects a second response. The DSRequest overload replaces the
        // earlier one.
        if (responseMap.get(rpcRequest) != null) {
            throw new Exception("send(rpcRequest, rpcResponse) called twice for the same rpcRequest.  Only one " +
                                "RPCResponse can be sent to an RPCRequest.");
        }

        responseMap.put(rpcRequest, rpcResponse);

        // When every request has a response, the whole transaction is written inside this call.
        // Any exception from writing therefore reaches whoever sent the last response.
        if (responseMap.size() == requestCount()) completeResponse();
    }

    /** Send a response for rpcRequest with the given data */
    public void send(RPCRequest rpcRequest, Object data) throws Exception {
        RPCResponse rpcResponse = new RPCResponse();
        rpcResponse.setData(data);
        rpcResponse.setStatus(RPCResponse.STATUS_SUCCESS);

        send(rpcRequest, rpcResponse);
    }

    /** Send a response with the given XML string
     * @exception Exception */
    public void sendXMLString(RPCRequest rpcRequest, String xml) throws Exception {

        ValidationContext validationContext = new ValidationContext();
        Object data = XML.toDSRecords(new StringReader(xml), validationContext);
        send(rpcRequest, data);
    }

    /** send response for a DSRequest includes setting the
     *  <code>isDownload</code> or <code>isExport</code> flags */
    public void send(DSRequest dsRequest, DSResponse dsResponse) throws Exception {
        // These flags are sticky. Once any DSRequest in the queue is a download or an export, the
        // whole transaction is written that way.
        if (!isDownload) isDownload = dsRequest.isDownload();
        if (!isExport) isExport = dsRequest.isExport();
        responseMap.put(dsRequest, dsResponse);
        if (responseMap.size() == requestCount()) completeResponse();
    }

    /** send response for DSRequest dsRequest with the given data  */
    public void send(DSRequest dsRequest, Object data) throws Exception {
        // A null dsRequest produces a DSResponse without a DataSource.
        DSResponse dsResponse = new DSResponse(dsRequest == null ? null : dsRequest.getDataSource());
        dsResponse.setData(data);
        dsResponse.setStatus(DSResponse.STATUS_SUCCESS);

        send(dsRequest, dsResponse);
    }

    /** send response for DSRequest dsRequest with the given XML string
     * @exception Exception */
    public void sendXMLString(DSRequest dsRequest, String xml) throws Exception {

        ValidationContext validationContext = new ValidationContext();
        Object data = XML.toDSRecords(new StringReader(xml), validationContext);
        send(dsRequest, data);
    }

    /** send response indicating success for rpcRequest */
    public void sendSuccess(RPCRequest rpcRequest) throws Exception {
        // The response data is the literal string "success".
        RPCResponse rpcResponse = new RPCResponse("success");
        send(rpcRequest, rpcResponse);
    }

    /** send failure for the RPCRequest and provide an error message */
    public void sendFailure(Object request, String error) throws Exception {
        // Anything that is not a DSRequest is cast to RPCRequest, so any other type throws
        // ClassCastException. The error text becomes the response data.
        if (request instanceof DSRequest) {
            DSResponse dsResponse = new DSResponse(((DSRequest) request).getDataSource(),
                                         DSResponse.STATUS_FAILURE);
            dsResponse.setData(error);
            send((DSRequest) request, dsResponse);
        } else {
            RPCResponse rpcResponse = new RPCResponse(error);
            rpcResponse.setStatus(RPCResponse.STATUS_FAILURE);

            send((RPCRequest) request, rpcResponse);
        }
    }
    
    
    /**
     * Send failure with a stack trace.
     * <p>
     * This function sends the stack trace associated with a throwable object.
     * 
     * @param request (Object) The request to complete.
     * @param t (Throwable) The throwable for stack trace.
     * @throws Exception
     */
    public void sendFailure(Object request, Throwable t) throws Exception {
        // Unwraps reflection wrappers so the trace shows the real cause rather than the invocation
        // exception.
        sendFailure(request, DataTools.getStackTrace(Reflection.getRealTargetException(t)));
    }


    /** Apply DataSourceBeanFilter to jsResponse.data */
    public static Object filterDSResponseData(DSResponse dsResponse, DataSource ds) throws Exception {

        Map jsResponse = dsResponse.getJSResponse();
        Object data = jsResponse.get("data");

        // With no DataSource, or when the filter is bypassed, the data is returned unchanged.
        // Otherwise dropExtraFields is resolved in this order: the response's own setting, then
        // the DataSource's setting, then the config "DSResponse.dropExtraFields" value, which
        // defaults to false.
        if (ds != null && !dsResponse.getBypassDataFilter()) {
            // Data that is already filtered: only re-wrap a KeepPropertiesBeanFilter with a DataSource filter
            if (data instanceof JSONFilter) {
                IBeanFilter beanFilter = ((JSONFilter) data).getBeanFilter();
                if (beanFilter instanceof KeepPropertiesBeanFilter) {
                    Collection propsToKeep = ((KeepPropertiesBeanFilter) beanFilter).getPropsToKeep();
                    Object obj = ((JSONFilter) data).getObj();
                    IBeanFilter newFilter = new DataSourceBeanFilter(ds, propsToKeep);
                    return  new JSONFilter(obj, newFilter);
                } else {
                    return data;
                }
            }
            // If not overridden at a more granular level, whether or not to drop all non-field properties
            boolean dropExtraFields = config.getBoolean("DSResponse.dropExtraFields", false);
            // This setting available per response / request (used for DMI)
            if (dsResponse.getDropExtraFields() != null) {
                dropExtraFields = dsResponse.getDropExtraFields().booleanValue();
                log.debug("DMI response, dropExtraFields: " + dropExtraFields);
            // otherwise a setting defined on the DataSource overrides the config setting
            } else {
                if (ds.dropExtraFieldsDefined()) {
                    dropExtraFields = ds.dropExtraFields();
                }
                log.debug("non-DMI response, dropExtraFields: " + dropExtraFields);
            }
            return new JSONFilter(data, ds, dropExtraFields);
        } else {
            return data;
        }

    }


    /** Invoked when all RPCRequests have been given RPCResponses via a send() call. */
    private void completeResponse() throws Exception  {

        // if an exception is thrown here, notify the callbacks of failure
        try {
            // Branch order matters: custom response, then download, then export, then the normal
            // RPC output. A return from any branch still runs the finally block that frees
            // DSRequest resources.
            if (responseIsCustom) return;

            if (isDownload) {
                // This is a file download. We write out the file directly and we're done
                String mimeType = ServletTools.mimeTypeForContext(context);
                if (mimeType != null) context.setContentType(mimeType);

                // Download mode serves only the first request's response. Any other requests in
                // the queue produce no output.
                DSRequest dsRequest = (DSRequest)this.getRequests().get(0);
                DSResponse dsResponse = (DSResponse)responseMap.get(dsRequest);
                Object dataObj = dsResponse.getData();
                // When there is no record, a warning is logged and nothing is written; the
                // response is left without a body.
                Map data = dsResponse.getRecord();
                if (data == null) {
                    log.warn("dsResponse.getRecord() returned null when attempting to process a data member of type " +
                            dataObj.getClass().getName() + ". Can't continue.");
                    return;
                }
                String fileName = dsRequest.getDownloadFileName();
                String fieldName = dsRequest.getDownloadFieldName();

                long contentLength = 0;
                // The size is read from "<field>_filesize"; for a field "file" that is
                // "file_filesize". A non-numeric value throws, and the outer catch then runs
                // onFailure and rethrows.
                Object lengthObj = data.get(fieldName + "_filesize");
                if (lengthObj != null) contentLength = Long.valueOf(lengthObj.toString()).longValue();

                Object inputStreamObj = data.get(fieldName);
                // A byte[] is wrapped so that both forms stream through the same copy.
                if (inputStreamObj instanceof byte[]) inputStreamObj = new ByteArrayInputStream((byte[]) inputStreamObj);
                if (!(inputStreamObj instanceof InputStream)) {
                    log.warn("dsResponse.getData().get(\"" + fieldName + "\") returned " +
                            ((inputStreamObj == null) ? "null " :
                            " an instance of " + inputStreamObj.getClass().getName()) +
                            " when we were expecting an InputStream. Can't continue.");
                    return;
                }
                InputStream is = (InputStream) inputStreamObj;

                String fileNameEncoding = encodeParameter("fileName", fileName);

                // Only "downloadFile" forces an attachment. Every other operation type is served
                // inline.
                if (dsRequest.getOperationType().equals("downloadFile")) {
                    context.response.addHeader("content-disposition", "attachment; " + fileNameEncoding);
                } else {
                    context.response.addHeader("content-disposition", "inline; " + fileNameEncoding);
                }

                // Set the content-length header so the HTTP client knows how much data to expect
                if (lengthObj != null) context.response.setContentLength((int) contentLength);

                // copy the file byte-stream directly into the response OutputStream
                OutputStream os = context.response.getOutputStream();
                IOUtil.copyStreams(is, os);
                os.flush();

                return;
            }

            if (isExport) {
                // Format a dataset to be downloaded

                DSRequest dsRequest = (DSRequest)this.getRequests().get(0);
                DSResponse dsResponse = (DSResponse)responseMap.get(dsRequest);

                // Each following line fills a response setting from the request only when server
                // code left it unset. An empty string or empty list counts as unset.
                dsResponse.setExportResults(true);
                if (dsResponse.getExportAs() == null || "".equals(dsResponse.getExportAs())) dsResponse.setExportAs(dsRequest.getExportAs());
                if (dsResponse.getExportFilename() == null || "".equals(dsResponse.getExportFilename())) dsResponse.setExportFilename(dsRequest.getExportFilename());
                if (dsResponse.getExportDelimiter() == null || "".equals(dsResponse.getExportDelimiter())) dsResponse.setExportDelimiter(dsRequest.getExportDelimiter());
                if (dsResponse.getExportDisplay() == null || "".equals(dsResponse.getExportDisplay())) dsResponse.setExportDisplay(dsRequest.getExportDisplay());
                if (dsResponse.getLineBreakStyle() == null || "".equals(dsResponse.getLineBreakStyle())) dsResponse.setLineBreakStyle(dsRequest.getLineBreakStyle());
                if (dsResponse.getExportFields() == null || dsResponse.getExportFields().isEmpty()) dsResponse.setExportFields(dsRequest.getExportFields());
                if (dsResponse.getExportHeader() == null || dsResponse.getExportHeader().length() == 0) dsResponse.setExportHeader(dsRequest.getExportHeader());
                if (dsResponse.getExportFooter() == null || dsResponse.getExportFooter().length() == 0) dsResponse.setExportFooter(dsRequest.getExportFooter());
                if (dsResponse.getExportTitleSeparatorChar() == null) dsResponse.setExportTitleSeparatorChar(dsRequest.getExportTitleSeparatorChar());

                // easy access to all the data that we intend to export
                List data = new ArrayList();
                // A single non-list value is exported as a one-row list.
                Object initData = dsResponse.getData();

                if (initData instanceof List) {
                    data = (List)initData;
                } else {
                    data.add(initData);
                }

                Map fieldMap = new HashMap();
                // The response's DataSource takes precedence over the request's. Later lines
                // assume one of them is non-null.
                DataSource ds = dsResponse.getDataSource() != null ? dsResponse.getDataSource() : dsRequest.getDataSource();
                List fieldNames = dsResponse.getExportFields();
                List finalFields = new ArrayList();

                // If exportFields were not specified, assume we're exporting everything.
                if (fieldNames == null || fieldNames.isEmpty()) {
                    // With no field list, every field of the DataSource is exported in its own
                    // order.
                    fieldNames = ds.getFieldNames();
                }

                // exportAs must be non-null here. A null lineBreakStyle is passed on as null.
                String exportAs = dsResponse.getExportAs().toLowerCase();
                // a request that names no lineBreakStyle leaves DataExport's default
                String lineBreakStyle = dsResponse.getLineBreakStyle() == null ? null : dsResponse.getLineBreakStyle().toLowerCase();
                // For XML, a null separator becomes "" on the first field and stays "" for the
                // rest.
                String separatorChar = dsResponse.getExportTitleSeparatorChar();
                for (int i = 0; i < fieldNames.size(); i++) {
                    String fieldName = (String) fieldNames.get(i);
                    String fieldTitle = fieldName;
                    DSField field = ds.getField(fieldName);

                    // Unknown or hidden fields keep the field name as their title. Other fields
                    // use exportTitle, falling back to the title.
                    if (field != null && !field.getBoolean("hidden")) {
                        fieldTitle = field.getProperty("exportTitle") != null ? field.getProperty("exportTitle") :
                            field.getTitle();
                    }

                    if (exportAs.equals("xml")) {
                        if (separatorChar == null) {
                            separatorChar = "";
                        }
                        // For example, "Unit Price ($)" with separator "_" becomes
                        // "Unit_Price____", and with an empty separator it becomes "UnitPrice".
                        fieldTitle = fieldTitle.replaceAll("[$&<>() ]", separatorChar);
                    }

                    fieldMap.put(fieldName, fieldTitle);
                    finalFields.add(fieldName);
                }


                // LinkedMap keeps the settings in insertion order.
                Map settings = new LinkedMap();
                settings.put("exportAs", exportAs);
                settings.put("lineBreakStyle", lineBreakStyle);
                settings.put("exportDelimiter", dsResponse.getExportDelimiter());
                settings.put("dataSource", ds);
                settings.put("exportFields", finalFields);
                settings.put("exportHeader", dsResponse.getExportHeader());
                settings.put("exportFooter", dsResponse.getExportFooter());
                DataExport dataExport = DataExport.getDataExport(settings, dsRequest);

                // The whole export is built in memory first, so Content-Length can be set before
                // any byte is sent.
                StringWriter writer = new StringWriter();
                PrintWriter printWriter = new PrintWriter(writer);

                dataExport.exportResultSet(data, fieldMap, printWriter);


                String fileNameEncoding = encodeParameter("fileName", dsResponse.getExportFilename());
                // xls and ooxml come as one char per byte of the workbook; the text formats are sent as UTF-8
                int formatId = DataExport.getFormatIdForFormat(exportAs);
                boolean binary = formatId == DataExport.XLS || formatId == DataExport.OOXML;

                // Only "download" sets the content type. Inline display leaves it unset.
                // exportDisplay must be non-null.
                if (dsResponse.getExportDisplay().equals("download")) {
                    context.response.addHeader("content-disposition", "attachment; " + fileNameEncoding);
                    context.setContentType(DataExport.getMimeTypeForFormat(exportAs) + (binary ? "" : "; charset=UTF-8"));
                } else {
                    context.response.addHeader("content-disposition", "inline; " + fileNameEncoding);
                }
                // ISO-8859-1 maps each char 0-255 back to the same byte, so a workbook carried as
                // one char per byte is restored exactly; for example, char 0xD0 becomes byte 0xD0.
                byte[] streamData = writer.toString().getBytes(binary ? "ISO-8859-1" : "UTF-8");
                // The length is counted in encoded bytes, not chars; "é" counts as 2 in UTF-8.
                context.response.setContentLength(streamData.length);

                // stream all content directly to the http response.
                ServletOutputStream os = context.response.getOutputStream();
                os.write(streamData);
                os.flush();
                return;
            }

            //Get data from DSResponses and call RPCManagerCompletionCallback methods as necessary

            // XHR comes back as a plain text response, not contained in executed javascript/HTML
            boolean isXMLHttp = (context.response != null) && isXmlHttp(context.request);

            // Set no-cache headers
            try {
                // Header failures are only logged, so the body is still written.
                context.setNoCacheHeaders();
            } catch (Exception e) {
                log.warn(e.toString());
            }

            // set content type header
            // iFrame / 'remote scripting' responses come back as real HTML responses
            try {
                String contentType = isXMLHttp ? "text/plain" : "text/html";
                if (charset != null && !charset.trim().equals("")) contentType += "; charset=" + charset;
                context.setContentType(contentType);
                log.debug("Content type for RPC transaction: " + contentType);
            } catch (Exception e) {
                log.warn(e.toString());
            }

            // Buffered in a StringWriter only when IDACall.showClientOutput is on, so the size can
            // be logged. Otherwise output goes straight to the client.
            Writer out;
            // only buffer output if we need to examine it for size
            if (config.getBoolean("IDACall.showClientOutput", false)){
                out = new StringWriter();
            } else out = context.out();

            // The callback choice rests on response statuses as sent, before rendering looks at
            // them.
            boolean failure = queueHasFailures();
            boolean partialCommit = false;

            // notify any RPCManagerCompletionCallbacks
            try {
                // Callbacks run before rendering, so the queueStatus and STATUS_TRANSACTION_FAILED
                // values they set appear in the output.
                if (failure) {
                    onFailure();
                } else {
                    onSuccess();
                }
            } catch (PartialCommitException pce) {
                partialCommit = true;
            } catch (Exception e) {
                // Callback errors are only logged, so the client still receives every response.
                log.warn(DataTools.getStackTrace(Reflection.getRealTargetException(e)));
            }


            // Complete each response in turn.
            List orderedResponseList = new ArrayList();
            // Iterating the request list keeps output in queue order whatever order send() was
            // called in.
            Iterator i = requests.iterator();
            while (i.hasNext()) {

                Object request = i.next();
                Object response = responseMap.get(request);

                // Every request must have a response. Throwing here goes through the catch below,
                // which runs onFailure and rethrows.
                if (response == null) throw new Exception("No response for request: " + request.toString());
                if (response instanceof RPCResponse) {
                    Map payload = new HashMap();
                    payload.put("data", ((RPCResponse) response).getData());
                    // The status is boxed so the translator writes it as a number.
                    payload.put("status", new Integer(((RPCResponse) response).getStatus()));
                    if (((RPCResponse) response).getStacktrace() != null) payload.put("stacktrace", ((RPCResponse) response).getStacktrace());
                    orderedResponseList.add(payload);

                    //if RPCResponse's status < 0 count that as a failure.
                    if (((RPCResponse)response).getStatus() < 0) failure = true;
                } else if (response instanceof DSResponse) {

                    DSResponse dsResponse = (DSResponse) response;

                    // if the response asked for the connection to be closed, let the response
                    // proceed, but close the connection
                    if (dsResponse.wantsConnectionClosed()) {
                        closeConnection = true;
                    }

                    if (dsResponse.getStatus() < 0) {
                        failure = true;
                    }

                    Map jsResponse = dsResponse.getJSResponse();

                    // Filter the returned dataset through the request's DataSource
                    DSRequest dsRequest = (DSRequest)request;
                    String dsName = dsRequest.getDataSourceName();

                    // Data is filtered only when the request names a DataSource. That DataSource
                    // is fetched for this request and freed even if filtering throws.
                    if (dsName != null) {
                        DataSource ds = DataSourceManager.get(dsName, dsRequest);
                        try {
                            Object data = filterDSResponseData(dsResponse, ds);
                            jsResponse.put("data", data);
                        } finally {
                            DataSourceManager.free(ds);
                        }
                    }

                    orderedResponseList.add(jsResponse);
                }
            }


            // The first request alone decides REST versus scripting transport.
            DSRequest dsReq = getDSRequest(true);

            if (isXMLHttp || isREST(dsReq)) {		// Scripting transport or REST transport

                // A REST response gets a JSON prefix only for non-XHR JSON with wrapping enabled.
                // An XHR that is not REST gets the start marker. The suffix below uses the same
                // test, so prefix and suffix always come in pairs.
                if (isREST(dsReq)) {
                    // JSON prefix/suffix only for non-XHR JSON responses with wrapping enabled
                 if (!isXMLHttp && dsReq.getWrapJSONResponses() && "json".equalsIgnoreCase(dsReq.getDataFormat()))
                    out.write(dsReq.getJsonPrefix());

                } else { // (isXMLHttp == true), not REST
                    // make it possible to extract the JS output from the entire response stream
                    out.write(structuredRPCStart);
                }

                // Null handling and pretty printing are set first. setEnumProperties then adds the
                // enum settings of the first DataSource in the queue.
                JSTranslater jsTrans = JSTranslater.instance();
                jsTrans.omitNullMapValues(omitNullMapValuesInResponse);
                jsTrans.enablePrettyPrinting(prettyPrintResponse);
                jsTrans = setEnumProperties(jsTrans);

                // Carries the first DSRequest so that values can be typed by its fields while
                // translating.
                ValidationContext vc = new ValidationContext();
                vc.setDSRequest(dsReq);
                jsTrans.setTypeLookupVC(vc);

                if (isREST(dsReq)) {
                    // REST Response: JSON or XML depending on the request's data format
                    Map restContainer = new LinkedMap();
                    // REST output holds only the first response, wrapped as {"response": ...}.
                    // Responses to later queued requests are not written.
                    restContainer.put("response", orderedResponseList.get(0));
                    if ("json".equalsIgnoreCase(dsReq.getDataFormat())) {
                        jsTrans.toJS(restContainer, out);
                    } else { // XML for data exchange
                        // The request's DataSource is set on the response before its records are
                        // serialised. Success writes row counts and records, and failure writes
                        // the error report instead.
                        DSResponse response = ((DSResponse)responseMap.get(dsReq));
                        response.setDataSource(dsReq.getDataSource());
                        StringWriter sw = new StringWriter();
                        // bits of the response other than the data
                        sw.write("<?xml version=\"1.0\"?>\n");
                        sw.write("<response>\n");
                        sw.write("<status>"+response.getStatus()+"</status>\n");
                        if (response.statusIsSuccess()) {
                            sw.write("<startRow>"+response.getStartRow()+"</startRow>\n");
                            sw.write("<endRow>"+response.getEndRow()+"</endRow>\n");
                            sw.write("<totalRows>"+response.getTotalRows()+"</totalRows>\n");
                            sw.write("<data>\n");
                            response.getData();
                            XML.recordsToXML("record", response.getRecords(), sw, false, dsReq);
                            sw.write("</data>\n");
                        } else {
                            XML.recordToXML("errors", response.getErrorReport(), sw, false, dsReq);
                        }
                        sw.write("</response>\n");
                        out.write(sw.toString());
                    }

                } else {
                    // Scripting transport
                    jsTrans.toJS(orderedResponseList, out);
                }

                if (isREST(dsReq)) {
                    // JSON prefix/suffix only for non-XHR JSON responses with wrapping enabled
                    if (!isXMLHttp && dsReq.getWrapJSONResponses() && "json".equalsIgnoreCase(dsReq.getDataFormat()))
                        out.write(dsReq.getJsonSuffix());
                } else {
                    // Closes the XHR output opened by structuredRPCStart.
                    out.write(structuredRPCEnd);
                }

            // iframe will write <form> element to accept response data if we arrive this way
            } else {
               	// Neither XHR nor REST: the response is an HTML page loaded into an iframe.
               	iframeWrite(out, true, orderedResponseList);
            }



            // Flushed before the buffered copy below so that all output is in the buffer.
            out.flush();

            // buffered output: log its size, then send it to the client
            if (out instanceof StringWriter) {
                // Buffered output is copied to the real writer. The full text is logged as well
                // only in devenv.
                String output = out.toString();
                int outputSize = output.length();
                log.debug("Uncompressed result size: "+ outputSize +" bytes");

                context.out().write(output);
                context.out().flush();
                if (config.getBoolean("devenv", false)) log.debug("Output to client", output);

            }

        } catch (Exception e) {
            // Error here means that an exception occurred while generating the response
            try { 	
                    // Errors from onFailure are only logged, so the original exception is the one
                    // rethrown.
                    onFailure();
                  } catch (Exception onFailureException) {
                    log.warn(DataTools.getStackTrace(Reflection.getRealTargetException(onFailureException)));
            }

            throw e;
        } finally {

            // Whether the request succeeded or resulted in an exception, free any DataSource resources, if the dataSource
            // didn't set freeOnExecute to true.
            Iterator i = requests.iterator();
            // Runs for every outcome, including custom responses and exceptions. Requests marked
            // freeOnExecute have already released their resources.
            while (i.hasNext()) {
                Object request = i.next();
                if (request instanceof DSRequest) {
                    DSRequest dsRequest = (DSRequest) request;
                    if (dsRequest.getFreeOnExecute()) continue;
                    dsRequest.freeResources();
                }

            }

        }
    }
    /** Check whether there any failures which precluded the complete execution of the whole queue */
    public  boolean queueHasFailures() {

        // True if any response has a negative status. A request with no response does not count as
        // a failure.
        Iterator i = requests.iterator();
        while (i.hasNext()) {

            Object req = i.next();
            Object resp = responseMap.get(req);
            if (resp instanceof RPCResponse) {
		        if (((RPCResponse)resp).getStatus() < 0) return true;
            } else if (resp instanceof DSResponse) {
                if (((DSResponse)resp).getStatus() < 0) return true;
            }
        }
        return false;
    }

    /** Callback invoked if the outcome of the queue is all-or-nothing
     *  (eg if a rollback was required, or if the queue included one transactional operation) */
    protected void onFailure() throws Exception {
        onFailure(null);
    }

    /** Callback invoked if the outcome of the queue is all-or-nothing
     *  (eg if a rollback was required, or if the queue included one transactional operation)
     *  testDS is an optional hint indicating that we're only interested in processing responses for
     *   requests to this DS.
     *  @param testDS  DataSource testing for deliberate failure of a particular DS, or null
     */
    protected void onFailure(DataSource testDS) throws Exception {

        // The transaction can only be a failure if one of the requests which started it was
        //not successful.

        boolean transactionalFailure = false;
        // Decides whether the failure hit a transaction. Without testDS, only failed requests are
        // considered. A started request counts if it joined a transaction. An unstarted one counts
        // if its BasicDataSource would auto-join and either auto-start or follow an earlier update
        // in the queue. With testDS, every request on that DataSource counts, whatever its status.
        Iterator i = requests.iterator();
        while (i.hasNext()) {
            Object obj = i.next();
            if (!(obj instanceof DSRequest)) continue;
            DSRequest req = (DSRequest) obj;

            if (testDS != null && !req.getDataSource().getName().equals(testDS.getName())) continue;
            DSResponse resp = getResponse(req);
            //Did this request fail and was it part of a transaction, or was it on a DS which
            //joins a transaction by default in a queue which included prior updates?
            if (testDS == null &&
                (resp == null || resp.getStatus() >= 0)) continue;

            if (req.getRequestStarted()) {
                if (req.isPartOfTransaction()) {
                    transactionalFailure = true;
                    break;
                }
            } else if (req.getDataSource() instanceof BasicDataSource) {
                // only a BasicDataSource can auto-join a transaction
                BasicDataSource ds = (BasicDataSource)req.getDataSource();
                if (ds.shouldAutoJoinTransaction(req) && (ds.shouldAutoStartTransaction(req, true) ||
                                                          requestQueueIncludesPriorUpdate(req))) {
                    transactionalFailure = true;
                    break;
                }
            }
        }

        // Every DSResponse gets queueStatus -1. For a transactional failure, responses that
        // succeeded inside the transaction are downgraded so the client does not treat them as
        // committed.
        Iterator responseIterator = requests.iterator();
        while (responseIterator.hasNext()) {
            Object obj = responseIterator.next();
            if (obj instanceof DSRequest) {
                DSResponse resp = getResponse((DSRequest) obj);
                resp.setProperty("queueStatus", -1);

                if (transactionalFailure) {
                    DSRequest req = (DSRequest)obj;

                    if (testDS != null && testDS instanceof BasicDataSource && req.getDataSource() instanceof BasicDataSource) {
                        Object failedTransaction = ((BasicDataSource)testDS).getTransactionObject(req);
                        Object requestTransaction = ((BasicDataSource)req.getDataSource()).getTransactionObject(req);
                        // An identity check: with testDS, only requests sharing its transaction
                        // object are downgraded.
                        if (failedTransaction != requestTransaction) {
                            continue;
                        }
                    }
                    // only operations that joined the transaction are marked as failed
                    if (req.isPartOfTransaction() && resp != null &&
                        resp.getStatus() == DSResponse.STATUS_SUCCESS) {
                        resp.setStatus(DSResponse.STATUS_TRANSACTION_FAILED);
                    }
                }
            }
        }

        // Put the DataSource callbacks higher on the list than normal callbacks -
        // first notify DS callbacks, then other registered callbacks
        ArrayList list = new ArrayList();
        // Inserting at dsPosition keeps DataSources in registration order ahead of everything
        // else; for example, [A, ds1, B, ds2] becomes [ds1, ds2, A, B].
        int dsPosition = 0;
        for (Iterator it = callbacks.iterator(); it.hasNext();) {
            Object obj = it.next();
            if (obj instanceof DataSource) {
                list.add(dsPosition++, obj);
            } else {
                list.add(obj);
            }
        }

        i = list.iterator();
        while (i.hasNext()) {
            RPCManagerCompletionCallback callback = (RPCManagerCompletionCallback)i.next();

            // If we're only interested in the testDS, don't notify other DataSource callbacks
            if (testDS != null && callback instanceof DataSource &&
                !((DataSource)callback).getName().equals(testDS.getName())) {
                continue;
            }

            try {
                // Callbacks learn whether the failure involved a transaction. With testDS, an
                // exception goes back to the caller; without it, the remaining callbacks still
                // run.
                callback.onFailure(this, transactionalFailure);
            } catch (Exception e) {
                     // for a testDS, re-throw the exception so the caller can react to it
                     if (testDS == null) {
                         log.warn("Exception thrown during onFailure processing", e);
                     } else {
                         throw e;
                     }
            }
        }

    }

    /** Callback invoked if all good */
    protected void onSuccess() throws Exception {

        // queueStatus 0 marks every DSResponse as part of a successful queue.
        Iterator i = requests.iterator();
        while (i.hasNext()) {
            Object requestObj = i.next();
            if (requestObj instanceof DSRequest) {
                DSRequest dsRequest = (DSRequest) requestObj;
                DSResponse dsResponse = getResponse(dsRequest);
                dsResponse.setProperty("queueStatus", 0);
            }
        }

        // Collects "DataSource <name>" for a failed DataSource and the class name for any other
        // failed callback.
        List partialCommits = new ArrayList();

        // Keep notifying callbacks even if some of them throw; a failing DataSource callback
        // is then notified of failure for its transaction.

        // Put the DataSource callbacks higher on the list than normal callbacks
        ArrayList list = new ArrayList();
        int dsPosition = 0;
        for (Iterator it = callbacks.iterator(); it.hasNext();) {
            Object obj = it.next();
            if (obj instanceof DataSource) {
                list.add(dsPosition++, obj);
            } else {
                list.add(obj);
            }
        }

        // Same ordering as onFailure: DataSource callbacks first. Each callback runs even after an
        // earlier one has thrown.
        i = list.iterator();
        while (i.hasNext()) {
            RPCManagerCompletionCallback callback = (RPCManagerCompletionCallback)i.next();
            try {
                callback.onSuccess(this);
            } catch (Exception e) {

                String warning = "Exception thrown during onSuccess processing in class " + callback.getClass().getName();

                // If a DataSource failed during onSuccess, run failure processing for that DataSource
                if (callback instanceof DataSource) {
                    warning += " (DataSource " + ((DataSource) callback).getName() + ")" +
                            " - changes might not have been committed";
                    partialCommits.add("DataSource " + ((DataSource) callback).getName());
                    log.warn(warning, e);
                    try {
                        // Failure processing is limited to the failing DataSource's transaction.
                        // An error raised there is logged so the remaining callbacks still run.
                        onFailure((DataSource)callback);
                    } catch (Exception onFailureException) {
                         log.warn("Exception thrown during onFailure processing invoked to handle a " +
                                                "failure detected during onSuccess", onFailureException);
                    }
                } else {
                    partialCommits.add(callback.getClass().getName());
                    log.warn(warning, e);
                }
            }
        }

        // Thrown after every callback has run. completeResponse catches it and still writes the
        // responses.
        if (partialCommits.size() > 0) throw new PartialCommitException("Some callbacks failed during onSuccess" +
            " processing - changes might not have been committed.  Failing classes: " + partialCommits.toString());
    }

    /** Returns the response for the given DSRequest, or null */
    public DSResponse getResponse(DSRequest req) {
        // Null both when no response has been sent yet and when the response is an RPCResponse.
        Object resp = responseMap.get(req);
        if (resp instanceof DSResponse) return (DSResponse) resp;
        return null;
    }

    /** Finds the last DSResponse for the specified options */
    public DSResponse findLastResponse(String dsName, String opType) {
        return findResponse("last", dsName, opType);
    }

    /** Finds the first DSResponse for the specified options */
    public DSResponse findFirstResponse(String dsName, String opType) {
        return findResponse("first", dsName, opType);
    }

    /** Returns the response for the given RPCRequest, or null */
    public RPCResponse getResponse(RPCRequest req) {
        Object resp = responseMap.get(req);
        if (resp instanceof RPCResponse) return (RPCResponse) resp;
        return null;
    }

    /**
     * Enum settings come from the first DSRequest in the queue. The translator is left unchanged
     * if no DSRequest names a DataSource that can be found.
     */
    private JSTranslater setEnumProperties(JSTranslater jsTrans) throws Exception {

        // use first DataSource for enumTranslateStrategy
        Object requestObj = null;
        int i = 0;
        // Stops at the first DSRequest, or at the end of the queue.
        while (i < requests.size() && (!(requestObj instanceof DSRequest))){
            requestObj = requests.get(i);
            i++;
        }

        if (requestObj instanceof DSRequest) {
            String dsName = ((DSRequest)requestObj).getDataSourceName();
            if (dsName == null) return jsTrans;
            DataSource ds = DataSourceManager.getDataSource(dsName, ((DSRequest)requestObj));
            if (ds == null) return jsTrans;

            try {
                jsTrans.setEnumTranslateStrategy(ds.getEnumTranslateStrategy());
                jsTrans.setEnumOrdinalProperty(ds.getEnumOrdinalProperty());
                jsTrans.setEnumConstantProperty(ds.getEnumConstantProperty());
            } finally {
                DataSourceManager.freeDataSource(ds);
            }
        }

        return jsTrans;
    }

    /**
     * Builds a header parameter. Values of up to 78 chars come out as name=value, quoted if they
     * contain a special char. Longer values are split into numbered 78-char pieces, each quoted on
     * its own; for example, a 100-char fileName gives "fileName*0=<78 chars>; fileName*1=<22
     * chars>".
     */
    public String encodeParameter(String name, String value) {

        // Any of these chars forces the value or piece to be quoted.
        Pattern tspecials = Pattern.compile("[<()@,;:/?={} >\"\\[\\]\\t\\\\]");
        Matcher matcher = tspecials.matcher(value);

        // simplest / most common case: value is under 78 chars
        if (value.length() <= 78) {
            if (!matcher.find()) return name + "=" + value;
            else return name + "=" + "\"" + value + "\"";
        }

        int counter = 0;
        String returnVal = "";
        // The remainder after the loop is 1-78 chars long and always becomes the last numbered
        // piece.
        while (value.length() > 78) {
            String work = value.substring(0,78);
            matcher.reset(work);
            if (matcher.find()) work = "\"" + work + "\"";
            if (counter > 0) returnVal += "; ";
            returnVal += name + "*" + counter + "=" + work;
            counter++;
            value = value.substring(78);
        }
        matcher.reset(value);
        if (matcher.find()) value = "\"" + value + "\"";
        if (counter > 0) returnVal += "; ";
        returnVal += name + "*" + counter + "=" + value;
        return returnVal;
    }


    /**
     * Writes an HTML page whose onload reads the results textarea and runs jsCallback. The data is
     * written inside the TEXTAREA, between the markers when structured is true.
     */
    private void iframeWrite(Writer out, boolean structured, Object data)
        throws IOException, UnconvertableException
    {

        out.write("<HTML>\n");
        writeDocumentDomain(out);
        if (customHTML != null) out.write(customHTML);
        // jsCallback is XML-escaped because it sits inside a single-quoted attribute.
        out.write("<BODY ONLOAD='var results = document.formResults.results.value;" + StringEscapeUtils.escapeXml(jsCallback) + "'>");

        //generate content to hide the results textarea - get to the bottom of the document without scrolling
        out.write("<BR><BR><BR><BR><BR><BR><BR><BR><BR><BR><BR><BR><BR><BR><BR><BR><BR><BR>");
        out.write("<FORM name='formResults'><TEXTAREA readonly name='results'>\n");

        if (structured) out.write(structuredRPCStart);

        JSTranslater jsTrans = new JSTranslater();
        // The translated data is placed inside a TEXTAREA, hence the textarea quoting mode.
        jsTrans.quoteForTextArea();
        jsTrans.omitNullMapValues(omitNullMapValuesInResponse);
        jsTrans.enablePrettyPrinting(prettyPrintResponse);
        try {
            // Wrapped so that only the declared exception types leave this method.
            jsTrans = setEnumProperties(jsTrans);
        } catch (Exception e) {
            UnconvertableException uce = new UnconvertableException();
            uce.initCause(e);
            throw uce;
        }

        jsTrans.toJS(data, out);
        if (structured) out.write(structuredRPCEnd);
        out.write("</TEXTAREA>");
        out.write("</FORM>\n");
        out.write("</BODY></HTML>");
    }

    /**
     * Compared with the client's version in parseRequest outside devenv.
     */
    String serverVersion = config.getString("iscVersionNumber");
    boolean devenv = config.getBoolean("devenv", false);

    /**
     * Fills the queue from the request. Non-RPC requests are rejected, and an empty transaction
     * produces the retry page. The transaction must decode to a Map whose "operations" entry is a
     * List. Each Map holding both appID and operation becomes a DSRequest, and every other payload
     * becomes an RPCRequest.
     */
    private void parseRequest() throws Exception {

        // Without the isc_rpc or is_isc_rpc flag, no requests are added and construction fails.
        if (!isRPC(context.request)) throw new Exception("Non-RPC request ignored.");

        // outside devenv, warn about a client/server version mismatch
        String clientVersion = getClientVersion(context.request);
        // A mismatch only logs a warning; parsing goes on. A missing client version is reported as
        // "pre-5.5b2".
        if (!devenv && (clientVersion == null || !serverVersion.equals(clientVersion))) {
            if (clientVersion == null) clientVersion = "pre-5.5b2";
            log.warn("client/server version mismatch.  Client is version: " + clientVersion +
                     ", server is version: " + serverVersion + " - mixing different client/server versions is " +
                     "generally not supported.  If you've installed a more recent client version, " +
                     "try clearing the browser cache and reloading the page.");
        }

        // A query string that can't be parsed leaves an empty map, so the parameter lookup below
        // still runs.
        Map queryParamsMap  = new HashMap();
        try {
            queryParamsMap = ServletTools.parseQueryString(context.request.getQueryString());
        } catch (Exception e) {
            log.error("caught exception parsing queryParams", e);
        }

        // The query string takes precedence over request parameters.
        String rawTransactionData = (String)queryParamsMap.get("_transaction");

        // if the transaction data isn't provided in the queryParams, try checking the parameter object
        if (rawTransactionData == null) {
            rawTransactionData = context.request.getParameter("_transaction");
        }

        // An empty transaction is answered with a script asking the client to retry the operation,
        // and construction then stops.
        if (rawTransactionData == null || rawTransactionData.equals("")) {

            // No transaction data: log debug information and ask the client to retry
            Writer out = context.out();
            ServletTools.sendHTMLStart(out);
            log.warn("Detected zero-length IDA transaction, asking client to retry.");
            log.warn("Outputting extra debug information:");
            log.warn(context.getCookiesAsString());
            log.warn(context.getHeadersAsString());
            try {
                log.warn(context.getParamsAsString());
            } catch(Exception e) {
                log.warn("Couldn't log params", e);
            }
            writeDocumentDomain(out);
            out.write("<SCRIPT>");
            out.write("parent.isc.RPCManager.retryOperation(window.name);");
            out.write("</SCRIPT>");
            ServletTools.sendHTMLEnd(out);
            out.flush();
            // Commits the retry page before the exception, so the client receives it even though
            // the RPCManager is never built.
            context.response.flushBuffer();
            // processRequest returns quietly on this exception.
            throw new ClientMustResubmitException("");
        }


        Object transactionData = null;
        // A leading "{" after trimming means JSON. Anything else is parsed as XML.
        if (rawTransactionData.trim().startsWith("{")) {
            transactionData = JSTranslater.instance().fromJS(rawTransactionData);
        } else {
            transactionData = XML.toDSRecords(new StringReader(rawTransactionData));
        }

        if (!(transactionData instanceof Map)) throw
                new Exception("Invalid transaction format: " +
                        (transactionData == null ? "null" : transactionData.getClass().getName()) );

        transaction = (Map) transactionData;
        jsCallback =  (String) transaction.get("jscallback");
        transactionNum = (Long) transaction.get("transactionNum");

        Boolean nullValuesHandling =  (Boolean) transaction.get("omitNullMapValuesInResponse");
        // The flag in the transaction overrides the config default for this response.
        if (nullValuesHandling != null) omitNullMapValuesInResponse(nullValuesHandling);

        Object operationData = transaction.get("operations");
        if (!(operationData instanceof List)) throw new Exception("Invalid 'operations' format" +
                                (operationData.getClass().getName()));

        List operations = (List) operationData;
        // One-based, used only to number requests in the debug log.
        int requestNum = 0;

        log.debug("Processing " + operations.size() + " requests.");

        Iterator i = operations.iterator();
        while (i.hasNext()) {
            requestNum++;
            Object payload = i.next();
            if (payload instanceof Map) {
                // A Map missing either appID or operation falls through and becomes the data of an
                // RPCRequest.
                Map m = (Map) payload;

                // Is this a datasource request ?
                if ((m.get("appID") != null) && (m.get("operation") != null)) {

                    // Translate 'where' clause to 'criteria'
                    Object criteria = m.remove("where");
                    // "where" is removed and, when present, replaces any "criteria"; for example,
                    // {"where": X} becomes {"criteria": X}.
                    if (criteria != null) m.put("criteria",criteria);

                    DSRequest dsRequest = new DSRequest(m, context);
                    dsRequest.rpc = this;


                    // noNullUpdates applies to a BasicDataSource; any other DataSource leaves ds null
                    BasicDataSource ds = dsRequest.getDataSource() instanceof BasicDataSource
                            ? (BasicDataSource)dsRequest.getDataSource() : null;

                    // noNullUpdates handling: null values of 'text' fields in criteria and values
                    // are replaced by empty strings

                    if (ds != null) {

                        // Applies only when the BasicDataSource's config sets noNullUpdates. Null
                        // entries for fields that are not in the DataSource stay null.
                        if (DataTools.getBoolean(ds.getConfig(), "noNullUpdates")) {
                            Iterator keys = m.keySet().iterator();
                            while (keys.hasNext()) {
                                Object key = keys.next();
                                if ((key.equals("criteria") || key.equals("values"))) {
                                    Map values = (Map)m.get(key);
                                    Iterator vKeys = values.keySet().iterator();
                                    while (vKeys.hasNext()) {
                                        String vKey = (String)vKeys.next();
                                        Object value = values.get(vKey);
                                        if (value == null) {

                                            DSField field = ds.getField(vKey);
                                            if (field != null && ds.getSimpleBaseType(field.getType()).equals("text")) {
                                                // Replacing the value of an existing key is not a
                                                // structural change, so it is allowed while
                                                // iterating keySet.
                                                values.put(vKey, "");
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // If authentication enabled in this webapp, get authenticated userId from request if available
                    Boolean auth = (Boolean)context.request.getAttribute("_isc_authenticationEnabled");
                    // A userId is set only when the attribute is Boolean.TRUE and a username is
                    // found. Otherwise the request keeps whatever userId it was built with.
                    if (Boolean.TRUE.equals(auth)) {
                        String user = Authentication.getUsername(context);
                        if (user != null) {
                            dsRequest.setUserId(user);
                        }
                    }
                    // Truncation example: with a limit of 1024, a 1500-char payload logs its first
                    // 1024 chars and a note of 476 more.
                    if (log.isDebugEnabled() && maxRequestDebugLength != 0) {
                        String payloadString = DataTools.prettyPrint(m);
                        if (maxRequestDebugLength > 0 && payloadString.length() > maxRequestDebugLength) {
                            payloadString = payloadString.substring(0,maxRequestDebugLength) +
                                            "....[truncated " +
                                            (payloadString.length() - maxRequestDebugLength) +
                                            "bytes - to change, set config param RPCManager.maxRequestDebugLength" +
                                            " to desired max bytes (in server.properties)" +
                                            " - zero disables/negative value allows arbitrary length messages].";
                        }
                        log.debug("Request #" + requestNum + " (DSRequest) payload: " + payloadString);
                    }
                    // Skips the RPCRequest path so a datasource payload is never added twice.
                    addRequest(dsRequest);
                    continue;
                }

            }

            // The client encodes null and empty-string payloads as "__ISC_NULL__" and
            // "__ISC_EMPTY_STRING__"; replace them with real null / empty values.
            if (payload instanceof String) {
                if ("__ISC_NULL__".equals(payload)) {
                    payload = null;
                } else if ("__ISC_EMPTY_STRING__".equals(payload)) {
                    payload = "";
                }
            }

            if (log.isDebugEnabled() && maxRequestDebugLength != 0) {
                String payloadString = DataTools.prettyPrint(payload);
                if (maxRequestDebugLength > 0 && payloadString.length() > maxRequestDebugLength) {
                    payloadString = payloadString.substring(0,maxRequestDebugLength) +
                                    "....[truncated " +
                                    (payloadString.length() - maxRequestDebugLength) +
                                    "bytes - to change, set config param RPCManager.maxRequestDebugLength" +
                                    " to desired max bytes (in server.properties)" +
                                    " - zero disables/negative value allows arbitrary length messages].";
                }
                log.debug("Request #" + requestNum + " (RPCRequest) data: " + payloadString);
            }
            // After substitution the payload may be null or any decoded value.
            RPCRequest rpcRequest = new RPCRequest(payload, context);
            rpcRequest.rpc = this;
            addRequest(rpcRequest);
        }

    }


    /**
     * Creates the list on first use. Order of addition is the order of execution and of output, so
     * custom parsers must add requests in queue order.
     */
    public void addRequest(DSRequest req) {
        if (requests == null) requests = new ArrayList();
        requests.add(req);
    }

    public void addRequest(RPCRequest req) {
        if (requests == null) requests = new ArrayList();
        requests.add(req);
    }

    public Long getTransactionNum() {
        return transactionNum;
    }

    /**
     * Servlet entry point. A resubmit request returns normally. Any other Throwable is logged and
     * sent as a servlet error. The timer, thread logging and buffer flush are handled in finally
     * for every outcome.
     */
    public static void processRequest(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException {
        RequestTimer requestTimer = new RequestTimer(request);

        RPCManager rpc = null;

        try {
            //make sure a logging context is set up
            RequestContext.instance(request, response);
            try {
                // A null servlet is passed through to RequestContext.instance.
                rpc = new RPCManager(null, request, response);
            }
            catch (ClientMustResubmitException cmre) {
                // the client has been asked to resubmit; not an error condition
                return;
            }
            rpc.processRPCTransaction();
        }
        catch (Throwable e) {
            // Logging is turned back on first, so the error is recorded even when this request
            // asked for logging off.
            Logger.observeThread();
            log.error("Error processing RPC Request: ", Reflection.getRealTargetException(e));
            ServletTools.handleServletError(response, " top-level exception", e);
        }
        finally {
            requestTimer.stop();
            Logger.observeThread();
            try {
                // An IOException here, such as from a closed client connection, is ignored so it
                // does not mask the outcome.
                response.flushBuffer();
            } catch (IOException ioe) {
                //ignore
            }
        }
    }

    /**
     * Executes the queue in order and sends each response as it finishes. The last send writes the
     * whole transaction.
     */
    public void processRPCTransaction() throws Exception {

        log.info("Performing " + requestCount() + " operation(s)");
        Iterator i = getRequests().iterator();
        while (i.hasNext()) {
            Object request = i.next();

            if (request instanceof RPCRequest) {
                RPCRequest rpcRequest = (RPCRequest) request;
                // An exception from an RPCRequest propagates and stops the queue.
                send( rpcRequest, rpcRequest.execute());

            } else {
                DSRequest dsRequest = (DSRequest) request;
                try {
                    send( dsRequest, dsRequest.execute());
                } catch (Exception e) {
                    // A failed DSRequest becomes a failure response so the queue keeps going.
                    // Logging is forced on so the error is recorded, and a failure while building
                    // the log message is swallowed.
                    Logger.observeThread();
                    try {
                        log.error("Error executing operation: " + dsRequest.getOperation(), e);
                    } catch (Exception e1) { }
                    
                    sendFailure(dsRequest, e);
                }
            }
        }
    }

    public DataSource getDataSource(String dsName) throws Exception {
        return getDataSource(dsName, null);
    }

    private List dataSourcesToFree = new ArrayList();
    private Boolean authenticated;
    private List userRoles;

    /**
     * A DataSource obtained here is remembered so freeDataSources can release it. The caller must
     * call freeDataSources.
     */
    public DataSource getDataSource(String dsName, DSRequest dsRequest) throws Exception {
        DataSource ds = DataSourceManager.getDataSource(dsName, dsRequest);
        if (ds != null) dataSourcesToFree.add(ds);
        return ds;
    }
    /**
     * Frees every DataSource obtained through getDataSource.
     */
    public void freeDataSources() throws Exception {
        Iterator i = dataSourcesToFree.iterator();
        while (i.hasNext()) DataSourceManager.free((DataSource) i.next());
    }

    /**
     * Applies the use of transaction chaining and/or global variable substitution to modify
     * the dsRequest based on response values from previous operations in the transaction or
     * global defined values.  The processing here is dependent upon the contents of the
     * operationBindings defined for the request's DataSource.
     */
    public void applyEarlierResponseValues(DSRequest dsReq) throws Exception {

        // Marks the queue as started. From here on, setTransactionPolicy throws.
        requestProcessingStarted = true;

        // For all transactions allow access to the standard variables defined
        Date currentDate = new Date();
        addToTemplateContext("currentDate", currentDate);
        // currentDate is refreshed on every call, but transactionDate is fixed by the first
        // request processed in the transaction.
        if (getFromTemplateContext("transactionDate") == null) {
            addToTemplateContext("transactionDate", currentDate);
        }

        // We have nothing to do if a DataSource has not been specified
        DataSource ds = dsReq.getDataSource();
        if (ds == null) return;

        // We have nothing to do for this specific request
        // if there is no transaction chaining binding defined
        String opType = dsReq.getOperationType();
        String opId = dsReq.getOperationId();
        Map opBinding = ds.getOperationBinding(opType, opId);
        if (opBinding == null) return;

        Object criteriaObj = opBinding.get("criteria");
        Object valuesObj = opBinding.get("values");
        if ((criteriaObj == null) && (valuesObj == null)) return;

        // The standard Velocity context for this request is shared by both criteria and values
        // below.
        Map params = Velocity.getStandardContextMap(dsReq);

        // Process all defined transaction chaining to build the appropriate criteria
        if (criteriaObj != null) {
            List criteria;
            // An operation binding may hold a single map or a list of maps.
            if (criteriaObj instanceof List) criteria = (List)criteriaObj;
            else {
                criteria = new ArrayList();
                criteria.add(criteriaObj);
            }
            Iterator i = criteria.iterator();
            while (i.hasNext()) {
                Map map = (Map)i.next();
                String fieldName = (String)map.get("fieldName");
                Object value = map.get("value");
                if (fieldName == null || value == null) continue;
                // Strings are evaluated as Velocity templates and other values are used as they
                // are. The result overwrites any existing entry.
                Object evaluation = value instanceof String ? Velocity.evaluate((String)value, params) : value;
                dsReq.getCriteria().put(fieldName, evaluation);
            }
        }

        // Process all defined transaction chaining to build the appropriate values
        if (valuesObj != null) {
            List values;
            if (valuesObj instanceof List) values = (List)valuesObj;
            else {
                values = new ArrayList();
                values.add(valuesObj);
            }
            Iterator i = values.iterator();
            while (i.hasNext()) {
                Map map = (Map)i.next();
                String fieldName = (String)map.get("fieldName");
                Object value = map.get("value");
                if (fieldName == null || value == null) continue;
                Object evaluation = value instanceof String ? Velocity.evaluate((String)value, params) : value;
                dsReq.getValues().put(fieldName, evaluation);
            }
        }
    }

    /**
     * Finds the first or last response that matches the dsName and opType. If
     * both dsName and opType are null, then the first or last indicates the
     * first (or last) response in the transaction. If either are defined this
     * is treated as an additional criteria for the search.  Returns null if
     * there is no matching response.
     */
    public DSResponse findResponse(String firstOrLast, String dsName, String opType) {

        // The current request is the first DSRequest that has no response yet
        DSRequest thisDSReq = null;
        // The current request is the first DSRequest that has no response yet.
        Iterator i = requests.iterator();
        while (i.hasNext()) {
            Object obj = i.next();
            if ((obj instanceof DSRequest) && (responseMap.get(obj) == null)) {
                thisDSReq = (DSRequest)obj;
                break;
            }
        }

        // On the first request there is nothing earlier to chain from.
        if (thisDSReq == requests.get(0)) {
            log.debug("Transaction chaining invoked on first request, ignoring");
            return null;
        }

        int loop, inc, stop;
        // "last" scans backwards starting just before the current request; for example, in [A, B,
        // C(current), D] it checks B and then A. Any other value than "first" is treated as
        // "last".
        if (!firstOrLast.equals("first")) {
            // Start at the end of the request list, end on the valid request
            // previous to the current request.
            loop = requests.size()-1;
            inc = -1;
            stop = -1;

            // Skip back past "this" request
            for ( ; loop != stop; loop--) {
                // The loop stops at the current request; the decrement below steps past it.
                Object dsReq = requests.get(loop);
                if (dsReq == thisDSReq) {
                    loop--;
                    break;
                }
            }
        } else {
            // We use the fact that the first dsRequest we find is declared the winner
            loop = 0;
            inc = 1;
            stop = requests.size();
        }

        // A "first" search can reach the current request itself, whose null response leads to the
        // warning below.
        for (; loop != stop; loop += inc) {

            if (!(requests.get(loop) instanceof DSRequest)) continue;
            DSRequest dsReq = (DSRequest) requests.get(loop);

            if ((dsName == null) || dsName.equals(dsReq.getDataSourceName())) {
                if ((opType == null) || opType.equals(dsReq.getOperationType())) {

                    DSResponse dsResp = (DSResponse) responseMap.get(dsReq);
                    // A match with no response is reported, and the search stops rather than
                    // continuing to look.
                    if (dsResp == null) {
                        log.warn("Found null DSResponse mapped to valid-looking DSRequest when searching for " +
                                 firstOrLast + " operation on DataSource " + dsName + " with operation type " +
                                 opType + ". Maybe requests have been run out of order?");
                        return null;
                    }
                    return dsResp;
                }
            }
        }
        log.warn("Could not find a suitable dsRequest searching for " +
                 firstOrLast + " operation on DataSource " + dsName + " with operation type " +
                 opType);
        return null;
    }

    /** Finds the first or last data response for the specified options */
    public Object findResponseData(String firstOrLast, String dsName, String opType) {

        Object data = null;
        DSResponse dsResponse = findResponse(firstOrLast, dsName, opType);
        if (dsResponse != null) data = dsResponse.getData();
        if (data == null) {
            log.warn("Found null dsResponse.data when searching for " + firstOrLast +
                     " operation on DataSource " + dsName + " with operation type " +
                     opType + ". Looks like the operation does not return anything.");
            return null;
        }
        // A list yields its first record, and an empty list yields null.
        if (data instanceof List) data = ((List) data).isEmpty() ? null : ((List) data).get(0);
        return data;
    }
    
    /**
     * Returns a multivalue boolean. If RPCManager has been explicitly told what to do, returns that.
     * Otherwise returns <code>null</code> to indicate no explicit authentication decision has been made in this
     * request
     */
    public Boolean getAuthenticated() {
        return authenticated; 
    }

	public void setAuthenticated(boolean authenticated) {
        this.authenticated = new Boolean(authenticated);
    }

    public void setAuthenticated(Boolean authenticated) {
        this.authenticated = authenticated;
    }

    public List getUserRoles() {
        return userRoles;
    }

    /**
     * Entries are trimmed, so "admin, user" gives ["admin", "user"]. An empty string gives one
     * empty role.
     */
    public void setUserRoles(String roles) {
        this.userRoles = new ArrayList();
        String[] rolesArray = roles.split(",");
        for (int i = 0; i < rolesArray.length; i++) {
            userRoles.add(rolesArray[i].trim());
        }
    }

    public void setUserRoles(List roles) {
        this.userRoles = roles;
    }

    private Map attributes = new HashMap();

    public Object getAttribute(String key) {
        return attributes.get(key);
    }

    public void setAttribute(String key, Object value) {
        attributes.put(key, value);
    }
    
    public void removeAttribute(String key) {
        attributes.remove(key);
    }

    protected Set callbacks = new LinkedHashSet();

    /**
     * LinkedHashSet keeps registration order, which onSuccess and onFailure follow within each
     * group. Registering the same callback again has no effect.
     */
    public void registerCallback(RPCManagerCompletionCallback callback) {
        if (!callbacks.contains(callback)) callbacks.add(callback);
    }

    protected int transactionPolicy = 0;
    protected boolean requestProcessingStarted = false;

    public int getTransactionPolicy() {
        return transactionPolicy;
    }

    /**
     * Must be called before applyEarlierResponseValues runs for any request.
     */
    public  void setTransactionPolicy(int tp) throws QueueAlreadyStartedException {
        if (requestProcessingStarted){
            throw new  QueueAlreadyStartedException("Queue processing has started; transaction policy cannot be changed");
        }
        transactionPolicy = tp;
    }

    /**
     * True if req itself is a modification or any request before it in the queue is. Requests
     * after req are ignored.
     */
    public boolean requestQueueIncludesPriorUpdate(DSRequest req) {
        return _requestQueueIncludesPriorUpdate(req);
    }

    /**
     * With null, the first check fails inside its try and no element equals null, so the whole
     * queue is scanned.
     */
    public boolean requestQueueIncludesUpdates() {
        return _requestQueueIncludesPriorUpdate(null);
    }

    private boolean _requestQueueIncludesPriorUpdate(DSRequest req) {
        //is the current request itself a modification request?
        try {
            // An exception while checking a request counts as "not a modification".
            if (req.getDataSource().isModificationRequest(req)) return true;
        } catch (Exception e) { }

        Iterator i = requests.iterator();
        while (i.hasNext()) {
            Object requestObj = i.next();
            // Reaching req ends the scan, so only earlier requests count.
            if (requestObj.equals(req)) return false;
            if (requestObj instanceof DSRequest) {
                DSRequest request = (DSRequest) requestObj;
                try {
                    if (request.getDataSource().isModificationRequest(request)) {
                        return true;
                    }
                } catch (Exception e) { }
            }
        }

        return false;
    }

}
