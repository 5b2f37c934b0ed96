package com.belvenix.datasource;

import com.belvenix.application.AppBase;
import com.belvenix.base.Config;
import com.belvenix.criteria.AdvancedCriteria;
import com.belvenix.criteria.Criterion;
import com.belvenix.criteria.Evaluator;
import com.belvenix.criteria.SimpleCriteria;
import com.belvenix.criteria.criterion.IsNullCriterion;
import com.belvenix.criteria.criterion.LogicalCriterion;
import com.belvenix.criteria.criterion.NotNullCriterion;
import com.belvenix.criteria.criterion.OtherFieldCriterion;
import com.belvenix.criteria.criterion.RangeCriterion;
import com.belvenix.criteria.criterion.SetCriterion;
import com.belvenix.criteria.criterion.SimpleCriterion;
import com.belvenix.io.ISCFile;
import com.belvenix.js.JSONFilter;
import com.belvenix.log.Logger;
import com.belvenix.mail.TemplatedMailMessage;
import com.belvenix.rpc.RPCManager;
import com.belvenix.servlet.ISCFileItem;
import com.belvenix.servlet.RequestContext;
import com.belvenix.util.DataTools;
import com.belvenix.util.ErrorMessage;
import com.belvenix.util.ErrorReport;
import com.belvenix.velocity.Velocity;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.mail.Message;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

/**
 * A request against one DataSource. Criteria, values, oldValues, appID, operation and the export
 * and format settings live in the requestData map; operationType, dataSourceName, sortBy and
 * paging are fields the constructor resolves.
 */
public class DSRequest extends com.belvenix.rpc.BaseRequest {
	
	private static Logger log = new Logger(DSRequest.class.getName());
	private static Config config = Config.getGlobal();

    private Map requestData;

    public Object getParameter(Object key) {
        // requestData is the map passed to the constructor, not a copy, so a caller holding that
        // map sees every change made here.
        return requestData.get(key);
    }
    public void setParameter(Object key, Object value) {
        requestData.put(key, value);
    }

    /**
     * Client requests go through passesSecurityChecks in execute, and server-side requests skip
     * every check. The client constructor and setRPCManager with a non-null manager set this;
     * inheritTemplateContext clears it.
     */
    public boolean isClientRequest = false;
    public RequestContext context;
    public RPCManager rpc;
    private AppBase app;
   
	private boolean beenThroughDMI = false;
	/**
	 * Boolean indicating whether the DSRequest has been through DMI processing.
	 * <P>
	 * If the DSRequest has been through DMI processing, any call to execute() will not 
	 * attempt to call a DMI for this DSRequest again.
	 * <P>
	 * The default value is <code>false</code>.
	 */
	public boolean getBeenThroughDMI() {
	    return beenThroughDMI;
	}
	public void setBeenThroughDMI(boolean newValue) {
	    beenThroughDMI = newValue;
	}

    /**
     * Boolean indicating whether the DSRequest has been through validation.
     * <P>
     * The default value is <code>false</code>.
     */
    private boolean beenThroughValidation = false;
    public boolean getBeenThroughValidation() {
        return beenThroughValidation;
    }
    public void setBeenThroughValidation(boolean newValue) {
        beenThroughValidation = newValue;
    }
    
    /**
     * Indicates this DSRequest is currently part of executing a transaction.
     * For internal use.
     */ 
    private boolean partOfTransaction = false;
    public boolean isPartOfTransaction() {
        return partOfTransaction;
    }
    public void setPartOfTransaction(boolean newValue) {
        partOfTransaction = newValue;
    }
    /** Whether partOfTransaction is settled: it is once the request has started. */
    public boolean isPartOfTransactionKnown() {
        return requestStarted;
    }
    
    /**
     * Returns the value of the "textMatchStyle" property that was applied to this DSRequest.
     * @return the value of the "textMatchStyle" property that was applied to this DSRequest
     */
    public String getTextMatchStyle() {
        return (String)getOperationProperty("textMatchStyle");
    }
    
    /**
     * Sets the "textMatchStyle" property, which determines how string values are matched
     * against possible values (for example exact, startsWith or substring).
     */
    public void setTextMatchStyle(String textMatchStyle) {
        setOperationProperty("textMatchStyle", textMatchStyle);
    }
    
    /**
     * If this DSRequest is one of several related requests, the DSRequest set up to
     * execute the overall or primary operation.  Null unless set.
     */
    protected DSRequest primaryDSRequest = null;
    public DSRequest getPrimaryDSRequest() {
        return primaryDSRequest;
    }
    public void setPrimaryDSRequest(DSRequest newValue) {
        primaryDSRequest = newValue;
    }

    /**
     * The map constructor first runs on an empty map, which resolves no operation. Only then are
     * operationType and dataSourceName set, so both are taken as given, with no app lookup.
     */
    public DSRequest(String dataSourceName, String operationType) {
	    this();
	    this.operationType = operationType;
	    this.dataSourceName = dataSourceName;
	}

    public DSRequest(String dataSourceName, String operationType, RPCManager rpcManager) {
        this(dataSourceName, operationType);
        setRPCManager(rpcManager);
    }

    public DSRequest() {
	    this(new HashMap());
        // setAppID also clears the app fetched by the map constructor, so the next getApp looks it
        // up again.
        setAppID("builtinApplication");
	}
    
	public DSRequest(Map requestData) {
	    this.requestData = requestData;

	    // insure that at least an empty map is passed for criteria
	    if (getRawCriteria() == null) {
	        setCriteria(new HashMap());
	    }

        // default to the built-in application if no appID was given
        if (getAppID() == null) {
            setAppID("builtinApplication");
	    }
        
        try {
            app = getApp();
        } catch (Exception e) {
            log.error("Couldn't fetch app definition", e);
        }
        
        // ========================================================================
        // Compute the operationType
        //
        // This is done by looking at the "operation" property passed in on the
        // request, and then looking up the operationType defined for that operation,
        // either by consulting the app definition, the request's operationConfig, or
        // by using the constructs built into the operation name.  Operations can be
        // specified in three ways:
        //
        // 1) fully-specified shorthand syntax, e.g. "dataSourceName_operationType"
        //    This specifies BOTH the operationType and dataSourceName, so we
        //    can just pull off the operationType and dataSourceName off directly.
        //
        // 2) operationId, which we need to look up in the operationConfig to find
        //    the operationType
        //
        // 3) what looks like a non-qualified operationType, but which is actually an ID of a
        //    custom operation. 
        
        // Start with operation (dsName_operationType) or operationId (eg myFetch)
        String operation = getOperation();

        // The request's own operationConfig decides dataSource and type only when the app
        // definition has no entry for this operation.
        Map reqOpConfig = (Map)getParameter("operationConfig");

        // default the operationType to the operation itself
        operationType = operation;

        // lookup operation config in the app definition
        Map operations = app.getOperationsMap();
        if (operations == null) {
            log.error("No operations defined in app '"+getAppID()+"' - creating empty config");
            operations = new HashMap();
        }

        // Unless a branch below applies, operationType stays the raw operation name and
        // dataSourceName stays null. For example, "fetch" with no app entry, no request dataSource
        // and no underscore is used as is.
        Map serverOpConfig = (Map)operations.get(operation);
        Object dataSource = null;
        
        if (serverOpConfig != null) {
            // case 2 or 3 above, use dataSource and operationType in the app def.
            dataSource = serverOpConfig.get("dataSource");
            if (serverOpConfig.get("type") != null) {
                operationType = (String)serverOpConfig.get("type");               
            }
            if (dataSource != null) {
                // if a list of dataSources is given, take the first one
                if (dataSource instanceof String) {
                    dataSourceName = (String)dataSource;                     
                }
                else {
                    List dataSources = (List)dataSource;
                    // Of a list of dataSources, only the first entry is used.
                    dataSourceName = (String)dataSources.get(0);                    
                }
            }
        } 
        
        // otherwise use the operationConfig sent with the request, if it names a dataSource
        else if (reqOpConfig != null && reqOpConfig.get("dataSource") != null) {
            // operationType is taken from the request config even when that config has none, so it
            // can become null here.
            operationType = (String)reqOpConfig.get("operationType");
            dataSourceName = (String)reqOpConfig.get("dataSource");
            // repo is only set here. When it is non-null, getDataSource loads through
            // DataSource.forName instead of DataSourceManager.
            repo = (String)reqOpConfig.get("repo");
        }
        
        // if the operation includes an underscore, split it at the last underscore
        else if (operation != null && operation.indexOf('_') != -1) {
            // case 1 above - use <dsName>_<operationType> translation
            operationType = operation.substring(operation.lastIndexOf('_') + 1);
            // The last underscore is the split point: "order_items_fetch" gives dataSourceName
            // "order_items" and operationType "fetch".
            dataSourceName = operation.substring(0, operation.lastIndexOf('_'));
        }

        // ========================================================================
        // Add any constraints and outputs that are given for this operation in
        // the application definition being used
        if (!getAppID().equals("builtinApplication")) {
            // The wildcard user type "*" comes first, so its constraints and outputs are added
            // before those of the user's own types. A "*" entry within any of them resets what was
            // collected so far (see addConstraints and addOutputs).
            List qualifiedUserTypes = DataTools.makeList("*");
            try {
                DataTools.addAll(qualifiedUserTypes, app.userIsOfTypes());
            } catch (Exception e) {
                log.error("Can't look up app users", e);
            }
              
            Iterator i = qualifiedUserTypes.iterator();
            while (i.hasNext()) {
                String userType = (String)i.next();
                // Constraints and outputs are looked up by the raw operation name, not by the
                // resolved operationType.
                addConstraints(app.getConstraintsForUserType(userType, operation));
                addOutputs(app.getOutputsForUserType(userType, operation)); 
            }    
        }
        
        // if outputs weren't explicitly given in the app def, take values as they
        // appeared in the attributes of the actual dsRequest called
        if (outputs() == null) {
            Object outputs = getParameter("outputs");
            // A List is used as is and a String is split at commas; any other type is ignored and
            // outputs stay null.
            if (outputs instanceof List) {
                setOutputs((List)outputs);
            } else if (outputs instanceof String) {
                setOutputs(DataTools.commaSeparatedStringToList((String)outputs));
            }
        }
                
        // ========================================================================
        // Compute the final set of "operationConfig" 

        Map opConfig = new HashMap();

        // first add the config defined on the server side (from the app definition)
        DataTools.mapMerge(serverOpConfig, opConfig);
        // then add the config found on the request
        DataTools.mapMerge(reqOpConfig, opConfig);

        // opConfig is a new map, so later setOperationProperty calls change only this request, not
        // the app definition's or the client's config map.
        setOperationConfig(opConfig);
        
        // ========================================================================
        // Set up sortBy and batchSize/startRow/endRow for paging
                 
        // use the operation's "sortBy" only if the request doesn't give one
        Object sortOrder = getParameter("sortBy");
        if (sortOrder == null) {
            sortOrder = opConfig.get("sortBy");
        }
        setSortBy(sortOrder);
                
        // Allow batchSize to be preconfigured

        Object cfgBatchSize = opConfig.get("batchSize");
        // resultSize is the fallback name for batchSize in the config. Only Long and String values
        // are applied; other number types are ignored.
        if (cfgBatchSize == null) {
            cfgBatchSize = opConfig.get("resultSize");
        }

        if (cfgBatchSize != null) {
            if (cfgBatchSize instanceof Long) {
                Long longCfgResultSize = (Long)cfgBatchSize;
                setBatchSize(longCfgResultSize.intValue());
            }
            if (cfgBatchSize instanceof String) {
                String stringCfgResultSize = (String)cfgBatchSize;
                // A String that is not a whole number makes Long.parseLong throw and fails
                // construction.
                setBatchSize(Long.parseLong(stringCfgResultSize));
            }
        }
        
        // if resultSize is given as a request parameter, accept it
        Object paramResultSize = getParameter("resultSize");
        if (paramResultSize != null) {
            // A request resultSize overrides the configured one. It goes through toString, so a
            // number and a numeric string both work.
            setBatchSize(Integer.parseInt(paramResultSize.toString()));
        }

        // When absent, startRow and endRow stay at 0 and ENDROW_UNSET, which isPaged reads as not
        // paged.
        Object startRow = getParameter("startRow");
        if (startRow != null) {
            setStartRow(Long.parseLong(startRow.toString()));
        }

        Object endRow = getParameter("endRow");
        if (endRow != null) {
            setEndRow(Long.parseLong(endRow.toString()));
        }
	}

    /**
     * clientOnly: DSRequest constructor used by the framework to provide extended
     * capabilities for incoming requests from clients.
     * @param requestData Map corresponding to the data portion of an incoming
     *  RPCRequest
     * @param context RequestContext corresponding to the servlet context for the
     *  request.
     */
    public DSRequest(Map requestData, RequestContext context) throws Exception {
        this(requestData);
        // The operation check comes after the map constructor, which has already resolved the app
        // and operationType from the data.
        if (getOperation() == null) {
            throw new Exception("operation not specified");
        }
        
        this.context = context;
        // isClientRequest is set before parseUploadedFiles, and it is what makes execute run the
        // security checks for this request.
        isClientRequest = true;
        this.parseUploadedFiles();
    }
    /**
	 * Get the RequestContext being used on behalf of this request
	 */
    public RequestContext getRequestContext() {
        return context;
    }

	/**
	 * For multipart requests, collects the uploaded files for the binary fields of the
	 * DataSource and adds "_filename", "_filesize" and "_date_created" values for each.
	 * Also picks up download field and file names from the criteria.
	 */
    public void parseUploadedFiles() throws Exception {

        // Only multipart requests carry uploads; the download names further down are read either
        // way.
        if ( context.request.isMultipart() ) {
			// This DataSource is only for field lookups and is freed in the finally below,
			// separately from the one getDataSource caches.
			DataSource ds = DataSourceManager.getDataSource(getDataSourceName(), this);
            List uploadedFiles = null;

            // extra values to merge in for each uploaded file
            Map addFields = new HashMap();
            // getValues follows operationType: for fetch and remove this is the criteria map.
            Map values = getValues();
            try {
            	// Without the setting, the limit is Integer.MAX_VALUE.
            	int dftMaxSize = config.getInt("DSRequest.maxUploadFileSize", Integer.MAX_VALUE);

                // look for values of binary fields - these hold uploaded files
                Iterator i = values.keySet().iterator();
                // Only keys present in the values are visited, so an uploaded file whose field has
                // no value entry is never collected.
                while ( i.hasNext() ) {
                    String fieldName = (String) i.next();
                    DSField field = ds.getField(fieldName);

                    // Values for fields the DataSource lacks, or for non-binary fields, are left
                    // alone.
                    if ( field == null || !field.isBinary() ) continue;

                    String filename = ISCFile.canonicalizePath((String)values.get(fieldName));
					String shortFilename = filename;
					// The short name is the part after the last '/': "docs/a/report.pdf" gives
					// "report.pdf". A name without '/' is kept whole.
					if (shortFilename.indexOf("/") != -1)
						shortFilename = shortFilename.substring(shortFilename.lastIndexOf("/") + 1);

					// set up ISCFileItem for the file upload
                    ISCFileItem file = null;
                    List errors = null;

					// the maximum file size check compares the uploaded file's own size
					file = context.request.getUploadedFile(fieldName);
					// A binary field with a value but no uploaded file counts as size 0 and is not
					// added to uploadedFiles.
					long fileSize = file != null ? file.getSize() : 0;

					int maxSize = dftMaxSize;

					// check for maximum file size passed as a field setting for this field
					if (field.get("maxFileSize") != null) {
						// A per-field maxFileSize overrides the configured default and must be a
						// Long.
						maxSize = ((Long)field.get("maxFileSize")).intValue();
					}

					// An oversized file is still kept in uploadedFiles, with the errors attached.
					// execute then returns those errors instead of running the operation.
					if (fileSize > maxSize) {

						errors = new ArrayList();
						ErrorReport errorReport = new ErrorReport();
						errors.add(errorReport);

						ErrorMessage errorMessage = new ErrorMessage("Size of '"+shortFilename+"' ("+
							DataTools.formatFileSize(fileSize)+") exceeded maximum allowed file size of "+
                            DataTools.formatFileSize(maxSize));
						errorReport.addError(fieldName, errorMessage);
						file.setErrors(errors);
					}


                    if (file != null) {
						// save the list of files uploaded for later access
                        if (uploadedFiles == null) {
                            uploadedFiles = new ArrayList();
                        }
                        uploadedFiles.add(file);

                        // use the filename passed in the values
                        file.setFileName(filename);

                        // add _filename parameter for this file's shortFileName
						addFields.put(fieldName + "_filename", shortFilename);

                        // ISCFileItem also knows the short filename, set it now
                        file.setShortFileName(shortFilename);

                        fileSize = file.getSize();

                        // Insert _filesize parameter
						addFields.put(fieldName + "_filesize", new Long(fileSize));

                        // insert _date_created parameter
						addFields.put(fieldName + "_date_created", new Date());
					}
				}

                // set a list of uploadedFiles onto the DSRequest so processing can refer back to them
                setUploadedFiles(uploadedFiles);

                // The extra entries are merged only after the loop, because adding keys to values
                // while iterating its keySet would disturb that iteration. For a field "photo"
                // they are "photo_filename", "photo_filesize" and "photo_date_created".
                values = DataTools.mapMerge(addFields, values);
                setValues(values);

			} finally {
                // free up the DataSource
				DataSourceManager.free(ds);
			}
		}

        Map criteria = getCriteria();
        
        if (criteria.get("download_fieldname") !=null) {
            setDownloadFieldName((String)criteria.get("download_fieldname"));
            // The file name is read together with the field name and may be null when only
            // download_fieldname is sent.
            setDownloadFileName((String)criteria.get("download_filename"));
        }
	}
	
