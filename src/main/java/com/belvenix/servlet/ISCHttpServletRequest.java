package com.belvenix.servlet;

import com.belvenix.auth.IAuthenticator;
import com.belvenix.base.Config;
import com.belvenix.io.IByteCounter;
import com.belvenix.log.Logger;
import com.belvenix.util.DataTools;

import java.io.UnsupportedEncodingException;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

/**
* An HttpServletRequest wrapper used to transparently cope with a multipart
* request in which there is a mixture of text and binary request parameters,
* which cannot be reliably treated as a key-value paired dataset when
* backed-by a parse of the inputstream.
*/

public class ISCHttpServletRequest extends HttpServletRequestWrapper {

    private static Logger log = new Logger(ISCHttpServletRequest.class.getName());

    private static Config config = Config.getGlobal();

    boolean requestParsed = false;
    Map stringParams;
    Map allParams;
    Map fileParams;
    Map queryParams;
    Map<String, List<ISCFileItem>> fileParamsMulti;
    boolean requestIsMultipart;
    List fileItemParts;
    Exception parseException;
    Principal principal;

    public ISCHttpServletRequest(HttpServletRequest request) throws Exception {
        super(request);
        resetState();
    }

    public void setRequest(ServletRequest request) {
        ServletRequest previous = getRequest();
        super.setRequest(request);
        // Parse caches are cleared only when a different request object is wrapped; setting the
        // same request again keeps the parsed state.
        if (request != previous) resetState();
    }

    public void resetState() {
        requestParsed = false;
        fileParamsMulti = null;
        queryParams = null;
        fileParams = null;
        allParams = null;
        stringParams = null;
        // Starts as an empty list, so the getters work on non-multipart requests and after a
        // failed parse.
        fileItemParts = new ArrayList();
        requestIsMultipart = ServletFileUpload.isMultipartContent(getHttpServletRequest());
    }

    public Map getQueryParams() {
        if (queryParams == null) {
            try { queryParams = ServletTools.parseQueryString(getHttpServletRequest().getQueryString()); }
            catch (Exception e) { log.error("caught exception parsing queryParams", e); queryParams = new HashMap(); }
        }
        return queryParams;
    }

    public String getQueryParameter(String paramName) {
        return (String)getQueryParams().get(paramName);
    }

    // parsed param maps

    // include query-params
    public Map getParams() throws Exception {
        if (allParams == null) {
            // File items are listed first in the union; which value wins on a duplicate key
            // depends on DataTools.mapUnion.
            allParams = DataTools.mapUnion(getFileParams(), getStringParams());
        }

        return allParams;
    }

    // include request-params and query-params
    public Map getStringParams() throws Exception {
        if (stringParams == null) {
            parseRequest();

            // get url parameters (query parameters and post parameters) as a map
            stringParams = ServletTools.paramsToMap(getHttpServletRequest());

            // iterate over fileItemParts, extracting any form parameters and
            // putting them in the map.  We use whatever list of fileItemParts
            // are present, even if there's a file upload error, such as an
            // invalid mime type
            Iterator i = fileItemParts.iterator();
            while (i.hasNext()) {
                FileItem item = (FileItem)i.next();
                if (item.isFormField()) {
                    // put single-valued request parameters (equivalent to what getParameter() returns)
                    String fieldName = item.getFieldName();
                    // parse correctly into UTF-8 before putting it in the stringParams
                    String value = null;
                    try {
                        // Form fields are decoded as UTF-8 regardless of the servlet encoding; a
                        // later field with the same name replaces an earlier one.
                        value = item.getString("UTF-8");
                    } catch (UnsupportedEncodingException uee) {
                        log.warn("Can't parse field '"+ fieldName +" using UTF-8 encoding, trying default");
                        value = item.getString();
                    }

                    stringParams.put(fieldName, value);
                }
            }
        }
        return stringParams;
    }

    // file request-params only
    public Map getFileParams() throws Exception {
        return getFileParams(null);
    }

    // file request-params only
    public Map getFileParams(List errors) throws Exception {
        // Cached after the first call, so an errors list passed on later calls is not used by this
        // getter.
        if (fileParams == null) {
            parseRequest(errors);
            fileParams = new HashMap();

            Iterator i = fileItemParts.iterator();
            while (i.hasNext()) {
                FileItem item = (FileItem)i.next();
                if (!item.isFormField()) {
                    // A later file with the same field name replaces an earlier one;
                    // getFileParamsMulti keeps all of them.
                    fileParams.put(item.getFieldName(), item);
                }
            }
        }
        return fileParams;
    }


