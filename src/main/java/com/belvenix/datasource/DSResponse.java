package com.belvenix.datasource;

import com.belvenix.base.Const;
import com.belvenix.js.IBeanFilter;
import com.belvenix.js.JSONFilter;
import com.belvenix.log.Logger;
import com.belvenix.rpc.RPCResponse;
import com.belvenix.util.ErrorMessage;
import com.belvenix.util.ErrorReport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * <p>
 * A DSResponse contains a DataSource's response to a DSRequest, with
 * API for conveniently packaging data and errors.
 * 
 * <p>
 * Topics specific to DSResponse
 * 
 * <p>
 * <blockquote><dl>
 * 
 * <dt>requestConnectionClose()</dt><dd>
 * Request that the connection should be closed.</dd>
 * 
 * <dt>addError()</dt><dd>
 * Adds an error message for a field to the error report of this response.
 * This also causes status to be set to STATUS_VALIDATION_ERROR.
 * </dd>
 * </dl></blockquote>
 * 
 * 
 */
public class DSResponse extends com.belvenix.rpc.BaseResponse {

	private static Logger log =
		new Logger(DSResponse.class.getName());

    /** Status Code constants. */
    public static final int STATUS_SUCCESS = RPCResponse.STATUS_SUCCESS;
    public static final int STATUS_FAILURE = RPCResponse.STATUS_FAILURE;
    public static final int STATUS_LOGIN_INCORRECT = -5;
    public static final int STATUS_MAX_LOGIN_ATTEMPTS_EXCEEDED = -6;
    public static final int STATUS_LOGIN_REQUIRED = -7;
    public static final int STATUS_LOGIN_SUCCESS = -8;
    public static final int UPDATE_WITHOUT_PK = -9;
    public static final int STATUS_TRANSACTION_FAILED = -10;
    public static final int STATUS_VALIDATION_ERROR = Const.VALIDATION_ERROR;

	/**
	 * Everything sent to the client lives in this map; getJSResponse returns it as is, so keys set
	 * here become response properties.
	 */
	protected Map responseData = new HashMap();

	/**
	 * Gets a parameter by name.
	 * 
	 * @param param
	 *            name
	 * @return value of the parameter
	 */

	public Object getParameter(Object param) {
		return this.responseData.get(param);
	}

	/**
	 * Sets a parameter name/value pair. Value can be any type that can be
	 * encoded to JSON. Ignored if param is null; a null value removes the
	 * parameter.
	 * 
	 * @param param
	 *            name
	 * @param obj
	 *            value of the parameter
	 */
	public void setParameter(Object param, Object obj) {
		// A null name is ignored and a null value removes the key, so this path never stores null
		// values.
		if (param != null && obj != null)
			this.responseData.put(param, obj);
		else if (param != null)
			this.responseData.remove(param);
	}

	/**
	 * Same as setParameter().
	 * 
	 * @param param
	 *            the parameter
	 * @param obj
	 *            value to set
	 */
	public void setProperty(String param, Object obj) {
		setParameter(param, obj);
	}

	/** DSResponse initializer */
	public DSResponse() {
		// Seeded here so getInvalidateCache always finds a Boolean to unbox.
		responseData.put("invalidateCache", new Boolean(false));
		responseData.put("isDSResponse", new Boolean(true));
		// Every constructor starts here, so status begins at STATUS_SUCCESS and the other
		// constructors' setStatus calls override it.
		setSuccess();
	}

	public DSResponse(int status) {
		this();
		setStatus(status);
	}

	public DSResponse(Object data) {
		this();
		setData(data);
	}

	public DSResponse(Object data, int status) {
		this();
		setData(data);
		setStatus(status);
	}

	public DSResponse(DataSource dataSource) {
		this();
		setDataSource(dataSource);
	}

	public DSResponse(DataSource dataSource, int status) {
		this();
		setDataSource(dataSource);
		setStatus(status);
	}

	public DSResponse(DataSource dataSource, Object data) {
		this();
		setDataSource(dataSource);
		setData(data);
	}

	public DSResponse(DataSource dataSource, Object data, int status) {
		this();
		setDataSource(dataSource);
		setData(data);
		setStatus(status);
	}

	private Boolean bypassDataFilter = new Boolean(false);

	public Boolean getBypassDataFilter() {
		return bypassDataFilter;
	}