	// ************************************************
	// Operation Type Methods
	// ************************************************

    /**
	 * operationType - add, update, etc
	 */
    private String operationType = null;
    public String getOperationType() {
        return operationType;
    }
	public void setOperationType(String operationType) {
	    this.operationType = operationType;
    }	

	/**
	 * operationSource - string to identify the parent instance of the operation.
     */
	public String getOperationSource() {
	    return (String)getParameter("operationSource");
    }	

	/**
	 * operationId
	 */
	public String getOperation() {
	    return (String)getParameter("operation");
	}
	public String getOperationId() {
	    // operation and operationId are the same requestData entry.
	    return getOperation();
	}

    public void setOperationId(String operationId) {
        setParameter("operation", operationId);
    }
    
    public String getComponentId() {
        return (String)getParameter("componentId");
    }
    
    public void setComponentId(String componentId) {
        setParameter("componentId", componentId);
    }

	// ************************************************
	// Criteria Methods
	// ************************************************

    /**
     * Criteria for the operation to be performed.  The raw criteria may either be a
     * single Map (for SimpleCriteria, possibly augmented with AdvancedCriteria
     * sub-clauses) or a List of Maps; for a List, the first Map is returned.
     *
     * @link getRawCriteria
     */
	public Map getCriteria() {
	    // for an add operation, the criteria are the values being added
        if (DataSource.isAdd(getOperationType())) return getValues();

        Object criteria = getRawCriteria();
        if (criteria instanceof List) {
            List l = (List)criteria;
            
            // An empty list gives null. With several sets only the first is returned, so callers
            // that need all of them use getCriteriaSets.
            if (l.size() == 0) {
                return null;
            } else if (l.size() == 1) {
                return (Map)l.get(0);
            }
            log.warning("getCriteria() called on dsRequest containing multiple where clauses, returning first in list.");
            return (Map)l.get(0);            
        } else {
            return (Map)criteria;
        }
	}

	/**
	 * Returns the criteria as a List of Maps.  Use getRawCriteria to obtain the criteria
	 * in the form they were given.
	 */
    public List getCriteriaSets() {
        return DataTools.makeListIfSingle(getRawCriteria());
    }

	/**
	 * Sets Criteria for this operation.
     * @param criteria Either a single Map (for SimpleCriteria, possibly augmented with
     * AdvancedCriteria sub-clauses) or a List of Maps, where the List is then
     * treated as a disjunction (OR'ed together) and each Map is treated as a
     * conjunction (AND'ed together). The List form is not valid for AdvancedCriteria
	 */
	public void setCriteria(Object criteria) {
	    requestData.put("criteria", criteria);
	}

	/**
	 * Sets a single criterion for this operation.  Note that this is equivalent
     * to {@link setCriteria(Object criteria)} with a Map containing a single entry
     * (the single criterion).
     *
     * @param fieldName fieldName for the criterion
     * @param value value for the criterion
	 */
	public void setCriteria(String fieldName, Object value) {
	    Map map = new HashMap();
	    map.put(fieldName, value);
	    requestData.put("criteria", map);
	}

	/**
	 * Gets the "raw" criteria for this operation.  Note that this may be either a single Map
	 * (for SimpleCriteria, possibly augmented with AdvancedCriteria sub-clauses) or a List of
	 * Maps, where the List is then treated as a disjunction (OR'ed together) and each Map is
	 * treated as a conjunction (AND'ed together).  The List form is not valid for AdvancedCriteria
	 */
    public Object getRawCriteria() {
	    return requestData.get("criteria");
	}

	/**
	 * Adds a criterion, as a plain entry to simple criteria, else ANDed to the criteria.
	 */
	public void addToCriteria(String fieldName, Object value) {
	    Map criteria = getCriteria();
	    // On simple criteria the value is put straight in, replacing any value already there for
	    // that field; for an add this is the values map. Null criteria or AdvancedCriteria go
	    // through the and-merge instead.
	    if (criteria != null && !AdvancedCriteria.isAdvancedCriteria(criteria)) criteria.put(fieldName, value);
	    else addToCriteria(fieldName, "equals", value, null, null);
	}

	/**
	 * ANDs a criterion with the given operator to the criteria; start and end are the range of
	 * a between operator.
	 */
	public void addToCriteria(String fieldName, String operator, Object value, Object start, Object end) {
	    Map criterion = DataTools.buildMap("fieldName", fieldName, "operator", operator);
	    // A null value, start or end is left out of the criterion map rather than stored as null.
	    if (value != null) criterion.put("value", value);
	    if (start != null) criterion.put("min", start);
	    if (end != null) criterion.put("max", end);
	    addCriterion(criterion);
	}

	public void addToCriteria(AdvancedCriteria criteria) {
	    // The parsed AdvancedCriteria is turned back into its raw map form so it can be stored
	    // next to the existing criteria in requestData.
	    addCriterion(criterionToMap(criteria.criteria));
	}

	/** ANDs a criterion in its raw form to the criteria, which become AdvancedCriteria. */
	private void addCriterion(Map criterion) {
	    Map criteria = getCriteria();
	    // Existing criteria fold into one top-level "and". An "and" keeps its children, another
	    // advanced criterion becomes a single child, and each simple entry becomes an equals
	    // criterion. For example {status: "open", owner: 7} plus C gives and[status equals "open",
	    // owner equals 7, C].
	    List list = new ArrayList();
	    if (criteria != null && AdvancedCriteria.isAdvancedCriteria(criteria)) {
	        if ("and".equals(criteria.get("operator"))) list.addAll((List)criteria.get("criteria"));
	        else list.add(criteria);
	    } else if (criteria != null) {
	        for (Iterator i = criteria.keySet().iterator(); i.hasNext(); ) {
	            String key = (String)i.next();
	            Map fieldCriterion = DataTools.buildMap("fieldName", key, "operator", "equals");
	            fieldCriterion.put("value", criteria.get(key));
	            list.add(fieldCriterion);
	        }
	    }
	    list.add(criterion);
	    Map and = DataTools.buildMap("_constructor", "AdvancedCriteria", "operator", "and");
	    and.put("criteria", list);
	    // The criteria are always replaced by a new AdvancedCriteria map. A list of criteria sets
	    // has already been cut to its first set by getCriteria above.
	    setCriteria(and);
	}

	/** The raw form of a parsed criterion, as Evaluator.parseCriterion reads it. */
	private static Map criterionToMap(Criterion criterion) {
	    // Criterion types not matched below keep only their operator.
	    Map map = DataTools.buildMap("operator", criterion.getOperatorId());
	    if (criterion instanceof LogicalCriterion) {
	        List list = new ArrayList();
	        for (Iterator i = ((LogicalCriterion)criterion).getCriteria().iterator(); i.hasNext(); ) {
	            list.add(criterionToMap((Criterion)i.next()));
	        }
	        map.put("criteria", list);
	    } else if (criterion instanceof SimpleCriterion) {
	        map.put("fieldName", ((SimpleCriterion)criterion).getFieldName());
	        map.put("value", ((SimpleCriterion)criterion).getValue());
	    } else if (criterion instanceof RangeCriterion) {
	        map.put("fieldName", ((RangeCriterion)criterion).getFieldName());
	        map.put("min", ((RangeCriterion)criterion).getMin());
	        map.put("max", ((RangeCriterion)criterion).getMax());
	    } else if (criterion instanceof SetCriterion) {
	        map.put("fieldName", ((SetCriterion)criterion).getFieldName());
	        // The values are copied into a new list, so the map does not share the criterion's
	        // collection.
	        map.put("value", new ArrayList(((SetCriterion)criterion).getValues()));
	    } else if (criterion instanceof OtherFieldCriterion) {
	        map.put("fieldName", ((OtherFieldCriterion)criterion).getFieldName());
	        // For a field-to-field comparison, the other field's name is stored as the value.
	        map.put("value", ((OtherFieldCriterion)criterion).getOtherFieldName());
	    } else if (criterion instanceof IsNullCriterion) {
	        map.put("fieldName", ((IsNullCriterion)criterion).getFieldName());
	    } else if (criterion instanceof NotNullCriterion) {
	        map.put("fieldName", ((NotNullCriterion)criterion).getFieldName());
	    }
	    return map;
	}

    /**
	 * Files uploaded with this request
	 */
    List uploadedFiles;

    /**
     * Saving list of files uploaded
     */
    public void setUploadedFiles(List uploadedFiles) {
        this.uploadedFiles = uploadedFiles;
    }

    /**
	 * Clear the list of saved uploaded files
     */
    public void clearUploadedFiles() {
        setUploadedFiles(null);
    }

    /**
	 * Returns the uploaded file for the given field name
	 */
    public ISCFileItem getUploadedFile(String fieldName) throws Exception {
        // This reads the current HTTP request, so it needs a RequestContext; the uploadedFiles
        // list is not consulted.
        return context.request.getUploadedFile(fieldName);
    }

    /**
	 * Returns a list ISCFileItem's for all attached files
	 */
    public List getUploadedFiles() {
        return uploadedFiles;
    }

    /**
	 * Returns a stream for the specified field name.  Good for populating a DataSource "blob" type fields
	 */
    public InputStream getUploadedFileStream(String fieldName) throws Exception {
        ISCFileItem fileItem;

        fileItem = context.request.getUploadedFile(fieldName);

        // prefer a stream already placed in the values for this field
        if (getValues().get(fieldName) instanceof InputStream) {
			return (InputStream)getValues().get(fieldName);
		}

        return fileItem.getInputStream();
    }

    /**
	 * Returns a list InputStreams for all attached files
	 */
    public List getUploadedFileStreams() {
        List uploadedFiles = getUploadedFiles();
        if (uploadedFiles == null) return null;

        List uploadedFileStreams = new ArrayList();
        Iterator i = uploadedFiles.iterator();

        while (i.hasNext()) {
            ISCFileItem file = (ISCFileItem)i.next();
			String fieldName = file.getFieldName();

			// prefer a stream already placed in the values for this field
			if (getValues().get(fieldName) instanceof InputStream) {
				uploadedFileStreams.add(getValues().get(fieldName));
			} else {
                uploadedFileStreams.add(file.getInputStream());
			}
		}

        return uploadedFileStreams;
    }

    //------------------------
	// Download support

    String downloadFieldName = null;
	public void setDownloadFieldName(String downloadFieldName) {
		this.downloadFieldName = downloadFieldName;
	}
	public String getDownloadFieldName() {
		return downloadFieldName;
	}

	String downloadFileName = null;
	public void setDownloadFileName(String downloadFileName) {
		this.downloadFileName = downloadFileName;
	}
	public String getDownloadFileName() {
		return downloadFileName;
	}

	/**
	 * A convenience method for checking the operation type and the field name and returning true 
	 * only if a download field name is set and the operation is a download or view of a file.
	 */
	public boolean isDownload() { 
		if (getDownloadFieldName() != null) {
			String opType = getOperationType();

			if ("downloadFile".equals(opType) || "viewFile".equals(opType)) return true;
		}

		return false;
	}

	/**
	 * Returns whether the results of this request should be exported.
	 */
    public boolean isExport() {
        return getExportResults();
    }

    /**
	 * values
	 */
	public Map getValues() {
        // For fetch and remove the values are the criteria, so value setters such as setFieldValue
        // write into the criteria in those cases.
        if (DataSource.isFetch(getOperationType())) {
            return getCriteria();
        }
        if (DataSource.isRemove(getOperationType())) {
            return getCriteria();
        }
	    Object values = getRawValues();
        if (values instanceof List) {
            List l = (List)values;
            
            if (l.size() == 0) {
                return null;
            } else if (l.size() == 1) {
                return (Map)l.get(0);
            }
            log.warning("getValues() called on dsRequest containing multiple sets of values, returning first in list.");
            return (Map)l.get(0);            
        } else {
            return (Map)values;
        }
    }

	/**
	 * Returns the values as a List of Maps.
	 */
    public List getValueSets() {
        if (DataSource.isFetch(getOperationType())) {
            return getCriteriaSets();
        }
        if (DataSource.isRemove(getOperationType())) {
            return getCriteriaSets();
        }
	    return DataTools.makeListIfSingle(getRawValues());
    }

	/**
	 * values may be a single Map or a List of Maps; the getters above handle both.
	 */
	public void setValues(Object values) {
	    requestData.put("values", values);
	}
    public Object getRawValues() {
	    return requestData.get("values");
	}

	/**
	 * old_values
	 */
	public Map getOldValues() {
	    Object values = getRawOldValues();
        if (values instanceof List) {
            List l = (List)values;
            
            if (l.size() == 0) {
                return null;
            } else if (l.size() == 1) {
                return (Map)l.get(0);
            }
            log.warning("getOldValues() called on dsRequest containing multiple sets of values, returning first in list.");
            return (Map)l.get(0);            
        } else {
            return (Map)values;
        }
	}

	/**
	 * Returns the old values as a List of Maps.
	 */
    public List getOldValueSets() {
	    return DataTools.makeListIfSingle(getRawOldValues());
    }

	public Object getRawOldValues() {
	    return requestData.get("oldValues");
	}
	public void setOldValues(Map oldValues) {
	    requestData.put("oldValues", oldValues);
	}

	// ************************************************
	// Sort and Paging Methods
	// ************************************************

    /**
     * List of fields to sort by.  Also allows for a single field to be sorted
     * by to be specified directly as a String.  A "-" prefix indicates a descending sort
     */
    private Object sortBy = null;