    // request-params only, and part of a multivalued multipart/form request
    public Map<String, List<ISCFileItem>> getFileParamsMulti(List errors)
        throws Exception
    {
        if (fileParamsMulti == null) {
            parseRequest(errors);
            fileParamsMulti = new HashMap();

            // group the uploaded files by field name
            Iterator i = fileItemParts.iterator();
            while (i.hasNext()) {
                FileItem item = (FileItem)i.next();
                if (!item.isFormField()) {
                    List<ISCFileItem> itemList = fileParamsMulti.get(item.getFieldName());
                    if (itemList == null) {
                        itemList = new ArrayList<ISCFileItem>();
                        fileParamsMulti.put(item.getFieldName(), itemList);
                    }
                    // The cast works only because ISCFileItemFactory creates the items; items from
                    // any other factory would throw ClassCastException.
                    itemList.add((ISCFileItem)item);
                }
            }
        }
        return fileParamsMulti;
    }

    public HttpServletRequest getHttpServletRequest() {
        return (HttpServletRequest)getRequest();
    }

    /**
    * Does the current request have an enctype of multipart/form-data?  Note that
    * if there are no multipart parameters, a multipart/form-data request will 
    * operate like an x-www-form-urlencoded request.
    */
    public boolean isMultipart() {
        return requestIsMultipart;
    }

    /**
    * Parses a multipart request; a failure while parsing is recorded and
    * available via <code>getAbortReason()</code>.
    */
    public void parseRequest() throws Exception {
        parseRequest(null);
    }

    public void parseRequest(List errors) throws Exception {
        if (!isMultipart()) return;
        // Parsing happens once; a later call with errors only attaches them to the already parsed
        // items.
        if (requestParsed) {
            // We've already parsed this request once, but the caller wants to 
            // notify a validation error, so we add the errors to all
            // ISCFileItems, each of whom should return it.
            // In the case of multivalued request-params, this means an
            // erroneous multivalued param will store an instance of the
            // validation error for each value.
            if (errors != null && errors.size() > 0) {
                Iterator i = fileItemParts.iterator();
                while (i.hasNext()) {
                    ISCFileItem fileItem = (ISCFileItem)i.next();
                    List allErrors = fileItem.getErrors();
                    // Where an item has no errors yet, the caller's list is stored itself, so
                    // later additions to that item's errors also change the caller's list.
                    if (allErrors == null) allErrors = errors;
                    else allErrors.addAll(errors);
                    fileItem.setErrors(allErrors);
                }
            }
            return;
        }

        long contentLength = getHttpServletRequest().getContentLength();

        // parse the query string for the formID parameter, used for
        // upload progress monitoring.
        Map queryParams = ServletTools.parseQueryString(
            getHttpServletRequest().getQueryString());
        // formID keys the byte counter that tracks upload progress; it may be null when the query
        // string omits it.
        String formID = (String)queryParams.get("formID");
        IByteCounter byteCounter = new SessionByteCounter(
            getHttpServletRequest(), contentLength, formID, errors);

        // use our factory for creating ISCFileItems
        FileItemFactory factory = new ISCFileItemFactory(byteCounter);

        ServletFileUpload upload = new ServletFileUpload(factory);
        upload.setHeaderEncoding("UTF-8");

        // per-file and total size limits; -1 means no maximum.
        String maxFileSize = config.getString("fileUpload.maxFileSize", "-1");
        String maxTotalSize = config.getString("fileUpload.maxSize", "-1");
        // A non-numeric config value throws NumberFormatException out of this method, before any
        // parsing is done.
        upload.setSizeMax(Long.parseLong(maxTotalSize));
        upload.setFileSizeMax(Long.parseLong(maxFileSize));

        try {

            // requestParsed stays false on failure, so a later call parses again.
            fileItemParts = upload.parseRequest(getHttpServletRequest());
            requestParsed = true;

        } catch (Exception fue) {
            // We preserve the parseException, as an invalid file will raise this
            // and we don't wish to abort processing, but neither simply
            // swallow the exception.
            parseException = fue;
        }
    }

    /**
    * @return true if an error was encountered parsing the request (for example,
    * reading files: exceeding file size limits, etc)
    */
    public boolean isAborted() {
        return parseException != null;
    }

    public Exception getAbortReason() {
        return parseException;
    }

    /**
    * @return a file named by fieldName, or null if none present.
    */
    public ISCFileItem getUploadedFile(String fieldName)
        throws Exception {
        return getUploadedFile(fieldName, null);
    }

    public ISCFileItem getUploadedFile(String fieldName, List errors)
        throws Exception {
        // Non-multipart requests never carry files, so no parse is attempted.
        if (!isMultipart()) return null;

        List<ISCFileItem> list = getUploadedFiles(fieldName, errors);
        
        // Return only the first.
        if (list != null && list.size() > 0)
            return list.get(0);
        else
            return null;
    }