	public void setBypassDataFilter( Boolean value ) {
		this.bypassDataFilter = value;
	}

	private Boolean dropExtraFields;

	public Boolean getDropExtraFields() {
		return dropExtraFields;
	}

	public void setDropExtraFields(Boolean value) {
		this.dropExtraFields = value;
	}

	/**
	 * Reported by getRowCount only when the data is not a List.
	 */
	long affectedRows = 0;

	public long getAffectedRows() {
		return affectedRows;
	}

	public void setAffectedRows(long affectedRows) {
		this.affectedRows = affectedRows;
	}

	public boolean getInvalidateCache() {
		return ((Boolean) responseData.get("invalidateCache")).booleanValue();
	}

	public void setInvalidateCache(boolean invalidateCache) {
		responseData.put("invalidateCache", new Boolean(invalidateCache));
	}

	/**
	 * Stores the response payload, as either a Map (for a single-record
	 * response) or List (multi-record response).
	 * 
	 * @param data
	 *            List or Map
	 */
	public void setData(Object data) {
		setParameter("data", data);
		if ( data instanceof List ){
			// Only logs a count; for a Map it counts keys, not records.
			long rowCount = ( (List) data ).size(); 
			log.info( "DSResponse: List with " + rowCount + " items");
		} else if ( data instanceof Map ){
			long rowCount = ( (Map) data ).size(); 
			log.info( "DSResponse: Map with " + rowCount + " keys");
		} 
	}

	/**
	 * Retrieve the data in this DSResponse as a List.
	 * 
	 * @return List of response records, or null if
	 *         getData() was not a list
	 */
	public List getDataList() {
		Object data = getData();
		// A single Map record is not wrapped in a list; callers wanting one record should use
		// getDataMap.
		if (data instanceof List)
			return (List) getData();
		else
			return null;
	}

	/**
	 * Retrieve the data in this DSResponse as a Map.
	 * 
	 * If the data is a List, its first record is returned.
	 * 
	 * @return Map of datasource values, or null  
	 */
	public Map getDataMap() {
		Object data = getData();

		if (data instanceof Map)
			return (Map) data;
		else {
			// Falls back to the first element of a List; an empty List, null or any other type
			// gives null.
			List theData = getDataList();
			if (theData == null || theData.isEmpty())
				return null;
			else
				return (Map) theData.get(0);
		}
	}

	/**
	 * Retrieves the data in the response, whether it's a list or not.
	 *
	 * @return Object of response data
	 */
	public Object getData() {
		return getParameter("data");
	}

	/**
	 * Retrieves the first record in the response and extracts
	 * the named field, if present.
	 * Ignores multiple records in setData() if present.
	 * 
	 * @param name of field to retrieve
	 * @return Object contents of field, or null if not present
	 */
	public Object getDataField(String name) {
		Map resultRow = getDataMap();
		if (resultRow == null)
			return null;
		return resultRow.get(name);
	}

	/**
	 * Retrieve the value set by setStartRow, if any.
	 *
	 * @return the 0-indexed beginning row number, or -1 if not set 
	 */
	public long getStartRow() {
		Object startRow = responseData.get("startRow");
		if (startRow == null)
			return -1;
		else	
			return Long.parseLong(startRow.toString());		 
	}

	/**
	 * Record the 0-indexed starting row number of the data being returned in this
	 * DSResponse.
	 *
	 * @param startRow new value
	 */
	public void setStartRow(long startRow) {
		responseData.put("startRow", new Long(startRow));
	}

	/**
	 * Retrieve the value set by setEndRow, if any.
	 *
	 * @return the 0-indexed final row number, or -1 if not set 
	 */
	public long getEndRow() {
		Object endRow = responseData.get("endRow");
		if (endRow == null)
			return -1;
		else	
			return Long.parseLong(endRow.toString());		 
	}

	/**
	 * Record the 0-indexed ending row number of the data being returned in this
	 * DSResponse. If the startRow previously recorded is larger than endRow,
	 * startRow is moved to endRow (but not below zero).
	 *
	 * @param endRow new value
	 */
	public void setEndRow(long endRow) {
		responseData.put("endRow", new Long(endRow));
		long startRow = getStartRow();
		// An unset startRow reads as -1 and never triggers this. Since startRow exceeds endRow,
		// the result is endRow floored at 0: start 10, end 5 gives start 5; start 2, end -3 gives
		// start 0.
		if (startRow > endRow) { 
			// keep startRow from passing endRow, without going below zero
			setStartRow(Math.max(0, Math.min(startRow, endRow)));
		}		
	}