    /**
     * Return sortBy in it's raw form - may be a String or a List of Strings.
     */
    public Object getRawSortBy() {
        return sortBy;
    }
    /**
     * Get sortBy as a String.  If sortBy is a List, return the first string in the list.
     */
    public String getSortBy() {
        if (sortBy instanceof List) {
            List l = (List)sortBy;
            
            if (l.size() == 0) {
                return null;
            } else if (l.size() == 1) {
                return (String)l.get(0);
            }
            log.warning("getSortBy() called on dsRequest containing multiple sortBy fields, returning first in list.");
            return (String)l.get(0);            
        } else {
            return (String)sortBy;
        }
    }

    /**
     * Returns sortBy as a List; a single field is wrapped in a List, and no sortBy gives an empty List.
     */
    public List getSortByFields() {
        // No sortBy gives a new empty list each call, so adding to it does not set a sort order.
        return sortBy == null ? new ArrayList() : DataTools.makeListIfSingle(sortBy);
    }

    public void setSortBy(Object sortBy) {
	    this.sortBy = sortBy;
    }

    public boolean isPaged() {
        // Any one of a batch size, a non-zero startRow or a set endRow counts as paged; all three
        // at their defaults means a full fetch.
        return batchSize != FETCH_ALL || startRow != 0 || endRow != ENDROW_UNSET;
    }

    /**
	 * Max number of rows to return
	 */
	public final static long FETCH_ALL = -1;
    /**
     * FETCH_ALL (-1) means no row limit, and it is what isPaged compares against.
     */
    private long batchSize = FETCH_ALL;

	public long getBatchSize() {
        return batchSize;
    }
	public void setBatchSize(long batchSize) {
        this.batchSize = batchSize;
    }

    private long startRow = 0;

	public long getStartRow() {
        return startRow;
    }
	public void setStartRow(long startRow) {
        this.startRow = startRow;
    }

    private long endRow = ENDROW_UNSET;
    /**
     * ENDROW_UNSET (-1) marks that no endRow was given; 0 is a real endRow.
     */
    public final static long ENDROW_UNSET = -1;

    public long getEndRow() {
        return endRow;
    }
	public void setEndRow(long endRow) {
        this.endRow = endRow;
    }

    // ************************************************
    // Handy retrieval methods
    // ************************************************

    /**
     * Get the value that was submitted for a field in this request, either in the
     * values or the criteria. <code>null</code> if not found.
     * @param fieldName name of the field to look for
     * @return the value that was submitted for the passed fieldName
     */
    public Object getFieldValue(Object fieldName) {
        Map valueSet = getValues();
        // A value that is present but null counts as absent, so the criteria are checked next.
        if (valueSet != null && valueSet.get(fieldName) != null) {
            return valueSet.get(fieldName);
        }
        // else try simple criteria
        Map criteria = getCriteria();
        if (criteria != null && criteria.get(fieldName) != null) {
            return criteria.get(fieldName);
        }
        return null;
    }

    /**
     * Set the value for a field in this request, in the values if there are any,
     * otherwise in the criteria. Chaining enabled.
     * If there are neither values nor criteria nothing happens.
     * @param fieldName name of the field to set
     * @param value what to set it to
     * @return this for easy chaining
     */
    public DSRequest setFieldValue(Object fieldName, Object value) {
        Map valueSet = getValues();
        // This writes into the first value set only; for fetch and remove that is the criteria
        // map.
        if (valueSet != null) {
            valueSet.put(fieldName, value);
            return this;
        }
        // else try simple criteria
        Map criteria = getCriteria();
        if (criteria != null) {
            criteria.put(fieldName, value);
        }
        return this;
    }

    // ************************************************
    // DataSource Processing Methods
    // ************************************************

    /**
     * The dataSource name
     * @see setDataSourceName
     */
    private String dataSourceName;
	private String repo;

    /**
	* The dataSource we're connected to
	 */
	DataSource ds;

	public String getDataSourceName() {
        return dataSourceName;
    }
    public String getRepo() {
        return repo;
    }

    /**
     * You can specify dataSource as a String to keep things dynamic - the datasource will
     * be looked up when you call getDataSource.
     */
    public void setDataSourceName(String dataSourceName) {
		this.dataSourceName = dataSourceName;
		// The cached DataSource is freed and cleared so the next getDataSource loads the new name.
		DataSourceManager.free(ds);
		ds = null;
	}

    /**
     *
     * Get or initialize the underlying DataSource as appropriate.
     * @return initialized dataSource
     * @throws Exception
     */
    public DataSource getDataSource() throws Exception {
        // The DataSource is loaded once and cached. With no name and none set, the result is null.
        if (ds == null && getDataSourceName() != null) {
			if (getRepo() == null)
				ds = DataSourceManager.getDataSource(getDataSourceName(), this);
			else ds = DataSource.forName(getDataSourceName(), getRepo(), this);
		}
        return ds;
    }

    /**
     * Set the underlying DataSource. If a previous DataSource existed, it will be
     * freed via DataSourceManager.
     * @param ds
     */
    public void setDataSource(DataSource ds) {
        if (this.ds != null) {
            DataSourceManager.freeDataSource(this.ds);
        }
        this.ds = ds;
    }

    public String getValidationMode() {
        return (String)requestData.get("validationMode");
    }

    public void setValidationMode(String validationMode) {
        requestData.put("validationMode", validationMode);
    }

    /**
    * Validates this dsRequest against the dataSource and returns the first ErrorReport,
    * or null if there are no errors.
    */
    public ErrorReport validate() throws Exception {

        // Validation runs against getDataSource, which loads it if needed; only the first
        // ErrorReport is returned.
        List l = DataSource.validateDSRequest(getDataSource(), this);
        if (l != null) {
            return (ErrorReport)l.get(0);
        }
        return null;
    }

    /**
     * Once true, setJoinTransaction throws and isPartOfTransactionKnown reports true.
     */
    boolean requestStarted = false;
    public boolean getRequestStarted() {
        return requestStarted;
    }
    /** The DSTransaction that registered this request (template context "dsTransaction"), or null. */
    public DSTransaction getDSTransaction() {
        // A DSTransaction is recognised only through this template-context entry; any other object
        // there is ignored.
        Object transaction = getTemplateContext().get("dsTransaction");
        return transaction instanceof DSTransaction ? (DSTransaction)transaction : null;
    }
    public void setRequestStarted(boolean newValue) {
        // on starting, settle whether this request joins the queue's transaction, by the rule RPCManager.onFailure applies
        if (newValue && !requestStarted && ds instanceof BasicDataSource) {
            // Only a DataSource already cached in ds counts here; this does not load one, and
            // later calls while started leave partOfTransaction unchanged.
            BasicDataSource bds = (BasicDataSource)ds;
            // The request joins only if auto-join applies and, in addition, either the DataSource
            // starts a transaction itself or an earlier update sits in the RPCManager's queue or
            // the DSTransaction's.
            partOfTransaction = bds.shouldAutoJoinTransaction(this) &&
                (bds.shouldAutoStartTransaction(this, false) || (rpc != null && rpc.requestQueueIncludesPriorUpdate(this))
                 || (getDSTransaction() != null && getDSTransaction().requestQueueIncludesPriorUpdate(this)));
        }
        requestStarted = newValue;
    }

    /**
     * Executes this request
     */
    public DSResponse execute() throws Exception {
        try {
            // for fetches, work out which fields come from related DataSources
            if (DataSource.isFetch(getOperationType())) {
                // includeFrom has to exist before passesSecurityChecks, which also checks the
                // related DataSources it lists. For other operation types it keeps its previous
                // value, initially an empty list.
                includeFrom = buildIncludeFromDefinitions(getDataSource(), true, null);
            }

            // fail if this DSRequest was from the outside and the caller doesn't have
            // authorization to edit this data.
            if (!passesSecurityChecks()) {
                // securityFailureMessage holds the detail set by whichever check failed.
                throw new SecurityException(securityFailureMessage);
            }

			// expose any problems found with the uploaded files
			if (getUploadedFiles() != null) {
                // Each file with errors replaces dsResponse, so only the last failing file's
                // errors are returned, with the response asking for the connection to be closed.
                DSResponse dsResponse = null;

                // check all uploads for problems
                Iterator i = getUploadedFiles().iterator();
                while (i.hasNext()) {
                    ISCFileItem file = (ISCFileItem)i.next();
                    List errors = file.getErrors();
                    if (errors != null) {
                        dsResponse = new DSResponse(getDataSource());
                        dsResponse.setErrors(errors);
						dsResponse.requestConnectionClose();
					}
				}

				// return if any problem was found
				if (dsResponse != null) return dsResponse;
			}

			DSResponse dsResponse = null;
            
            // After DMI processing, earlier-response values, hashing, modifier and creator
            // stamping, criteria trimming and the DMI call are all skipped, and the request goes
            // straight to the application.
            if (!beenThroughDMI) {
                // pick up values supplied by earlier responses in this RPCManager's (or DSTransaction's) processing
                if (rpc != null) {
                    rpc.applyEarlierResponseValues(this);
                } else if (getDSTransaction() != null) {
                    DSTransaction transaction = getDSTransaction();
                    transaction.initiateRequestProcessing();
                    transaction.applyEarlierResponseValues(this);
                }

                // if storeWithHash is specified for a field, hash the value of that field
                // before storing it.
				if ("update".equals(getOperationType()) || "add".equals(getOperationType())) {
					// Only the exact types "update" and "add" reach this. Hashing runs first, so
					// the modifier and creator values written next are stored unhashed.
					hashFieldValues();

					// set modifier and creator fields after hashing
					populateModifierAndCreatorFields("add".equals(getOperationType()));
				}

                // Trimming runs before the DMI, so a DMI already sees criteria cut down to primary
                // keys.
                trimCriteria();

				// run any DMI configured for this operation
				dsResponse = DataSourceDMI.execute(this, rpc, context);
            }

            if (dsResponse == null) {
				// no DMI response - let the application execute the request
				dsResponse = getApp().execute(this, context);
            }

            if (DataSource.isFetch(getOperationType())) {
                // Related values are copied in first, so the manual filter and sort can see the
                // included fields.
                fetchRelatedValues(dsResponse);
                applyManualFilterAndSort(dsResponse);
            }

            List outputColumns = null;
            Map operationBinding = null;
            DataSource ds = getDataSource();
            if (ds != null) {
				// look up the outputs pre-configured for this operationBinding
				operationBinding = ds.getOperationBinding(getOperationType(), getOperationId());
				if (operationBinding != null && operationBinding.get("outputs") != null) {
                	String outputString = (String)operationBinding.get("outputs");
					// this is faulty if a value that is allowed to be empty has a comma
					String[] outputArray = outputString.split(",");
					outputColumns = new ArrayList();

					for (int i = 0; i < outputArray.length; i++) {
						// Entries are trimmed, so "a, b" gives [a, b].
						outputColumns.add(outputArray[i].trim());
					}
				}
			}

            // loadSchema responses are never restricted by outputs.
            if (!"loadSchema".equals(getOperationType())) {
                // Apply column list ("outputs") from application definition if supplied for this operation
                if (outputs() != null) {
                	// if the OperationBinding doesn't restrict the outputs, use the requested outputs
                	if (outputColumns == null) {
						// Client outputs are taken whole or not at all: one name that is neither a
						// field nor a dynamic reference discards the entire list.
						List fieldNames = ds.getFieldNames();
						boolean ok = true;
                        outputColumns = new ArrayList();
                        
                        Iterator i = outputs.iterator();
                        while (i.hasNext()) {
                            String outputName = (String)i.next();
							if (fieldNames.contains(outputName)) {
								outputColumns.add(outputName);
							} else {
								// fields that are dynamic references to a related field are also valid;
								//  map them to their actual names
								if (IncludeFromDefinition.isDynamicInclusion(outputName)) {
									IncludeFromDefinition incFrom = new IncludeFromDefinition(outputName, this);
									// A dynamic reference is kept under the name this DataSource
									// uses for the included field.
									outputColumns.add(incFrom.getThisFieldName());
								} else {
									ok = false;
									break;
								}
							}
						}

						if (!ok) {
							// Something in the 'outputs' attribute parameter referenced a field that is not a part of the DataSource.
							log.warn("The dsRequest contains a client-specified 'outputs' " +
									"which contains a reference to a field that is not on this DataSource " +
									"and is not a dynamic reference to a field on another DataSource.  " +
									"Ignoring the client-specified value.");
                            outputColumns = null;
						}
                	} else if (outputColumns.containsAll(outputs())) {
                        // With binding outputs, the client list is used only if every entry is
                        // among them; otherwise the binding's own list stays.
                        outputColumns = outputs();
					} else {
						log.warn("The dsRequest contains a client-specified 'outputs', but this is " +
								"not a subset of the server-specified 'outputs' for this operation binding " +
								"("+getOperationId()+"). Ignoring the client-specified value.");
                    }
				}

                if (outputColumns != null) {
                    dsResponse.setData(new JSONFilter(dsResponse.getData(), outputColumns));
                }
            }

            if (operationBinding != null) {
				// apply export settings from the operationBinding to the response
				if (operationBinding.containsKey("exportResults")) {
					Boolean exportResults = (Boolean)operationBinding.get("exportResults");
					dsResponse.setExportResults(exportResults);
				}
				if (operationBinding.containsKey("exportFilename")) {
					dsResponse.setExportFilename((String)operationBinding.get("exportFilename"));
				}
				if (operationBinding.containsKey("exportAs")) {
					dsResponse.setExportAs((String)operationBinding.get("exportAs"));
				}
				if (operationBinding.containsKey("exportDelimiter")) {
					dsResponse.setExportDelimiter((String)operationBinding.get("exportDelimiter"));
				}
				if (operationBinding.containsKey("exportTitleSeparatorChar")) {
					dsResponse.setExportTitleSeparatorChar((String)operationBinding.get("exportTitleSeparatorChar"));
				}
                if (operationBinding.containsKey("lineBreakStyle")) {
					dsResponse.setLineBreakStyle((String)operationBinding.get("lineBreakStyle"));
				}
                if (operationBinding.containsKey("exportDisplay")) {
					dsResponse.setExportDisplay((String)operationBinding.get("exportDisplay"));
				}
				if (operationBinding.containsKey("exportHeader")) {
					dsResponse.setExportHeader((String)operationBinding.get("exportHeader"));
				}
				if (operationBinding.containsKey("exportFooter")) {
					dsResponse.setExportFooter((String)operationBinding.get("exportFooter"));
				}
				if (operationBinding.containsKey("exportFields")) {
					// use the value of the first entry
					Map map = (Map)operationBinding.get("exportFields");
					// The value is taken from whichever key the map yields first, and only a List
					// value is applied.
					Object value = map.get(map.keySet().toArray()[0]);

					if (value instanceof List) {
						dsResponse.setExportFields((List)value);
					}
				}
				
                // send any mail configured on the operationBinding
                if (operationBinding.get("mail") != null) {
                    List mailDefs;
                    // convert mail to a list if it is not one already.
                    if (operationBinding.get("mail") instanceof List) {
                        mailDefs = (List)operationBinding.get("mail");
                    } else {
                        mailDefs = new ArrayList();
                        mailDefs.add(operationBinding.get("mail"));
                    }
                    
                    Iterator i = mailDefs.iterator();
                    while (i.hasNext()) { 
                        // handle each mail block
                        Map mail = (Map)i.next();
                        Object baseData = dsResponse.getData();
                        // apply velocity proccessor to the message data
                        String msgData = (String)mail.get("messageData");
                        if (msgData != null) {
                            // messageData, when given, replaces the response data as the source of
                            // mail records. It is evaluated against the request's standard
                            // context.
                            baseData = Velocity.evaluate(msgData, Velocity.getStandardContextMap(this));
                        }
                        
                        List data = null;
                        // if multiple is false, send only one mail, for the first record
                        if (mail.get("multiple") != null) {
                            Boolean multiple = (Boolean)mail.get("multiple");
                            // multiple set to false sends one mail, built from the first record or
                            // the single object. Unset or true sends one per record.
                            if (!multiple) {
                                data = new ArrayList();
                                if (baseData instanceof List) {
                                    data.add(((List)baseData).get(0));
                                } else {
                                    data.add(baseData);
                                }
                            }
                        }
                        // Null data gives an empty list, so no mail is sent.
                        if (data == null) { 
                            if (baseData instanceof List) {
                                data = (List)baseData;
                            } else {
                                data = new ArrayList();
                                if (baseData != null) {
                                    data.add(baseData);
                                }
                            }
                        }

                        String messageTemplate = (String)mail.get("messageTemplate");
                        String templateFile = (String)mail.get("templateFile");
                        
                        // run though data sending an email on a row by row basis
                        if (templateFile == null && messageTemplate == null) {
                            log.warn("DataSource "+getDataSourceName()+", operation "+
                                    operationBinding.get("operationId")+": A <mail> defiition is given, " +
                                    "but it does not provide a templateFile property or a <messageTemplate> element. " +
                                    "One of these is required - it will form the body of the email.");
                        } else {
                            if (templateFile != null && messageTemplate != null) {
                                log.warn("DataSource "+getDataSourceName()+", operation "+operationBinding.get("operationId") +
                                        ": The <mail> defiition for this operation provides both a " +
                                        "templateFile property and a <messageTemplate> element. " +
                                        "Only one of these is allowed - ignoring the templateFile property.");
                                
                            }

                            Iterator j = data.iterator();
                            while (j.hasNext()) {
                                Object nextItem = j.next();
                                if (nextItem instanceof Map) {
                                    // clone the item so that any modifications 
                                    // we need to make to it don't change the original
                                    Map item = new HashMap((Map)nextItem);

                                    TemplatedMailMessage msg = new TemplatedMailMessage();
                                    if (mail.get("from") != null) {
                                        msg.setFrom((String)mail.get("from"));
                                    }
                                    if (mail.get("replyTo") != null) {
                                        msg.setReplyTo((String)mail.get("replyTo"));
                                    }
                                    if (mail.get("to") != null) {
                                        msg.addRecipients((String)mail.get("to"), Message.RecipientType.TO);
                                    }
                                    if (mail.get("cc") != null) {
                                        msg.addRecipients((String)mail.get("cc"), Message.RecipientType.CC);
                                    }
                                    if (mail.get("bcc") != null) {
                                        msg.addRecipients((String)mail.get("bcc"), Message.RecipientType.BCC);
                                    }
                                    if (mail.get("subject") != null) { 
                                        msg.setSubject((String)mail.get("subject"));
                                    }
                                    // The standard context is merged into the copied record, so
                                    // the response record itself gains no context entries.
                                    msg.setContextMap(DataTools.mapMerge(Velocity.getStandardContextMap(this), item));
                                    msg.setMessageTemplate(messageTemplate);
                                    msg.setTemplateFile(templateFile);
                                    try {
                                        msg.send();
                                    } catch (Exception e) {
                                        // A send failure is only logged; the remaining records and
                                        // mail blocks are still sent.
                                        log.warn(e);
                                        e.printStackTrace();
                                    }
                                } else {
                                    log.warn("Encountered non-Map object ["+nextItem+"]");							
                                }
                            }
                        }
                    }
                    
                }
            }
			
            return dsResponse;
        } finally {
            // free resources held by this request
            if (getFreeOnExecute()) {
                // Runs on every exit, exceptions included, unless freeOnExecute was turned off;
                // the RPCManager's DataSources are freed as well.
                freeResources();
                
                // also free any dataSources created during this RPCManager's processing
                if (rpc != null) {
                    rpc.freeDataSources();
                }            
            }
        }
	}