    /**
    * @return a list of files named by fieldName, or null if none present.
    */
    public List<ISCFileItem> getUploadedFiles(String fieldName) throws Exception {
        return getUploadedFiles(fieldName, null);
    }

    /**
    * @return a list of files named by fieldName, or null if none present.
    */
    public List<ISCFileItem> getUploadedFiles(String fieldName, List errors)
        throws Exception {
        if (!isMultipart()) return null;

        Map<String, List<ISCFileItem>> map = getFileParamsMulti(errors);
        return map.get(fieldName);
    }

    /**
    * gets a single-valued request parameter.  This is a common
    * combination of <code>ServletRequest.getParameter()</code> and
    * <code>ServletRequest.getQueryString()</code>.  If the requested parameter is
    * multi-valued, only the first value will be returned.  See
    * <code>getParameterValues</code> for multi-valued parameters.
    */
    public String getParameter(String name) {
        Object param = null;
        try {
            param = getStringParams().get(name);
        } catch (Exception e) {
            log.error("getParameter()", e);
            return null;
        }

        // A name missing from the parsed map falls back to the wrapped request's own getParameter.
        if (param == null) {
            // If there's no parsed parameter, reattempt the search
            // using the default implementation of request.getParameter().
            return getHttpServletRequest().getParameter(name);
        } else if (param instanceof String) {
            return (String)param;
        } else {
            log.warning("Parameter " + name + " is multivalued, but is being fetched as single-valued");
            // List values return their first element, matching the servlet getParameter contract.
            return (String)((List)param).get(0);
        }
    }

    /**
    * Returns an <code>Enumeration</code> of <code>String</code> objects containing the 
    * names of the parameters contained in this request.
    *
    * @return an <code>Enumeration</code> of <code>String</code> objects,
    * each <code>String</code> containing the name of a request parameter; or
    * null if the parameters could not be read
    */
    public Enumeration getParameterNames() {
        try {
            // The Hashtable copy throws NullPointerException on any null key or value; that is
            // caught below and null is returned.
            return new Hashtable(getStringParams()).keys();
        } catch (Exception e) {
            log.error("getParameterNames()", e);
            return null;
        }
    }

    /**
    * gets request parameter values.  This is a common combination of
    * {@link com.belvenix.servlet.ISCHttpServletRequest#getParameter ISCHttpServletRequest.getParameter} and
    * {@link javax.servlet.ServletRequest#getParameterValues ServletRequest.getParameterValues}.
    *
    * @return an array of <code>java.lang.String</code> objects containing
    * all of the values the given request parameter has, or
    * <code>null</code> if the parameter does not exist.
    */
    public String[] getParameterValues(String name) {
        try {
            Object params = getStringParams().get(name);

            if (params == null) return null;
            else if (params instanceof List) {
                // get ISCRequest multipart parameters as a String[]
                return DataTools.listToStringArray((List)params);
            } else {
                // get ISCRequest single-part parameter as a String[]
                String result[] = {params.toString()};
                return result;
            }
        } catch (Exception e) {
            log.error("getParameterValues()", e);
            return null;
        }
    }

    boolean principalHasBeenSet = false;

    /**
    * Sets the principal returned by <code>getUserPrincipal()</code>.
    */
    public void setUserPrincipal(Principal principal) {
        this.principal = principal;
        // The flag allows an explicit null principal, which stops fallback to the authenticator or
        // the container.
        principalHasBeenSet = true;
    }

    /**
    * @copydoc javax.servlet.http.HttpServletRequest::getUserPrincipal
    */
    public Principal getUserPrincipal() {
        if (principalHasBeenSet)
            return principal;
        else if (authenticator != null && context != null) {
            // An authenticator failure is reported as no user, not as an error.
            try {
                return authenticator.getUser(context);
            } catch (Exception e) {
                return null;
            }
        } else {
            return super.getUserPrincipal();
        }
    }

    /**
    * @copydoc javax.servlet.http.HttpServletRequest::getRemoteUser
    */
    public String getRemoteUser() {
        if (principalHasBeenSet) {
            return principal == null ? null : principal.getName();
        } else if (authenticator != null && context != null) {
            try {
                // A null user from the authenticator throws here and is also reported as null.
                return authenticator.getUser(context).getName();
            } catch (Exception e) {
                return null;
            }
        } else {
            return super.getRemoteUser();
        }
    }

    protected RequestContext context;
    protected IAuthenticator authenticator;

    /**
    * Sets the RequestContext and IAuthenticator used to resolve the user
    * principal and remote user.
    */
    public void setPrincipalContext(RequestContext context, IAuthenticator authenticator) {
        this.context = context;
        this.authenticator = authenticator;
    }

}