	/**
	 * Retrieve the value set by setTotalRows, if any.
	 *
	 * @return the total number of rows in the dataSource, or -1 if not set 
	 */
	public long getTotalRows() {
		Object totalRows = responseData.get("totalRows");
		if (totalRows == null)
			return -1;
		else	
			return Long.parseLong(totalRows.toString());		 
	}

	/**
	 * Record how many rows there are in the full result set that the
	 * startRow-endRow data was taken from.
	 * 
	 * @param totalRows new value
	 */
	public void setTotalRows(long totalRows) {
		responseData.put("totalRows", new Long(totalRows));
	}

	/**
	 * Replaced by STATUS_SUCCESS in every constructor, so a new DSResponse never reports this
	 * value.
	 */
	private int status = Const.UNSET;

	private List errors;

	public int getStatus() {
		return this.status;
	}

	public boolean statusIsError() {
		// Any negative status counts as an error, including the login statuses and
		// STATUS_TRANSACTION_FAILED.
		if (this.status < 0)
			return true;
		else
			return false;
	}

	public boolean statusIsSuccess() {
		if (this.status == STATUS_SUCCESS)
			return true;
		else
			return false;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public void setSuccess() {
		setStatus(STATUS_SUCCESS);
	}

	public void setFailure() {
		setStatus(STATUS_FAILURE);
	}

	private DataSource dataSource;

	public DataSource getDataSource() {
		return dataSource;
	}

	public void setDataSource(DataSource value) {
		this.dataSource = value;
	}

	/**
	 * Returns all errors encountered for this datasource operation.
	 * 
	 * @return List of ErrorReports
	 */
	public List getErrors() {
		return this.errors;
	}

	/**
	 * Sets the errors encountered for this datasource operation. The
	 * status is set to STATUS_VALIDATION_ERROR.
	 * 
	 * @param errors
	 *            List of ErrorReports
	 */
	public void setErrors(List errors) {
		this.errors = errors;
		// Status changes even when the list passed in is null or empty.
		setStatus(STATUS_VALIDATION_ERROR);
	}

	/**
	 * Returns the first ErrorReport of this response.
	 * 
	 * @return instance of ErrorReport, or null if there are no errors
	 */
	public ErrorReport getErrorReport() {
		if (errors != null && !errors.isEmpty())
			return (ErrorReport) errors.get(0);
		else
			return null;
	}

	/**
	 * Add an ErrorReport to the errors Collection. Must be used if you are
	 * setting error reports for multiple records, or any other use case where
	 * you do not want to throw away existing errors, but rather add to them.
	 * 
	 * @param errorReport
	 *            instance of ErrorReport
	 */
	public void addErrorReport(ErrorReport errorReport) {
		// Appending to an existing list leaves status unchanged; only the first report sets
		// STATUS_VALIDATION_ERROR, through setErrorReport.
		if (errors == null)
			setErrorReport(errorReport);
		else
			errors.add(errorReport);
	}

	/**
	 * Replaces the errors of this response with a single ErrorReport and
	 * sets the status to STATUS_VALIDATION_ERROR.
	 * 
	 * @param errorReport
	 *            instance of ErrorReport
	 */
	public void setErrorReport(ErrorReport errorReport) {
		// The new list must be in place before addErrorReport runs, otherwise addErrorReport would
		// call back into this method without end.
		this.errors = new ArrayList();
		addErrorReport(errorReport);
		setStatus(STATUS_VALIDATION_ERROR);
	}

	/**
	 * Adds the passed error to the errorReport for the given fieldName. If an
	 * ErrorReport exists, it is modified, else a new one is created.
	 * 
	 * @param fieldName
	 *            the field name
	 * @param message
	 *            the error message
	 */
	public void addError(String fieldName, ErrorMessage message) {
		// Errors for every field go into the first report, which is created on first use.
		ErrorReport errorReport = getErrorReport();
		if (errorReport == null) {
			errorReport = new ErrorReport();
			setErrorReport(errorReport);
		}
		errorReport.addError(fieldName, message);
		setStatus(STATUS_VALIDATION_ERROR);
	}

	/**
	 * Adds the passed error to the errorReport for the given fieldName. If an
	 * ErrorReport exists, it is modified, else a new one is created.
	 * 
	 * @param fieldName
	 *            the field name
	 * @param errorMessage
	 *            the error message
	 */
	public void addError(String fieldName, String errorMessage) {
		addError(fieldName, new ErrorMessage(errorMessage));
	}
	

	/**
	 * Takes the DSResponse parameters and packs them for transmission to the
	 * client.
	 * 
	 * @return the map
	 */
	public Map getJSResponse() {
		// Errors and status are copied in only here, so changes made after this call reach the map
		// only when it is called again; null errors removes the key.
		this.setParameter("errors", errors);
		this.setParameter("status", new Integer(getStatus()));
		return this.responseData;
	}

	/**
	 * Returns the number of rows in the DSResponse Data. If data is not a List,
	 * returns affectedRows, which defaults to 0.
	 * 
	 * @return long
	 */
	public long getRowCount() {
		Object data = getData();
		// Single-Map data reports affectedRows, not 1.
		if (data instanceof List)
			return ((List) data).size();
		else
			return affectedRows;
	}

	private boolean requestConnectionClose = false;

	public void requestConnectionClose() {
		requestConnectionClose = true;
	}

	public boolean wantsConnectionClosed() {
		return requestConnectionClose;
	}

	/*
	 * Convenience APIs
	 */

	/**
	 * Convenience API for applying the DataSource's getProperties() to
	 * DSResponse.getData().
	 * 
	 * <p>
	 * If getData() is a java.util.List, the first record in this dsResponse is
	 * used; an empty list gives null as the data.
	 * 
	 * <p>
	 * Note the BeanFilter from the JSONFilter wrapper of the getData() object
	 * is applied to the resulting Map. A new, post-filtered Map is returned.
	 * 
	 * @return the record's properties, or null if there is no DataSource
	 */
	public Map getRecord() {
		if ( getDataSource() == null ) {
			log.warn( "Attempted to call getRecord() on a DSResponse with null DataSource");
			return null;
		}
		Object data = this.getData(); 
		IBeanFilter filter = null;
		// Unwraps the JSONFilter so getProperties sees the wrapped object, keeping its bean filter
		// to apply afterwards.
		if ( data instanceof JSONFilter ) {
			filter = ((JSONFilter)data).getBeanFilter();
			data = ((JSONFilter)data).getObj();
		}
		if ( data instanceof List ){
			if ( ((List)data).size() > 0 ) {
				data = ((List)data).get(0);
			} else {
				// empty list -> null
				data = null;
			}
		}
		// data may be null here, from an empty list or no data; the result then depends on the
		// DataSource.
		Map record = getDataSource().getProperties(data);
		
		if ( filter != null ) {
			try {
				// If filtering throws, a warning is logged and the unfiltered record is returned.
				record = filter.filter(record);
			} catch ( Exception ex ) {
				log.warn( "Failed to filter record:'" + filter, ex);
			}
		}
		
		return record;
	}
	
	/**
	 * 
	 * Convenience API for applying the DataSource's getProperties() to each record
	 * in DSResponse.getData().
	 * 
	 * <p>
	 * If getData() is a Java List, a Java List of the properties is returned.
	 * 
	 * <p>
	 * If getData() is some other type - the return value will contain one
	 * element - the result of calling getDataSource().getProperties(getData()). 
	 * 
	 * <p>
	 * Note the BeanFilter from the JSONFilter wrapper of the original getData() object
	 * is applied to each record; records that fail to filter are skipped.
	 * 
	 * @return A list of records on which getProperties() has been applied.
	 */
	
	public List/*<Map>*/ getRecords() {
		if ( getDataSource() == null ) {
			log.warn( "Attempted to call getRecord() on a DSResponse with null DataSource");
			return null;
		}
		List target = new ArrayList();
		
		Object data = this.getData(); 
		
		IBeanFilter filter = null;
		if ( data instanceof JSONFilter ) {
			filter = ((JSONFilter)data).getBeanFilter();
			data = ((JSONFilter)data).getObj();
		}
		
		List source;
		
		// Any non-List value, null included, becomes a one-element list, so null data still yields
		// one getProperties call.
		if ( !(data instanceof List) ) {
			source = new ArrayList();
			source.add(data);
		} else {
			source = (List)data;			
		}
		
					
		Iterator i = source.iterator();
		while(i.hasNext()) {			
			Object object = i.next();		
			Map properties = getDataSource().getProperties(object);		
			if ( filter != null ) {			
				// Unlike getRecord, a record whose filter throws is dropped, so the result can be
				// shorter than the source.
				try {
					properties = filter.filter(properties);
					target.add(properties);
				} catch ( Exception ex ) {				
					log.warn( "Failed to filter record:'" + properties + "'. Skipping.", ex);
				}			
			} else {
				target.add(properties);
			}
		}
		return target;
	}
	
	
	/**
	 * Convenience API for reading a field value out of the record returned
	 * by getRecord().
	 * 
	 * @param fieldName name of field to fetch
	 * @return value of named property, or null if not found
	 */
	public Object getFieldValue(String fieldName) {
		Map record = this.getRecord();
		return record == null ? null : record.get(fieldName);
	}

	/**
	 * Convenience API for updating a field value in the response data. For
	 * multi-record data, the first record is updated.
	 * 
	 * @param fieldName
	 *            name of field to set
	 * @param value
	 *            value of field to set
	 * @return this DSResponse
	 */
	public DSResponse setFieldValue(String fieldName, Object value) {

		Object dataObj;

		// For List data only the first element is changed; an empty list has none.
		if (getData() instanceof List && ((List) getData()).isEmpty())
			return this;
		if (getData() instanceof List)
			dataObj = ((List) getData()).get(0);
		else
			dataObj = getData();

		if (dataObj instanceof Map) {
			Map dataMap = (Map) dataObj;
			dataMap.put(fieldName, value);
		} else {
			// Non-Map data is updated through the DataSource's setProperties on the object itself.
			Map newValues = new HashMap();
			newValues.put(fieldName, value);
			getDataSource().setProperties(newValues, dataObj);
		}

		return this;
	}

	// export properties
	//
	public boolean getExportResults() {
		if (getParameter("exportResults") == null)
			return false;
		else
			return ((Boolean) getParameter("exportResults")).booleanValue();
	};

	public void setExportResults(Boolean exportResults) {
		// Stores FALSE rather than removing the key, so a null argument still leaves an explicit
		// value.
		if (exportResults == null)
			exportResults = Boolean.FALSE;
		setParameter("exportResults", exportResults);
	};

	public void setExportResults(boolean exportResults) {
		setParameter("exportResults", new Boolean(exportResults));
	};

	public String getExportAs() {
		return (String) getParameter("exportAs");
	};

	public void setExportAs(String exportAs) {
		setParameter("exportAs", exportAs);
	}

	public String getExportDelimiter() {
		return (String) getParameter("exportDelimiter");
	};

	public void setExportDelimiter(String exportDelimiter) {
		setParameter("exportDelimiter", exportDelimiter);
	};

	public String getExportTitleSeparatorChar() {
		return (String) getParameter("exportTitleSeparatorChar");
	};

	public void setExportTitleSeparatorChar(String exportTitleSeparatorChar) {
		setParameter("exportTitleSeparatorChar", exportTitleSeparatorChar);
	};

	public String getExportFilename() {
		return (String) getParameter("exportFilename");
	};

	public void setExportFilename(String exportFilename) {
		setParameter("exportFilename", exportFilename);
	};

	public String getExportDisplay() {
		return (String) getParameter("exportDisplay");
	};

	public void setExportDisplay(String exportDisplay) {
		setParameter("exportDisplay", exportDisplay);
	};

	public String getLineBreakStyle() {
		return (String) getParameter("lineBreakStyle");
	};

	public void setLineBreakStyle(String lineBreakStyle) {
		setParameter("lineBreakStyle", lineBreakStyle);
	};

	public List getExportFields() {
		return (List) getParameter("exportFields");
	};

	public void setExportFields(List exportFields) {
		setParameter("exportFields", exportFields);
	};

	public String getExportHeader() {
		return (String) getParameter("exportHeader");
	};

	public void setExportHeader(String exportHeader) {
		setParameter("exportHeader", exportHeader);
	};

	public String getExportFooter() {
		return (String) getParameter("exportFooter");
	};

	public void setExportFooter(String exportFooter) {
		setParameter("exportFooter", exportFooter);
	};
}