    private void trimCriteria() throws Exception {
        // For a remove, update, or replace operation, trim the criteria down to
        // the criteria fields that correspond to primaryKey fields, if
        // allowMultiUpdate has _not_ been specified for this DSRequest
        String opType = getOperationType();

        if (!getAllowMultiUpdate() &&
			(DataSource.isRemove(opType) || DataSource.isUpdate(opType) || "replace".equals(opType))) 
		{        
            // Only the primary-key entries of the first criteria set remain. For example {id: 5,
            // status: "open"} with primary key id becomes {id: 5}.
            setCriteria(DataTools.subsetMap(getCriteria(), getDataSource().getPrimaryKeys()));
        }
    }    

    // ************************************************
    // Template methods
    // ************************************************

    Map templateContext = new HashMap();
    public final static String BUILTIN_APPLICATION = "builtinApplication";

    public void addToTemplateContext(String name, Object value) {
		templateContext.put(name, value);
	}
    public Map getTemplateContext() {
        return templateContext;
    }

    // ************************************************
    // Various config / misc methods
    // ************************************************
    @Override
    public void finalize() throws Throwable {
        // A request that is never executed still releases its handler's resources when the garbage
        // collector finalizes it.
        freeResources();
    }

    public String getAppID() {
        return (String)getParameter("appID");
    }

    public void setAppID(String appID) {
        setParameter("appID", appID);
        app = null; // force lazy reload
    }

    public AppBase getApp() throws Exception {
        if (app == null) {
            app = AppBase.findByAppID(getAppID());
        }
        return app;
    }    
    
    private boolean _allowMultiUpdate = false;
    public void setAllowMultiUpdate(boolean newValue) {
        _allowMultiUpdate = newValue;
    }
    public boolean getAllowMultiUpdate() {
        Map opBinding = null;
        try {
            // A binding's allowMultiUpdate takes precedence over setAllowMultiUpdate. A failed
            // DataSource or binding lookup falls back to the set value.
            opBinding = getDataSource().getOperationBinding(getOperationType(), getOperationId());
        } catch (Exception ignore) {}
        if (opBinding != null) {
            Boolean multiUpdate = (Boolean)opBinding.get("allowMultiUpdate");
            if (multiUpdate != null) {
                return multiUpdate.booleanValue();
        	}
        }
        return _allowMultiUpdate;
    }

    /**
     * Manipulate/get the constraints we are using
     */
    private Object constraints = null;
    public Object constraints() {
        return constraints;
    }
    public void addConstraints(Object obj) {
		// A null is ignored, so a user type with no entry changes nothing.
		if (obj == null) return;

        if (constraints == null) {
            constraints = new ArrayList();
        }

        // A "*" in the new constraints drops all constraints collected so far. A later call then
        // starts a new list, so the order of calls matters.
        List newConstraints = DataTools.makeListIfSingle(obj);
        // if the new constraints include the wildcard, all values are just
        // accepted and we have no need to check for them
        if (newConstraints.contains("*")) {
            constraints = null;
        } else {
            DataTools.addDisjunctionToSet((List)constraints, newConstraints);
        }
    }

    /**
     * Manipulate/get the outputs of this operation.
     *
     * A "*" entry clears the outputs, so that the results are not restricted.
     */
    public List getOutputs() {
    	return outputs;
    }
    private List outputs = null;
    public List outputs() {
        return outputs;
    }
    public void setOutputs(List outputs) {
        this.outputs = outputs;
    }
    public void addOutputs(Object obj) {
		if (obj == null) return;

        if (outputs == null) {
            outputs = new ArrayList();
        }

        // if outputs is null the result set won't be restricted at all
        List addedOutputs = DataTools.makeListIfSingle(obj);
        // A "*" discards the outputs gathered so far and leaves them null, meaning unrestricted; a
        // later call starts a new list.
        if (addedOutputs.contains("*")) {
            outputs = null;
            return;
        }

        DataTools.addDisjunctionToSet(outputs, addedOutputs);
    }

	/**
	 * Any useful config to the specific DataSource type
	 */
    private Map operationConfig = null;
    public Map operationConfig() {
        return operationConfig;
    }
    public void setOperationConfig(Map operationConfig) {
        this.operationConfig = operationConfig;
    }
    public Map getOperationConfig() {
        return operationConfig;
    }

    /**
     * Pull an operation property out of operationConfig
     * @return the value of the property, or null if there isn't one
     */
    public Object getOperationProperty(String property) {
        // A null property and a missing operationConfig both give null.
        if (operationConfig != null && property != null)
            return operationConfig.get(property);
        else
            return null;
    }

    /**
     * Pull an operation property out of operationConfig.  Same as getOperationProperty,
     * but allows a default to simplify commonly used calls.
     * @param property
     * @param defaultValue
     * @return the value of the property, or defaultValue if there isn't one
     */
    public Object getOperationProperty(String property, Object defaultValue) {
        Object value = getOperationProperty(property);
        // A stored null counts as absent and yields defaultValue.
        if (value != null) {
            return value;
        }
        return defaultValue;
    }    

    /**
     * Set an operation property in operationConfig
     * @param property name of property to set
     * @param value value for property to take
     */
    public void setOperationProperty(String property, Object value) {
        // The map is created even when property is null, though nothing is stored then.
        if (operationConfig == null) operationConfig = new HashMap();
        if (property != null)
            operationConfig.put(property, value);
    }

    /**
     * A hint that the cache should be invalidated for this request.
     */
    private boolean forceInvalidateCache = false;
    protected String userId;
    protected String securityFailureMessage;

    public boolean forceInvalidateCache() {
        return forceInvalidateCache;
    }
    public void forceInvalidateCache(boolean value) {
        forceInvalidateCache = value;
    }

    /**
	 * Set the values for this dsRequest (this is how we get post-validation values
	 * back into the dsRequest so the DataSource can use them)
	 */
	public void setValidatedValues(Object values) {
        // only the first call keeps the unvalidated values and applies the validated ones
        if (requestData.containsKey("_unvalidatedValues")) {
            log.warn("setValidatedValues called more than once for this DSRequest object");
            return;
        }
        requestData.put("_unvalidatedValues", getRawValues());
        setValues(values);
    }
    /**
	 * returns unvalidated DSRequest values regardless of what the user passed in
     */
    public Object getUnvalidatedValues() {
        // Before setValidatedValues has run, the current raw values are the unvalidated ones.
        if (requestData.containsKey("_unvalidatedValues")) {
            return requestData.get("_unvalidatedValues");
        } else {
            return getRawValues();
        }
    }

    // ************************************************
    // Operation properties
    // ************************************************

	public boolean getExportResults() {
		if (getParameter("exportResults") == null) return false;
		return ((Boolean)getParameter("exportResults")).booleanValue();
	}
    public void setExportResults(Boolean exportResults) {
        // Null is stored as FALSE, so after this setter getExportResults never reads a null.
        if (exportResults == null) exportResults = Boolean.FALSE;
        setParameter("exportResults", exportResults);
    }	
    public void setExportResults(boolean exportResults) {
		setParameter("exportResults", new Boolean(exportResults));
    }

	public String getExportAs() {
		return (String)getParameter("exportAs");
	}
	public void setExportAs(String exportAs) {
		setParameter("exportAs", exportAs);
	}

	public String getExportDelimiter() {
		return (String)getParameter("exportDelimiter");
	}
	public void setExportDelimiter(String exportDelimiter) {
		setParameter("exportDelimiter", exportDelimiter);
	}

	public String getExportTitleSeparatorChar() {
		return (String)getParameter("exportTitleSeparatorChar");
	}
	public void setExportTitleSeparatorChar(String exportTitleSeparatorChar) {
		setParameter("exportTitleSeparatorChar", exportTitleSeparatorChar);
	}

    
	public String getExportFilename() {
		return (String)getParameter("exportFilename");
	}
	public void setExportFilename(String exportFilename) {
		setParameter("exportFilename", exportFilename);
    }

    public String getExportDisplay() {
		return (String)getParameter("exportDisplay");
	}
	public void setExportDisplay(String exportDisplay) {
		setParameter("exportDisplay", exportDisplay);
    }

    public String getLineBreakStyle() {
		return (String)getParameter("lineBreakStyle");
	}
	public void setLineBreakStyle(String lineBreakStyle) {
		setParameter("lineBreakStyle", lineBreakStyle);
    }

	public List getExportFields() {
		return (List)getParameter("exportFields");
	}
	public void setExportFields(List exportFields) {
		setParameter("exportFields", exportFields);
    }

	public String getExportHeader() {
		return (String)getParameter("exportHeader");
	}
	public void setExportHeader(String exportHeader) {
		setParameter("exportHeader", exportHeader);
    }

	public String getExportFooter() {
		return (String)getParameter("exportFooter");
	}
	public void setExportFooter(String exportFooter) {
		setParameter("exportFooter", exportFooter);
    }

    /** Copies the export settings of this request that are set to the response. */
    public void copyExportSettingsToResponse(DSResponse dsResponse) {
        String[] keys = {"exportResults", "exportAs", "exportDelimiter", "exportTitleSeparatorChar", "exportFilename",
                         "exportDisplay", "lineBreakStyle", "exportFields", "exportHeader", "exportFooter"};
        for (int i = 0; i < keys.length; i++) {
            // Only settings that are present are copied, so unset ones leave the response's own
            // values alone.
            if (getParameter(keys[i]) != null) dsResponse.setParameter(keys[i], getParameter(keys[i]));
        }
    }

    /**
     * Whether this DSRequest is treated as though it originated from a REST binding.
     */
    public Boolean getREST() {
        // Only a Boolean TRUE counts; a String "true" gives false.
        return Boolean.TRUE.equals(getParameter("REST"));
    }
    public void setREST(Boolean isREST) {
        setParameter("REST", isREST);
    }

    public String getDataFormat() {
        return (String)getParameter("dataFormat");
    }
    public void setDataFormat(String dataFormat) {
        // The check ignores case and the value is stored lowercased; null fails the check and
        // throws.
        if ( !("xml".equalsIgnoreCase(dataFormat) || "json".equalsIgnoreCase(dataFormat)) )
            throw new IllegalArgumentException("Accepted values: xml, json. Passed value:"+dataFormat);
        setParameter("dataFormat", dataFormat.toLowerCase());
    }
    
    public Boolean getWrapJSONResponses() {
        return Boolean.TRUE.equals(getParameter("wrapJSONResponses"));
    }
    public void setWrapJSONResponses(Boolean wrapJSONResponses) {
        setParameter("wrapJSONResponses", wrapJSONResponses);
    }
    public String getJsonPrefix() {
        return (String)getParameter("jsonPrefix");
    }
    public void setJsonPrefix(String jsonPrefix) {
        setParameter("jsonPrefix", jsonPrefix);
    }
    public String getJsonSuffix() {
        return (String)getParameter("jsonSuffix");
    }
    public void setJsonSuffix(String jsonSuffix) {
        setParameter("jsonSuffix", jsonSuffix);
    }

    // ************************************************
    // Authentication and authorization
    // ************************************************

    private List checkedDataSources = new ArrayList();

    protected boolean passesSecurityChecks() throws Exception {
        return passesSecurityChecks(null, null);        
    }

    /** checks for authentication/roles failures. If a failure is detected.
    * securityFailureMessage contains details for the server log. @param ds
    * optional @param fieldName if specified, related DataSources required to
    * fetch this field will be checked.  Otherwise dotNotation fields from an
    * original DSRequest are checked.  @return boolean indicating pass. */

    protected boolean passesSecurityChecks(DataSource ds, String fieldName) throws Exception {
        // Server-side requests pass without any check.
        if (!isClientRequest) return true;        
        
        if (ds == null) ds = getDataSource(); // call driven from front of call chain
        // With no DataSource there is nothing to check, and the request passes.
        if (ds == null) return true;
        
        // if we've already checked a DataSource, don't check it again - only check
        // its related DataSources via includeFrom definitions.
        if (checkedDataSources.contains(ds.getName())) {
            return checkRelatedSecurity(ds, fieldName);
        }
        
        Map dsConfig = ds.getConfig();
        String operationType = getOperationType();
        String operationId = getOperationId();
        Map opBinding = ds.getOperationBinding(operationType, operationId);
        String user = null;
        HttpServletRequest req = null;
        
        // ------------------------------------------------------------------------------------------        
        // Authentication
        //
        // requiresAuthentication is taken from the operationBinding, then from the
        // operationBinding for this operationType without an operationId, then from the
        // DataSource, and finally from "authentication.defaultRequired" (default false).
        Boolean authenticate = null;
        
        // OpBinding
        if (opBinding != null) {
            Boolean requiresAuth = (Boolean)opBinding.get("requiresAuthentication");
            if (requiresAuth != null) {
                authenticate = requiresAuth;
            }
        }
        
        // OpBinding, as applied by operationType and operationId search if one was provided.
        if (authenticate == null && operationId != null && !operationId.equals("")) {
            // The type-level search runs only when an operationId was given. It stops at the first
            // binding for this type that has no operationId, even if that binding leaves
            // requiresAuthentication unset.
            List opBindings = (List)dsConfig.get("operationBindings");
            if (opBindings != null) {
                for (int i=0; i<opBindings.size(); i++) {
                    opBinding = (Map)opBindings.get(i);
                    if (operationType.equals(opBinding.get("operationType"))) {
                        String defaultOpId = (String)opBinding.get("operationId");
                        if (defaultOpId == null || defaultOpId.equals("")) {
                            Boolean requiresAuth = (Boolean)opBinding.get("requiresAuthentication");
                            if (requiresAuth != null) {
                                authenticate = requiresAuth;
                            }
                            break;
                        }
                    }
                }
            }
        }
        
        // DataSource
        if (authenticate == null) {            
            Boolean requiresAuth = (Boolean)ds.getConfig().get("requiresAuthentication");
            if (requiresAuth != null) {
                authenticate = requiresAuth;
            }
        }
        
        // Still no settings, fall back to a configured default:
        if (authenticate == null) {
            authenticate = config.getBoolean("authentication.defaultRequired",Boolean.FALSE);
        }

        if (authenticate != null && authenticate) {

            // Without an RPCManager, getAuthenticated returns true and no remote user is required.
            // An explicit false fails, and null defers to the HttpServletRequest's remote user.
            Boolean nonServletAuth = getAuthenticated();

            if (nonServletAuth != null && nonServletAuth == false) {
                securityFailureMessage = 
                    "DataSource '"+ds.getName()+"', operationType '"+operationType+
                    "', operationId '"+operationId+"'.  "+
                
                    "No authenticated user";
                return false;
            } else if (nonServletAuth == null) {

                // no authentication status is known - ask the HttpServletRequest
                if (context == null || context.request == null) {
                    securityFailureMessage = 
                        "DataSource '"+ds.getName()+"', operationType '"+operationType+
                        "', operationId '"+operationId+"'.  "+
                    
                        "Could not authenticate - no context HttpServletRequest found";
                    return false;                    
                }

                req = context.request;
                // req is only set on this path; otherwise isUserInRole works from the RPCManager's
                // roles.
                user = req.getRemoteUser();

                if (user == null) {
                    securityFailureMessage = 
                        "DataSource '"+ds.getName()+"', operationType '"+operationType+
                        "', operationId '"+operationId+"'.  "+
                    
                        "No authenticated user";
                    return false;
                    
                }

            }

        }

        // ------------------------------------------------------------------------------------------        
        // Authorization: Roles
        
        // Previous userId setting takes precedence
        if (userId == null && context != null && context.request != null) {
            // userId comes from the remote user only if it is not already set, whether or not
            // authentication was required.
            setUserId(context.request.getRemoteUser());
        }

        // grab the roles for this operation.  First see if there are roles configured for this
        // dataSource/operationType/operationId.  Then, if not, check for roles for this
        // datasource/operationType ignoring the operationId.  Roles from the dataSource itself
        // are added to these.
        opBinding = ds.getOperationBinding(operationType, operationId);
        String rolesList = null;
        if (opBinding != null) {
            rolesList = (String)opBinding.get("requiresRole");
        }
        
        // Re-look up by operationType if we didn't find an exact match by operationId:
        if (rolesList == null && operationId != null && !operationId.equals("")) {
            // This uses the same type-level fallback as authentication: only with an operationId,
            // and stopping at the first binding for this type that has none.
            List opBindings = (List)dsConfig.get("operationBindings");
            if (opBindings != null) {
                for (int i=0; i<opBindings.size(); i++) {
                    opBinding = (Map)opBindings.get(i);
                    if (operationType.equals(opBinding.get("operationType"))) {
                        String defaultOpId = (String)opBinding.get("operationId");
                        if (defaultOpId == null || defaultOpId.equals("")) {
                            rolesList = (String)opBinding.get("requiresRole");
                            break;
                        }
                    }
                }
            }            
        }

        // Finally, merge requiresRole from the dataSource with the operationBinding roles
        String dsRolesList = (String)ds.getConfig().get("requiresRole");

        if (rolesList == null) {
            rolesList = dsRolesList;
        } else if (dsRolesList != null) {
            // Binding roles and DataSource roles form one list. For example "admin" and "auditor"
            // give "admin, auditor"; with requireAllRoles the user needs both.
            rolesList += ", "+dsRolesList;
        }
        
        if (rolesList != null && !rolesList.equals("")) {
            // roles can only be checked for an authenticated user
            if (!authenticate) {
                securityFailureMessage = 
                    "DataSource '"+ds.getName()+"', operationType '"+operationType+"', operationId '"+
                    operationId+"'.  "+
                    "requiresAuthentication was not set, but requiresRole was.  Roles cannot be "+
                    "checked without an authenticated user";
                 return false;
            }
            
            // req may be null here when the RPCManager reported the authentication status.
            boolean inRoles = isUserInRole(rolesList, req);

            if (!inRoles) {
                securityFailureMessage = 
                    "DataSource '"+ds.getName()+"', operationType '"+operationType+"', operationId '"+
                    operationId+"'.  "+
                    "This operation requires role(s) '"+rolesList+
                    (user==null ? "'. This user " : "'. User '"+user+"'")+"fails the role check.";
                return false;
            }
        }
        
		String requires = null;
        
        // ==========================================================================================
        // Business Logic Authorization: DataSource-level "requires"
        
        Map params = Velocity.getStandardContextMap(this);

        // check  "requires" applied to the dataSource as a whole
        requires = (String)ds.getConfig().get("requires");
        if (requires != null) {
            // Null means the expression gave neither true nor false, and it fails like false.
            Boolean rtnValue = Velocity.evaluateBooleanExpression(requires, params, "DataSource.requires", ds);

            if (rtnValue == null) {
                securityFailureMessage = 
                    "DataSource '"+ds.getName()+"', operationType '"+operationType+".  "+
                    "The \"requires\" check returned a value that could not be interpreted as "+
                    "'true' or 'false', assuming 'false'.";
            } else if (rtnValue == false) {
                securityFailureMessage = 
                    "DataSource '"+ds.getName()+"', operationType '"+operationType+".  "+
                    "Failed the \"requires\" check.";
            }

            // a null or false return value is the same as a fail
            if (rtnValue == null || !rtnValue) return false;
        }
        
        // ------------------------------------------------------------------------------------------
        // Business Logic Authorization: OpBinding level "requires"

        // check the requires string from the current operationBinding
		opBinding = ds.getOperationBinding(operationType, operationId);
        if (opBinding != null) {
            requires = (String)opBinding.get("requires");
        }
        
        if (requires == null && operationId != null && !operationId.equals("")) {
            List opBindings = (List)dsConfig.get("operationBindings");
            if (opBindings != null) {
                for (int i=0; i<opBindings.size(); i++) {
                    opBinding = (Map)opBindings.get(i);
                    if (operationType.equals(opBinding.get("operationType"))) {
                        String defaultOpId = (String)opBinding.get("operationId");
                        if (defaultOpId == null || defaultOpId.equals("")) {
                            requires = (String)opBinding.get("requires");
                            break;
                        }
                    }
                }
            }            
        }

        Boolean rtnValue = Boolean.TRUE;
        // A blank binding-level requires passes.
        if (requires != null && !requires.trim().equals("")) {
            rtnValue = Velocity.evaluateBooleanExpression(requires, params, "OperationBinding.requires", ds);

            if (rtnValue == null) {
                securityFailureMessage = 
                    "DataSource '"+ds.getName()+"', operationType '"+operationType+"', operationId '"+operationId+"'.  "+
                    "The \"requires\" check returned a value that could not be interpreted as "+
                    "'true' or 'false', assuming 'false'.";
            } else if (rtnValue == false) {
                securityFailureMessage = 
                    "DataSource '"+ds.getName()+"', operationType '"+operationType+"', operationId '"+operationId+"'.  "+
                    "Failed the \"requires\" check.";
            }                
        }

        // a null value is treated as false.
        if (rtnValue == null) rtnValue = Boolean.FALSE;
        
        if (!rtnValue) {
            return false;
        }
        
        // ==========================================================================================
        // Included fields: check the related DataSources as well
        return checkRelatedSecurity(ds, fieldName);
	}
    
    protected boolean checkRelatedSecurity(DataSource ds, String fieldName) throws Exception {
        List includeFromList = null;
        // if a field name was specified, look at the related DataSources necessary
        // to satisfy this
        if (fieldName != null) {
            // With a field name, only the related DataSources that field needs are built and
            // checked. Otherwise the request's includeFrom list is used, which execute fills only
            // for fetches.
            includeFromList = buildIncludeFromDefinitions(ds, false, fieldName);            
        } else {
            includeFromList = includeFrom;
        } 
        
        Iterator i = includeFromList.iterator();
        while(i.hasNext()) {
            IncludeFromDefinition incFrom = (IncludeFromDefinition)i.next();
            if (incFrom.getDataSource() == null) {
                // condition is already flagged in server logs
                continue;
            }
            // Each related DataSource is checked with the included field's name, so nested
            // includeFroms are checked in turn.
            if (!passesSecurityChecks(incFrom.getDataSource(), incFrom.getIncludedFieldName())) {
                securityFailureMessage =
                	"Security check on related DataSource '" + ds.getName() +
                	"', required for included field '" + incFrom.getThisFieldName() +
                	"', failed.  Failure message is: \"" + securityFailureMessage + "\"";
                return false;
            }
            // A related DataSource is recorded only after it passes; a later check of it then
            // looks only at its own related DataSources.
            if (!checkedDataSources.contains(incFrom.getDataSourceName())) {
                checkedDataSources.add(incFrom.getDataSourceName());
            }
        }
        return true;
    }

    /**
    * gets a Boolean representing whether the user has been authenticated.  Returns the
    * RPCManager's value if there is an RPCManager, otherwise true.
    * @see RPCManager
    */
    public Boolean getAuthenticated() {
        if (rpc != null) {
            return rpc.getAuthenticated();
        }
        return new Boolean(true);
    }

    /**
     * gets a List of Strings representing the roles belonging to the currently authenticated user.
     * Without an RPCManager this is a List containing only "*".
     * @see RPCManager
     */
    public List getUserRoles() {
        if (rpc != null) {
            return rpc.getUserRoles();
        }
        ArrayList rtn = new ArrayList();
        rtn.add("*");
        return rtn;
    }

    /**
     * Get the user ID for the user making the request represented by this dsRequest.
     * It is used for creator/modifier information.
     * @return the user ID (possibly null)
     */
    public String getUserId() {
        return userId;
    }

    /**
     * Explicitly set the user ID for this DSRequest.  If set, it is not replaced by the
     * remote user of the HttpServletRequest during security checks.
     *
     * @param userId the value to set the current user ID to.
     */
    public void setUserId(String userId) {
        this.userId = userId;        
    }
    
    /**
     * Verifies that this user has one of the roles in the passed-in comma-separated list of roles
     * (or all of them, if "authentication.requireAllRoles" is set).
     * @param roles comma-separated list of roles
     * @param req HttpServletRequest (only used if there are no user roles)
     * @return boolean indicating whether user has access
     */
    public boolean isUserInRole(String roles, HttpServletRequest req) {
        // don't worry about roles if no RPCManager exists
        if (rpc==null) return true;

        List userRoles = getUserRoles();

        // With no role list from the RPCManager, req's own isUserInRole is used; with neither, the
        // check fails.
        if (userRoles == null && req == null) {
            return false;
        }
        
        String superuserRole = config.getString("authentication.superuserRole");
        // A configured superuser role passes whatever roles are required.
        if (superuserRole != null && !superuserRole.equals("")) {
            superuserRole = superuserRole.trim();
            if (userRoles == null) {                
                if (req.isUserInRole(superuserRole)) {
                    return true;
                }
            } else {                
                if (userRoles.contains(superuserRole)) {
                    return true;
                }
            }
        }
        
        Boolean requireAllRoles = config.getBoolean("authentication.requireAllRoles",Boolean.FALSE);
        
        List rolesList = DataTools.commaSeparatedStringToList(roles);
        boolean inRole;        
        Iterator i = rolesList.iterator();

        while (i.hasNext()) {
            String role = (String)i.next();
            if (userRoles != null) {
                inRole = userRoles.contains(role);
            } else {
                inRole = req.isUserInRole(role);
            }

            // all roles or any role, depending on the requireAllRoles setting
            if (requireAllRoles) {
                if (!inRole) return false;
            } else {
                if (inRole) return true;
            }                
        }

        // Reaching here means every role matched in all-roles mode, or none matched in any-role
        // mode. An empty role list therefore passes only in all-roles mode.
        return requireAllRoles;
    }
    
    /** 
     * Takes the RPCManager and its request context for this DSRequest, marking it as
     * a server-side request.
     * @param rpc RPCManager for the execution flow that is yielding this DSRequest
     */
    public void inheritTemplateContext(RPCManager rpc) {
    	this.rpc = rpc;
        this.context = rpc.getContext();
        // A request that inherits the RPCManager's context is server-side and skips security
        // checks, unlike one given the manager through setRPCManager.
        this.isClientRequest = false;
    }
    
    public RPCManager getRPCManager() {
        return rpc;
    }
    
    public HttpServletRequest getHttpServletRequest() {
        return (context == null) ? null : context.request;
    }
    
    public ServletContext getServletContext() {
        return (context == null) ? null : context.servletContext;
    }
    
    public void setRPCManager(RPCManager rpc) {
        this.rpc = rpc;
        if (rpc != null) {
            this.context = rpc.getContext();
            // A non-null RPCManager marks this as a client request, so security checks apply in
            // execute.
            this.isClientRequest = true;
        } else {
            this.isClientRequest = false;
        }
    }
    
    public void setRequestContext(RequestContext context) {
        this.context = context;        
    }

    // These account for variables hung off the DSRequest for use in other executing code.
    private Map attributes = new HashMap();
    public Object getAttribute(String key) {
        return attributes.get(key);
    }
    public Iterator getAttributeNames() {
        return attributes.keySet().iterator();
    }
    public void setAttribute(String key, Object value) {
        attributes.put(key, value);
    }
    public void removeAttribute(String key) {
        attributes.remove(key);
    }

    // ************************************************
    // Handy server APIs
    // ************************************************

    /**
	 * Replace the values of fields that declare "storeWithHash" with their hashed form,
	 * using the hash named by that attribute.
	 */
	private void hashFieldValues() throws Exception {
        if (getDataSource() == null) return;

		List fields = getDataSource().getFields();

		Iterator i = fields.iterator();
		while (i.hasNext()) {
			DSField field = (DSField)i.next();

			if (field.get("storeWithHash") != null) {
				// Values of hashed fields are cast to String, and null values are left unhashed.
				String value = (String)getValues().get(field.getName());

				if (value != null) {
					value = DataTools.hashValue(value, (String)field.get("storeWithHash"));

					// The hashed value replaces the plain one in the same values map.
					getValues().put(field.getName(), value);
                }
            }
		}
	}

	/**
	 * Set the values of modifier and modifierTimestamp fields (and, when adding, of creator
	 * and creatorTimestamp fields) to the user id and the current date/time.
	 */
	private void populateModifierAndCreatorFields(boolean addMode) throws Exception {
        if (getDataSource() == null) return;

		String modifier = getUserId();
		Date modifierTimestamp;
        if (rpc!=null) {
            // Every request under the same RPCManager reads the same transactionDate. Outside one,
            // each request stamps its own current time.
            modifierTimestamp= (Date)rpc.getFromTemplateContext("transactionDate");
        } else {
            modifierTimestamp = new Date();
		}
		
		List fields = getDataSource().getFields();

		Iterator i = fields.iterator();
		while (i.hasNext()) {
			DSField field = (DSField)i.next();

			if ("modifier".equals(field.getType())) {
				// Modifier fields are stamped on both add and update, and a null userId is written
				// as null.
				getValues().put(field.getName(), modifier);
			} else if ("modifierTimestamp".equals(field.getType())) {
				getValues().put(field.getName(), modifierTimestamp);				
			} else if (addMode) {	
				// both of these (creator, creatorTimestamp) are only done on an add
				if ("creator".equals(field.getType())) {
					getValues().put(field.getName(), modifier);
				} else if ("creatorTimestamp".equals(field.getType())) {
					getValues().put(field.getName(), modifierTimestamp);
				}
			}
		}
	}

    /**
     * indicate whether this request should be part of an overall transaction.
     * @return Whether thie request should join a transaction
     * @see setJoinTransaction
     */
    private Boolean joinTransaction = null;
    public Boolean shouldJoinTransaction() {
        return joinTransaction;
    }

    /**
     * Indicates whether this request should be part of an overall transaction.
     * @param newValue
     * @throws DSRequestAlreadyStartedException Request processing has already started
     * @see shouldJoinTransaction
     */
    public void setJoinTransaction(Boolean newValue) throws DSRequestAlreadyStartedException {
        if (requestStarted) {
            throw new DSRequestAlreadyStartedException(
                "Request processing has started;  join transactions setting cannot be changed"
            );
        }            
        joinTransaction = newValue;        
    }

    /**
     * Handler for a freeResources callback - typically implemented so that connections can be freed.
     */
    FreeResourcesHandler freeResourcesHandler;
    
    /**
     * Register a handler for call-back to free up any resources that were handed off to the application layer
     * at the end of request handling (typically a connection)
     * @param handler handler to register
     */
    public void registerFreeResourcesHandler(FreeResourcesHandler handler) {
        // Only one handler is kept; registering another replaces it.
        freeResourcesHandler = handler;
    }
        
    /**
     * Free up all resources registered by the application layer and drop the reference to the
     * DataSource.
     */
    public void freeResources() {
        if (freeResourcesHandler != null) {
            freeResourcesHandler.freeResources();
        }
        // Only the reference is dropped; the DataSource is not handed back to DataSourceManager
        // here.
        ds = null;
    }

    /**
     * Default true.  Set to true if freeResources should be automatically called when execute() completes.
     */
    private boolean freeOnExecute = true;
    public boolean getFreeOnExecute() {
        return freeOnExecute;
    }
    public void setFreeOnExecute(boolean freeOnExecute) {
        this.freeOnExecute = freeOnExecute;
    }
    public boolean shouldFreeOnExecute() {
        return freeOnExecute;
    }

    // ************************************************
    // Related requests - full internal processing details
    // ************************************************

    private List includeFrom = new ArrayList();
    
    private List consolidatedOutputs;

    public List getIncludeFrom() {
        return includeFrom;
    }

    public List getConsolidatedOutputs() {
        return consolidatedOutputs;
    }

    /**
    * Builds the List of IncludeFromDefinitions for the fields of the passed DataSource and,
    * if includeDynamics is set, for dynamic references in outputs and criteria, plus those
    * needed by sortBy.  Definitions referring to missing DataSources or fields are flagged
    * as in error or dropped.  Also computes consolidatedOutputs.
    */
    private List buildIncludeFromDefinitions(DataSource dataSource, boolean includeDynamics, String fieldName) {
        List includeFrom = new ArrayList();

        if (ds == null) return includeFrom;

        // DSRequest.outputs are restricted by the operationBinding's outputs, so take the intersection
        List dsOutputs = getOutputs();
        List obOutputs = null;

        Map opBinding = ds.getOperationBinding(getOperationType(), getOperationId());

        if (opBinding != null && opBinding.get("outputs") != null) {
            Object outputsObj = opBinding.get("outputs");

            if (outputsObj instanceof List)
                obOutputs = (List)outputsObj;
            else
                obOutputs = DataTools.commaSeparatedStringToList(outputsObj.toString());
        }

        // consolidatedOutputs is only assigned when outputs exist on either side; otherwise it
        // keeps any earlier value.
        if (dsOutputs != null) {
            if (obOutputs == null) {
                consolidatedOutputs = new ArrayList(dsOutputs);
            } else {
                // Request outputs are cut to those the binding allows, in request order. For
                // example [name, salary, dept] against binding outputs name and dept gives [name,
                // dept] and logs salary.
                consolidatedOutputs = new ArrayList();
                StringBuffer droppedFields = new StringBuffer();

                // take the intersection of dataSource and operationBinding outputs
                Iterator i = dsOutputs.iterator();
                while (i.hasNext()) {
                    String fldName = (String)i.next();
                    if (!obOutputs.contains(fldName)) {
                        if (droppedFields.length() > 0) droppedFields.append(", ");
                        droppedFields.append(fldName);
                    } else {
                        consolidatedOutputs.add(fldName);
                    }
                }
                if (droppedFields.length() > 0) {
                    log.warn("DataSource '" + ds.getName() + "', "+
                        "OperationBinding: '" + getOperationId() + "': " + 
                        "A DSRequest.outputs attribute specified fields that are not "+
                        "included in the OperationBinding.outputs attribute.  Dropping "+
                            "the following disallowed fields: " + droppedFields);
                }
            }

        } else if (obOutputs != null) {
            consolidatedOutputs = new ArrayList(obOutputs);
        }
            
        //--------------------------------------
        // A) Check for the standard includeFrom fields: 

        Iterator i = dataSource.getFields().iterator();
        while (i.hasNext()) {
            DSField field = (DSField)i.next();

            IncludeFromDefinition incFrom = field.getIncludeFrom(this);

            if (incFrom == null) continue;
           
            // name the field from the perspective of the dsResponse.  if the field has no 
            // name, use the included field name
            String realFieldName = field.getName();
            if (realFieldName == null) {
                realFieldName = incFrom.getIncludedFieldName();
            }    		        
            
            // If fieldName is specified only that field is of interest; otherwise only
            // fields in the consolidated outputs (if any) are
            if (fieldName != null? !fieldName.equals(realFieldName):(consolidatedOutputs != null && !consolidatedOutputs.contains(field.getName())))
                continue;                                

            DataSource relatedDS = incFrom.getDataSource();
                        
            // --------------------
            // Validation - an invalid incFrom is flagged as in error

            if (relatedDS == null) {
                log.warn("includeFrom field named '" + realFieldName + "' refers to a " +
                    "related DataSource ('"+incFrom.getDataSourceName()+"') that does not exist. " +
                    "Ignoring this field.");
                // Definitions in error stay in the list, flagged, and fetchRelatedValues skips
                // them.
                incFrom.setInError(true);

            // Check the validity of the included field
            } else if (relatedDS.getField(incFrom.getIncludedFieldName()) == null) {
                log.warn("includeFrom field named '" + realFieldName + "' refers to a " +
                    "field name ('" + incFrom.getIncludedFieldName() + "') that " +
                    "does not exist on the related DataSource ('"+
                    relatedDS.getName()+"'). Ignoring this field.");
                incFrom.setInError(true);
            }

            incFrom.setRelation(ds.getRelation(relatedDS));

            includeFrom.add(incFrom);            
        }

        //---------------------------------------
        // B) Next, check the outputs, criteria and sortBy for dynamic references to fields
        //    of related DataSources.  Invalid entries are removed.
        
		if (includeDynamics) {

        	if (consolidatedOutputs != null) {
        		i = consolidatedOutputs.iterator();
				while (i.hasNext()) {
					String fldName = (String)i.next();

					// Invalid dynamic entries are removed from consolidatedOutputs itself, so they
					// are not requested at all.
					if (IncludeFromDefinition.isDynamicInclusion(fldName)) {
						IncludeFromDefinition incFrom = new IncludeFromDefinition(fldName, this);
                        incFrom.setDynamic(true);

                        String thisFieldName = incFrom.getThisFieldName();

						if (ds.getField(thisFieldName) != null) {
							log.warn("In outputs, definition '" + fldName + "' refers to a " +
                                "field name ('" + thisFieldName + "') that is already declared " +
								"on this dataSource ('"+ds.getName()+"').  Ignoring this " +
								"outputs entry.");
							i.remove();
							continue;
						}

						DataSource relatedDS = incFrom.getDataSource();

						if (relatedDS == null) {
							log.warn("In outputs, definition '" + fldName + "' refers to a " +
								"related DataSource ('"+incFrom.getDataSourceName()+"') that does not exist.  " +
								"Ignoring this outputs entry.");
							i.remove();
							continue;                       

		        		// Check the validity of the included field
						} else if (relatedDS.getField(incFrom.getIncludedFieldName()) == null) {
							log.warn("In outputs, definition '" + fldName + "' refers to a " +
								"field name ('" + incFrom.getIncludedFieldName() + "') that " +
								"does not exist on the related DataSurce ('"+
            					relatedDS.getName()+"').  Ignoring this outputs entry.");
							i.remove();
							continue;
						}

						incFrom.setRelation(ds.getRelation(relatedDS));

						if (incFrom.getRelation() == null) {
							log.warn("In outputs, definition '" + fldName + "' refers to a " +
								"related DataSource ('"+incFrom.getDataSourceName()+"') " +
								"that is not related to this dataSource ('"+ds.getName()+"'). You can only specify " +
								"fields in related DataSources where a foreignKey property establishes the " +
								"relation from this dataSource ('"+ds.getName()+"') to the related DataSource. " +
								"Ignoring this outputs entry.");
							i.remove();
							continue;
						}
					          
						includeFrom.add(incFrom);
					}
				}
			}

        	// dotted-notation is also allowed for fields in criteria
			if (getCriteria() != null) {
                // for advanced criteria, take the field names from within the criteria
                Iterator criteriaIt;
                if (ds.isAdvancedCriteria(getCriteria())) {
                    criteriaIt = ds.extractFieldNamesFromAdvancedCriteria(getCriteria()).iterator();
                } else {
                    // For simple criteria this iterates the criteria map's own keySet, so the
                    // removals below delete the criterion from the request. For advanced criteria
                    // only the extracted name list changes.
                    criteriaIt = getCriteria().keySet().iterator();
                }
        		while (criteriaIt.hasNext()) {
					String fldName = (String)criteriaIt.next();

					if (IncludeFromDefinition.isDynamicInclusion(fldName)) {
						IncludeFromDefinition incFrom = new IncludeFromDefinition(fldName, this);
						incFrom.setCriteria(true);
                        incFrom.setDynamic(true);

                        String thisFieldName = incFrom.getThisFieldName();

						if (ds.getField(thisFieldName) != null) {
							log.warn("In criteria, definition '" + fldName + "' refers to a " +
								"field name ('" + thisFieldName + "') that is already declared " +
								"on this dataSource ('"+ds.getName()+"').  Ignoring this " +
								"criteria entry.");
                            criteriaIt.remove();
							continue;
						}

						DataSource relatedDS = incFrom.getDataSource();

						if (relatedDS == null) {
							log.warn("In criteria, definition '" + fldName + "' refers to a " +
								"related DataSource ('"+incFrom.getDataSourceName()+"') that does not exist.  " +
								"Ignoring this criteria entry.");
                            criteriaIt.remove();
							continue;                

		        		// Check the validity of the included field
						} else if (relatedDS.getField(incFrom.getIncludedFieldName()) == null) {
							log.warn("In criteria, definition '" + fldName + "' refers to a " +
								"field name ('" + incFrom.getIncludedFieldName() + "') that " +
								"does not exist on the related DataSource ('"+relatedDS.getName()+"').  Ignoring this criteria entry.");
                            criteriaIt.remove();
							continue;
						}	

						incFrom.setRelation(ds.getRelation(relatedDS));

						if (incFrom.getRelation() == null) {
							log.warn("In criteria, definition '" + fldName + "' refers to a " +
								"related DataSource ('"+incFrom.getDataSourceName()+"') that is not " +
								"related to this dataSource ('"+ds.getName()+"'). You can only specify " +
								"fields in related DataSources where a foreignKey property establishes the " +
								"relation from this dataSource ('"+ds.getName()+"') to the related DataSource. " +
								"Ignoring this criteria entry.");
                            criteriaIt.remove();
							continue;            
						}
					          
						includeFrom.add(incFrom);

        			} else if (consolidatedOutputs != null && !consolidatedOutputs.contains(fldName)) {
						// create an IncludeFromDefinition from the field - this is quite hackish, but it
						//  works
						DSField field = ds.getField(fldName);
						// A criteria field that is an includeFrom field but is missing from the
						// outputs is still added, as a criteria-only definition, so its value can
						// be matched.
						if (field == null || field.get("includeFrom") == null) continue;

						IncludeFromDefinition incFrom = new IncludeFromDefinition(field, (String)field.get("includeFrom"), this);
						incFrom.setCriteria(true);

						if (incFrom == null) continue;            

						// the field's includeFrom has been validated with the DataSource, so the
						//  referenced DataSource and field are assumed to exist
						DataSource relatedDS = incFrom.getDataSource();

						incFrom.setRelation(ds.getRelation(relatedDS));

						includeFrom.add(incFrom);            
					}

				}
			}

			// sortBy references are gathered only when building for the whole request, not for a
			// single field's security check.
			if (getSortBy() != null && fieldName == null) {
        		// same logic that applies to criteria
				List sortBy = getSortByFields();
        		Iterator sortByIt = sortBy.iterator();
				while (sortByIt.hasNext()) {
					String fldName = (String)sortByIt.next();

                    // A leading "-" only marks a descending sort; the rest is the field name.
                    if ("-".equals(fldName.substring(0,1))) {
                        // trim off - for a descending sort
                        fldName = fldName.substring(1);
                    }

					if (IncludeFromDefinition.isDynamicInclusion(fldName)) {
						IncludeFromDefinition incFrom = new IncludeFromDefinition(fldName, this);

						incFrom.setSortBy(true);
                        incFrom.setDynamic(true);

                        String thisFieldName = incFrom.getThisFieldName();

						if (ds.getField(thisFieldName) != null) {
							log.warn("In sortBy, definition '" + fldName + "' refers to a " +
								"field name ('" + thisFieldName + "') that is already declared " +
								"on this dataSource ('"+ds.getName()+"').  Ignoring this " +
								"sortBy entry.");
                            sortByIt.remove();
							continue;
						}

						DataSource relatedDS = incFrom.getDataSource();
						if (relatedDS == null) {
							log.warn("In sortBy, definition '" + fldName + "' refers to a " +
								"related DataSource ('"+incFrom.getDataSourceName()+"') that does not exist.  " +
								"Ignoring this sortBy entry.");
                            sortByIt.remove();
							continue;                

		        		// Check the validity of the included field
						} else if (relatedDS.getField(incFrom.getIncludedFieldName()) == null) {
							log.warn("In sortBy, definition '" + fldName + "' refers to a " +
								"field name ('" + incFrom.getIncludedFieldName() + "') that " +
								"does not exist on the related DataSource ('"+relatedDS.getName()+"').  Ignoring this sortBy entry.");
                            sortByIt.remove();
							continue;
						}	

						incFrom.setRelation(ds.getRelation(relatedDS));

						if (incFrom.getRelation() == null) {
							log.warn("In sortBy, definition '" + fldName + "' refers to a " +
								"related DataSource ('"+incFrom.getDataSourceName()+"') that is not " +
								"related to this dataSource ('"+ds.getName()+"'). You can only specify " +
								"fields in related DataSources where a foreignKey property establishes the " +
								"relation from this dataSource ('"+ds.getName()+"') to the related DataSource. " +
								"Ignoring this sortBy entry.");
                            sortByIt.remove();
							continue;            
						}
					          
						includeFrom.add(incFrom);

        			} else if (consolidatedOutputs != null && !consolidatedOutputs.contains(fldName)) {
						// create an IncludeFromDefinition from the field - this is quite hackish, but it
						//  works
						DSField field = ds.getField(fldName);
						if (field == null || field.get("includeFrom") == null) continue;

						IncludeFromDefinition incFrom = new IncludeFromDefinition(field, (String)field.get("includeFrom"), this);
						incFrom.setSortBy(true);

						if (incFrom == null) continue;            

						// the field's includeFrom has been validated with the DataSource, so the
						//  referenced DataSource and field are assumed to exist
						DataSource relatedDS = incFrom.getDataSource();

						incFrom.setRelation(ds.getRelation(relatedDS));

						includeFrom.add(incFrom);            
					}

				}
			}
		}
		
		// we're at a point where we know all IncludeFroms.  set up references to any TargetIncludeFroms
		// if the included field is itself an includeFrom field
		i = includeFrom.iterator();
		while (i.hasNext()) {
			IncludeFromDefinition incFrom = (IncludeFromDefinition)i.next();
			// Each definition is linked to the includeFrom of its included field, and that to the
			// next. For example, if A includes B.x and B.x includes C.y, A's target is B's
			// definition, whose target is C's.
			DSField field = incFrom.getIncludedField();
			IncludeFromDefinition target = field.getIncludeFrom(this);

			while (target != null) {
				incFrom.setTargetIncludeFrom(target);
				// follow chains of includeFroms to any depth
				incFrom = target;
				field = incFrom.getIncludedField();
				target = field.getIncludeFrom(this);
			}
		}

        return includeFrom; 
    }

    /**
	* Runs fetches against the related DataSources that can't be joined and copies the
	* included field values into the records of the passed DSResponse.
    */
	private void fetchRelatedValues(DSResponse response) throws Exception {
		List mappedFieldNames = null;

		if (consolidatedOutputs != null) {
			// The outputs are copied before mapping, so consolidatedOutputs keeps the raw names.
			mappedFieldNames = new ArrayList(consolidatedOutputs);
			mapRawOutputFieldNames(mappedFieldNames);
        }

		DataSource ds = getDataSource();
        List includedDataSources;
        // A DataSource that cannot join fetches every included field separately. One that can join
        // fetches only for the first non-joinable DataSource in each chain.
        if (!ds.canJoinIncludedFields()) {
            // it could be that multiple fields from each related datasource were brought in
            includedDataSources = new ArrayList();
            Iterator i = includeFrom.iterator();
            while (i.hasNext()) {
                IncludeFromDefinition incFrom = (IncludeFromDefinition)i.next();
                // Criteria-only and in-error definitions are never fetched for copying.
                if (incFrom.isInError() || incFrom.isCriteria()) continue;

                if (mappedFieldNames != null) {
                    // only fields in the outputs are fetched
                    if (!mappedFieldNames.contains(incFrom.getThisFieldName())) {
                        continue;
                    }
                }

                // Each name is collected once, so each related DataSource gets one fetch covering
                // all of its fields.
                if (!includedDataSources.contains(incFrom.getDataSourceName())) {
                    includedDataSources.add(incFrom.getDataSourceName());
                }
            }


            // for each datasource, grab all fields that come from it
            Iterator dsNameIt = includedDataSources.iterator();
            while (dsNameIt.hasNext()) {
                String dsName = (String)dsNameIt.next();
                Relation relation = null;
                List outputs = new ArrayList();
                List mappedOutputs = new ArrayList();

                Iterator incFromIt = includeFrom.iterator();
                while (incFromIt.hasNext()) {
                    IncludeFromDefinition incFrom = (IncludeFromDefinition)incFromIt.next();
                
                    if (incFrom.isInError() || incFrom.isCriteria()) continue;
                    if (!dsName.equals(incFrom.getDataSourceName())) continue;

                    if (relation == null) {
                        relation = incFrom.getRelation();
                    }

                    // outputs and mappedOutputs are parallel: entry n names the same field on the
                    // related DataSource and here.
                    mappedOutputs.add(incFrom.getThisFieldName());
                    outputs.add(incFrom.getIncludedFieldName());
                }

                applyRelatedDSRequest(dsName, outputs, mappedOutputs, relation, response);                    
            }

        } else {

            // it could be that multiple fields from each related datasource were brought in
            includedDataSources = new ArrayList();

            Iterator i = includeFrom.iterator();
            while (i.hasNext()) {
                IncludeFromDefinition incFrom = (IncludeFromDefinition)i.next();
                if (incFrom.isInError() || incFrom.isCriteria()) continue;

                // drill down until we find a related datasource that is not sql join capable
                // that's the one we use to select on
                while (incFrom != null && incFrom.getDataSource().canJoinIncludedFields()) {
                    incFrom = incFrom.getTargetIncludeFrom();                
                }
                // null means we have a datasource all the way down the chain that canJoin
                if (incFrom == null) continue;

                if (mappedFieldNames != null) {
                    // only fields in the outputs are fetched
                    if (!mappedFieldNames.contains(incFrom.getThisFieldName())) {
                        continue;
                    }
                }

                if (!includedDataSources.contains(incFrom.getDataSourceName())) {
                    includedDataSources.add(incFrom.getDataSourceName());
                }
            }

            // for each datasource, grab all fields that come from it
            Iterator dsNameIt = includedDataSources.iterator();
            while (dsNameIt.hasNext()) {
                String dsName = (String)dsNameIt.next();
                Relation relation = null;
                List outputs = new ArrayList();
                List mappedOutputs = new ArrayList();

                Iterator incFromIt = includeFrom.iterator();
                while (incFromIt.hasNext()) {
                    IncludeFromDefinition incFrom = (IncludeFromDefinition)incFromIt.next();
                
                    if (incFrom.isInError() || incFrom.isCriteria()) continue;
                    if (!dsName.equals(incFrom.getDataSourceName())) continue;

                    // drill down until we find a related datasource that is not sql join capable
                    // that's the one we use to select on
                    while (incFrom != null && incFrom.getDataSource().canJoinIncludedFields()) {
                        incFrom = incFrom.getTargetIncludeFrom();                
                    }
                    // null means we have a datasource all the way down the chain that canJoin
                    if (incFrom == null) continue;

                    if (relation == null) {
                        relation = incFrom.getRelation();
                    }

                    mappedOutputs.add(incFrom.getThisFieldName());
                    outputs.add(incFrom.getIncludedFieldName());
                }

                applyRelatedDSRequest(dsName, outputs, mappedOutputs, relation, response);                    
            }
        }

    }

    private boolean selectCriteriaFields = false;
    /**
     * Set on the nested related fetch when related criteria fields were added to its outputs.
     */
    public boolean selectCriteriaFields() {
        return selectCriteriaFields;
    }
    public void setSelectCriteriaFields(boolean newVal) {
        selectCriteriaFields = newVal;
    }

    private boolean selectSortByFields = false;
    /**
     * Set on the nested related fetch when related sortBy fields were added to its outputs.
     */
    public boolean selectSortByFields() {
        return selectSortByFields;
    }
    public void setSelectSortByFields(boolean newVal) {
        selectSortByFields = newVal;
    }

    private boolean isNestedSubRequest = false;
    private void applyRelatedDSRequest(String dsName, List outputs, List mappedOutputs, Relation relation, DSResponse response) throws Exception {
		List dataList = response.getDataList();
        Map record;
        Map subRecord = null;
		// A set, so each foreign key value is sent once. For example, records with 3, 5 and 3 give
		// criteria [3, 5] on the to-field, in no fixed order.
		Set criteriaValues = new HashSet();
        
		Object criteriaValue;
        Object responseData;
        String fieldName;
        int indexEntry;
        
        getDataSource().getPrimaryKey();

        // get the distinct list of foreign key values
        for (int i = 0; i < dataList.size(); i++) {
            record = (Map)dataList.get(i);
            criteriaValue = record.get(relation.getFromField().getName());
        
            if (criteriaValue != null) {
                criteriaValues.add(criteriaValue);
            }
        }

        // fetch from the related DataSource
        DSRequest req = new DSRequest(dsName, "fetch");

        // if we weren't told to fetch the toField, go ahead and fetch it
        // also give up the field that the final outputs list it under
        if (!outputs.contains(relation.getToField().getName())) {
            // The to-field is fetched under the from-field's name so rows can be matched. The copy
            // loop below skips it, so the from-field value is never overwritten.
            outputs.add(relation.getToField().getName());
            mappedOutputs.add(relation.getFromField().getName());                
        }

        // also fetch the related fields used in the criteria
		Iterator i = getCriteria().keySet().iterator();
        while (i.hasNext()) {
            fieldName = (String)i.next();

            IncludeFromDefinition incFrom = IncludeFromDefinition.forCriteriaField(includeFrom, fieldName);

            if (incFrom == null || !incFrom.getDataSourceName().equals(dsName)) continue;

            outputs.add(incFrom.getIncludedFieldName());
            mappedOutputs.add(incFrom.getThisFieldName());
            req.setSelectCriteriaFields(true);
        }
        
        // also fetch the related fields used in sortBy
        Iterator sortByIt = getSortByFields().iterator();
        while (sortByIt.hasNext()) {
            fieldName = (String)sortByIt.next();

            IncludeFromDefinition incFrom = IncludeFromDefinition.forSortByField(includeFrom, fieldName, false);

            if (incFrom == null || !incFrom.getDataSourceName().equals(dsName)) continue;

            outputs.add(incFrom.getIncludedFieldName());
            mappedOutputs.add(incFrom.getThisFieldName());
            req.setSelectSortByFields(true);
        }

        req.setOutputs(outputs);

        Map criteria = new HashMap();
        criteria.put(relation.getToField().getName(), new ArrayList(criteriaValues));
        req.setCriteria(criteria);
        // The nested request skips applyManualFilterAndSort, leaving filtering and sorting to this
        // request.
        req.isNestedSubRequest = true;

		// The nested fetch is not a client request, so it runs no security checks of its own.
		DSResponse relatedResponse = req.execute();

		responseData = relatedResponse.getData();

        // accept a List of Maps, a single Map, or a JSONFilter wrapping either
        List responseList = null;

        if (responseData instanceof List) {
            responseList = (List)responseData; 
        } else if (responseData instanceof Map) {
            responseList = new ArrayList();
            responseList.add((Map)responseData);
        } else if (responseData instanceof JSONFilter) {
            // A JSONFilter is unwrapped to the data it wraps.
            responseData = ((JSONFilter)responseData).getObj();
            
            if (responseData instanceof List) {
                responseList = (List)responseData;
            } else if (responseData instanceof Map) {
                responseList = new ArrayList();
                responseList.add((Map)responseData);
            }
        }
        
        if (responseList == null) {
            // Not anything we can understand
            log.warn("Unable to handle response data during processing of related DSRequests. " +
                "The custom DataSource returned a data member of type '"+
                responseData.getClass().getName()+"'; we expect a List of Maps or a " +
                "single Map, or a JSONFilter wrapping a List of Maps or a single Map");
            return;
        }

        // index - keyed off the fromField value, returns the index of the entry in the responseList
        // used to avoid attempting the same finds below
        Map index = new HashMap();
        
        for (int row = 0; row < dataList.size(); row++) {

            // value is the value of the fromField that we look for in the responseList to copy related values into
            record = (Map)dataList.get(row);
            criteriaValue = record.get(relation.getFromField().getName());
            indexEntry = -1;

            if (criteriaValue != null) {

                // index caches the first matching row for each from-field value. A value with no
                // match is not cached and is searched again for every record that has it.
                if (!index.containsKey(criteriaValue)) {

                    for (int j = 0; j < responseList.size(); j++) {
                        subRecord = (Map)responseList.get(j);

                        // found the first item in the response list that has the field I'm looking for
                        if (criteriaValue.equals(subRecord.get(relation.getToField().getName()))) {
                            index.put(criteriaValue, j);
                            indexEntry = j;
                            break;
                        }
                    }
                } else {
                    // rely on what we found before - use the old index value
                    indexEntry = ((Integer)index.get(criteriaValue)).intValue();
                    
                    subRecord = (Map)responseList.get(indexEntry);
                }

                // at that point, indexEntry is the index of the entry in the responseList to use for copying data into this entry
                if (indexEntry == -1) {
                	log.warn("In response from related DataSource '" + dsName + "' we could " +
                		"not find a record where primary key field '" +
                		relation.getToField().getName() + "' matched the value of the " +
                		"foreign key field '" + relation.getFromField().getName() + "' " +
                		"for value [" + criteriaValue + "]. Values from that related DS will " +
                		"be null");
                    // Records without a match keep whatever values they already had for the
                    // included fields.
                    continue;
                }

                // per-field information
                Iterator outputIt = outputs.iterator();
				Iterator mappedIt = mappedOutputs.iterator();

                while (outputIt.hasNext()) {
                    String includedFieldName = (String)outputIt.next();
                    String thisFieldName = (String)mappedIt.next();

                    // don't overwrite the fromField itself
					if (includedFieldName.equals(relation.getToField().getName())) continue;

					record.put(thisFieldName, subRecord.get(includedFieldName));
				}                
            }            
        }
    }

    

    /**
     * Called after a fetch has been executed to manually filter and sort a response if
	 * the criteria includes fields from a non-SQL DataSource. The unpaged rows of a DataSource
	 * that cannot join (a DMI fetch of every record) are always filtered, sorted and paged here,
	 * which sets startRow, endRow and totalRows, also when there are no rows.
	 */
	private void applyManualFilterAndSort(DSResponse response) throws Exception {
		// the rows that a DataSource that cannot join returns unpaged (a DMI fetch of every record) are filtered, sorted and paged here
		boolean page = !getDataSource().canJoinIncludedFields() && response.getDataList() != null && response.getStartRow() == -1;
		// Nothing is done without includeFroms, unless the rows must be paged here.
		if (includeFrom == null || (includeFrom.size() == 0 && !page)) return;
        // Nested related fetches return their rows unfiltered and unsorted.
        if (isNestedSubRequest) return;
        
        // For a paged fetch that is not paged here, manual filtering and sorting are skipped
        // entirely, with a warning.
        if (getEndRow() != ENDROW_UNSET && !page) {
            log.warn("SmartClient/SmartGWT Server does not currently support sort or filter on fields from " +
                "non-SQL DataSources when performing paged fetches. If you need to sort or filter on " +
                "these fields, use a basic fetch (ie, do not specify endRow), but be aware that " +
                "this may drastically affect performance.  The following fields have been " +
                "dropped from the specified criteria: " + getNonSqlCriteriaFields());
            return;
        }

		DataSource ds = getDataSource();
		boolean isAdvanced = ds.isAdvancedCriteria(getCriteria());

		// A DataSource that cannot join is always filtered here, even with no related criteria.
		if (hasNonSqlCriteria() || !ds.canJoinIncludedFields()) {
			int removed = 0;
			AdvancedCriteria ac = null;
			SimpleCriteria sc = null;
			Evaluator evaluator = new Evaluator();
            String textMatchStyle = (String)getOperationProperty("textMatchStyle");
            // A "filter" operation with no textMatchStyle matches by substring; any other type
            // without one passes null to the evaluator.
            if (textMatchStyle == null && "filter".equals(getOperationType())) {
                textMatchStyle = "substring";
            }
            if (isAdvanced) {
				Map criteria = new HashMap(getCriteria());
				mapRawAdvancedCriteria(criteria);
				
				ac = Evaluator.parseAdvancedCriteria(criteria);
			} else {
				sc = new SimpleCriteria(getCriteria());
				mapSimpleCriteria(sc);
			}

			List criteriaFields = new ArrayList(getCriteria().keySet());
			// pull out field names from advanced criteria
			if (isAdvanced) criteriaFields = getDataSource().extractFieldNamesFromAdvancedCriteria(getCriteria());

			// need to translate from dotted notation
			mapRawCriteriaFieldNames(criteriaFields);

			List dataList = null;
			Object recordObj;
			Map record;
			
			Object data = response.getData();
			if (data instanceof List) {
				dataList = (List)data;
			} else if (data instanceof Map) {
				dataList = new ArrayList();
				dataList.add((Map)data);
			} else if (data instanceof JSONFilter) {
				data = ((JSONFilter)data).getObj();
				if (data instanceof List) {
					dataList = (List)data;
				} else if (data instanceof Map) {
					dataList = new ArrayList();
					dataList.add((Map)data);
				}
			}

			if (dataList == null) {
				log.warn("DSResponse data was of unexpected type: " + data.getClass().getName() + 
					".  Abandoning manual filter/sort");
				return;
			}
			
			recordObj = dataList.isEmpty() ? null : dataList.get(0);
			// An empty result still gets row counts of zero when paged here.
			if (recordObj == null) {
				log.debug("In manual filter/sort, primary resultset was empty so nothing to do");
				if (page) {
					response.setStartRow(0);
					response.setEndRow(0);
					response.setTotalRows(0);
				}
				return;
			}
			if (!(recordObj instanceof Map)) {
				// Non-Map records are read through the DataSource's getProperties.
				recordObj = getDataSource().getProperties(recordObj);
			}

			record = (Map)recordObj;
			// ensure that the presented criteria fields are really found in the resultset.
			String fieldName;
			String fieldList = "";
			Iterator i = criteriaFields.iterator();
			while (i.hasNext()) {
				fieldName = (String)i.next();

				// Only the first record is checked, so fields missing from later records go
				// unreported.
				if (!record.containsKey(fieldName)) {
					if (fieldList.length() > 0) fieldList += ", ";
					fieldList += fieldName;
				}        	
			}

			if (fieldList.length() > 0) {
				log.warn("In manual filter, we found filter values for which there is no corresponding " +
                    "field in the first record of the resultset.  This may be expected, but it may be an " +
                    "indicator that you are not fetching all required fields - manual (ie, non-SQL) " +
                    "sort and filter can only work if you actually fetch the criteria and sortBy fields " +
                    "from the database. Affected fields: " + fieldList);
			}

			Iterator recordIt = response.getDataList().iterator();
			while(recordIt.hasNext()) {
			 	recordObj = recordIt.next();
				if (!(recordObj instanceof Map)) {
					recordObj = getDataSource().getProperties(recordObj);
				}

				record = (Map)recordObj;

				boolean matches;

				if (isAdvanced) {
					matches = evaluator.valuesMatchCriteria(record, ac);
				} else {
					matches = evaluator.valuesMatchCriteria(record, sc, textMatchStyle);
				}

				if (!matches) {
					removed++;
					// Removing through the iterator changes the response's own data list.
					recordIt.remove();
				}
			}

			// Counts drop by the number removed: totalRows 50 and endRow 50 with 3 removed become
			// 47 and 47. When paging here, both are set again below.
			if (removed > 0) {
				// adjust the row counts for the removed records
				response.setTotalRows(response.getTotalRows() - removed);
				response.setEndRow(response.getEndRow() - removed);
			}

		}
        // if the sort requires fields from datasources that can't be joined, apply it manually
		if (page || !canSortInQuery()) {
			// Paging here always sorts first, so the page is cut from sorted rows.
			applyManualSort(response);
		}
		if (page) {
			List rows = response.getDataList();
			// Bounds are clamped to the row count. With 47 rows, startRow 10 and endRow 30 give
			// rows 10 to 29 with a total of 47. startRow 60 gives start and end 47 and no rows,
			// and an endRow below startRow also gives no rows.
			int start = (int)Math.min(getStartRow(), rows.size());
			int end = Math.max(start, getEndRow() == ENDROW_UNSET ? rows.size() : (int)Math.min(getEndRow(), rows.size()));
			response.setData(new ArrayList(rows.subList(start, end)));
			response.setStartRow(start);
			response.setEndRow(end);
			response.setTotalRows(rows.size());
		}
	}

	/**
	 * Returns boolean indicating whether any non-SQL fields are referenced in the criteria.
	 */
	public boolean hasNonSqlCriteria() throws Exception {
		// getNonSqlCriteriaFields returns null, not an empty set, when there are none.
		return (getNonSqlCriteriaFields() != null);
	}

    /**
	 * Return a Set with all fieldNames (mapped from dotted notation to actual
	 * names) found on the criteria that draw from a non-SQL DataSource.
	 */
	public Set getNonSqlCriteriaFields() throws Exception {
		boolean isAdvanced = getDataSource().isAdvancedCriteria(getCriteria());
		List criteriaFields = new ArrayList(getCriteria().keySet());
		// pull out field names from advanced criteria
		if (isAdvanced) criteriaFields = getDataSource()
			.extractFieldNamesFromAdvancedCriteria(getCriteria());

		// need to translate from dotted notation
		mapRawCriteriaFieldNames(criteriaFields);

		Set nonSql = null;

		Iterator i = includeFrom.iterator();
		while (i.hasNext()) {
			IncludeFromDefinition incFrom = (IncludeFromDefinition)i.next();

			// first, get the name of this dataSource's field.  If it is not
			//  in the criteria fields, skip it.
			String fromField = incFrom.getThisFieldName();

			if (!criteriaFields.contains(fromField)) continue;

			// next, traverse the targets, looking for origins from non-SQL dataSources 
			while (incFrom != null) {
				// The whole chain is walked, so a field is non-SQL if any DataSource along it
				// cannot join.
				if (!incFrom.getDataSource().canJoinIncludedFields()) {
					if (nonSql == null) {
						nonSql = new HashSet();
					}

					// our criterion applies to a field that draws from a non-SQL DataSource
					nonSql.add(fromField);
				}
				incFrom = incFrom.getTargetIncludeFrom();
			}
		}

		return nonSql;
	}

    /**
     * Returns whether the criteria can be divided, i.e. whether it contains no effective OR.
     * Simple criteria are always divisible.
     */
    public boolean criteriaIsDivisible() throws Exception {

        boolean isAdvanced = getDataSource().isAdvancedCriteria(getCriteria());
        if (!isAdvanced) {
            return true;
        }

        return testCriteriaDivisibilityRecursively(getCriteria(), false);
    }

    /** A criteria can divided if all of it's internal structure is ANDed
     * together.  @param criteria dig into this criteria @param
     * negated has this Criteria been negated from an internal not(...) @return
     * canSendMultipleRequests  */
    private boolean testCriteriaDivisibilityRecursively(Map criteria, boolean negated) {

        String operator = (String)criteria.get("operator");
        List subCriteria = (List)criteria.get("criteria");

        // A "not" flips the sense for everything beneath it.
        if (operator.equals("not")) {
            negated = !negated;
        }

        // crash out instantly if finding an effective OR
        if ((operator.equals("or") && !negated) || (operator.equals("and") && negated)) {
            // An effective OR is "or" outside a not, or "and" inside one. So not(and(a, b)), which
            // is or(not a, not b), is not divisible, while not(or(a, b)) is.
            return false;
        } else if (subCriteria == null) {
            return true;
        }


        // still have to check for any ORs in sub criteria
        for (int i=0; i<subCriteria.size(); i++) {
            Map subCrit = (Map)subCriteria.get(i);
            if (!testCriteriaDivisibilityRecursively(subCrit,negated)) {
                return false;
            }
        }
        return true;
    }
    
	/**
	 * Returns false if any sortBy field draws from a related DataSource that can't join
	 * included fields, meaning the sort has to be applied manually.
	 */
	public boolean canSortInQuery() throws Exception {
		// first, copy the sortBy keys into a consistent form - strip a "-"
		List sortByUndecorated = new ArrayList();
		Iterator i = getSortByFields().iterator();
		while (i.hasNext()) {
			String fieldName = (String)i.next();

			// Only a leading "-" is stripped.
			if (fieldName.indexOf("-") == 0) fieldName = fieldName.substring(1);

			sortByUndecorated.add(fieldName);
		}

		Iterator includeFromIt = includeFrom.iterator();
		while (includeFromIt.hasNext()) {
			IncludeFromDefinition incFrom = (IncludeFromDefinition)includeFromIt.next();

			// A sort field matches either by this DataSource's field name or by the dotted
			// "dataSource.field" form.
			if (sortByUndecorated.contains(incFrom.getThisFieldName()) ||
                sortByUndecorated.contains(incFrom.getDataSourceName()+"."+incFrom.getIncludedFieldName())) {
				// Check all the targets
				while (incFrom != null) {
					if (!incFrom.getDataSource().canJoinIncludedFields()) {
						return false;
					}
					incFrom = incFrom.getTargetIncludeFrom();
				}
			}
		}

		
		return true;
	}

    /**
     * comparator for sorting records in-memory by the fields given in sortBy.  It can be
     * replaced via setComparator.
     */
    private Comparator comparator = new Comparator() {
        public int compare(Object first, Object second) {
            // Null records sort before non-null ones, and in the field loop null values sort
            // before non-null ones.
            if (first == null) {
                if (second == null) return 0;
                else return -1;
            } else if (second == null) {
                return 1;
            }

            Map firstMap, secondMap;

            if (first instanceof Map) {
                firstMap = (Map)first;
                secondMap = (Map)second;
            } else {
                try {
                    firstMap = getDataSource().getProperties(first);
                    secondMap = getDataSource().getProperties(second);
                } catch (Exception e) {
                    log.warn("Exception during sorting", e);
                    // Records whose properties cannot be read compare as equal.
                    return 0;
                }
            }

            Iterator i = getSortByFields().iterator();
            while (i.hasNext()) {
                String fieldName = (String)i.next();
                boolean descending = false;

                if (fieldName.indexOf("-") == 0) {
                    fieldName = fieldName.substring(1);
                    descending = true;
                }

				IncludeFromDefinition incFrom = IncludeFromDefinition.forSortByField(includeFrom, fieldName, true);
				if (incFrom != null) {
					// we found an alias
					fieldName = incFrom.getThisFieldName();
				}                    
            	Object firstValue = firstMap.get(fieldName);
                Object secondValue = secondMap.get(fieldName);

                if (firstValue == null) {
                    // well, one or the other is null
                    if (secondValue == null) continue;
                    return -1;
                } else if (secondValue == null) {
                    return 1;
                }

                // Values that are not Comparable, and equal values, move on to the next sort
                // field; descending reverses the sign of a non-zero result.
                if (firstValue instanceof Comparable) {
                    int result = ((Comparable)firstValue).compareTo(secondValue);

                    if (result != 0)
                        return result * (descending ? -1 : 1);
                }
            }

            return 0;
        }
    };

    /**
     * Set a Comparator which will be used to sort resultsets manually.
     * @param comparator custom java.util.Comparator method
     */
    public void setComparator(Comparator comparator) {
        this.comparator = comparator;        
    }
    /**
     * Get the java.util.Comparator used to sort resultsets manually
     * @return a java.util.Comparator
     */
    public Comparator getComparator() {
        return comparator;
    }
    
    private void applyManualSort(DSResponse response) {
        // Sorts the response's data list in place.
        Collections.sort(response.getDataList(), comparator);
    }

	/**
	 * Names are replaced in place in the passed list.
	 */
	private void mapRawCriteriaFieldNames(List names) {
		for (int i = 0; i < names.size(); i++) {
			String rawField = (String)names.get(i);
			IncludeFromDefinition incFrom = IncludeFromDefinition.forCriteriaField(includeFrom, rawField);

			if (incFrom != null) {
				names.set(i, incFrom.getThisFieldName());
			}
		}
	}

	private void mapRawOutputFieldNames(List names) {
		for (int i = 0; i < names.size(); i++) {
			String rawField = (String)names.get(i);
			IncludeFromDefinition incFrom = IncludeFromDefinition.forRelatedField(includeFrom, rawField, ds);

			if (incFrom != null) {
				names.set(i, incFrom.getThisFieldName());
			}
		}
	}

	private void mapSimpleCriteria(SimpleCriteria sc) {
		// The keys are copied first because entries are renamed while iterating.
		Iterator i = new ArrayList(sc.keySet()).iterator();
		while (i.hasNext()) {
			String key = (String)i.next();
			Object criteriaValue = sc.get(key);

			IncludeFromDefinition incFrom = IncludeFromDefinition.forCriteriaField(includeFrom, key);

			if (incFrom != null) {
				// A dotted criteria key is replaced by the name this DataSource includes the field
				// under.
				sc.put(incFrom.getThisFieldName(), criteriaValue);
				sc.remove(key);
			}
		} 
	}

	private void mapRawAdvancedCriteria(Map ac) {
		mapRawAdvancedCriteriaRecursively((List)ac.get("criteria"));
	}

	private void mapRawAdvancedCriteriaRecursively(List criteria) {
		// An absent or empty criteria list ends the recursion.
		if (criteria == null || criteria.size() == 0) return;

		Map criterion;
		List subcriteria;

		Iterator i = criteria.iterator();
		while (i.hasNext()) {
			criterion = (Map)i.next();

			// handle this criterion - map its fieldName to the include field
			String fieldName = (String)criterion.get("fieldName");
			if (fieldName != null) {
				IncludeFromDefinition incFrom = IncludeFromDefinition.forCriteriaField(includeFrom, fieldName);

				if (incFrom != null) {
					// fieldName is rewritten in the criterion map itself.
					criterion.put("fieldName", incFrom.getThisFieldName());
				}
			}

			// traverse nested criteria
			subcriteria = (List)criterion.get("criteria");
			mapRawAdvancedCriteriaRecursively(subcriteria);
		}
	}
}
