package com.belvenix.datasource;

import com.belvenix.js.IBeanFilter;

import java.util.Collection;
import java.util.Map;

/**
 *  Bean Filter to return representations of an object in a DataSource.
 * 
 */
public class DataSourceBeanFilter implements IBeanFilter {

	/**
	 * Each constructor sets either dsName or ds; with only dsName, filter looks the DataSource up
	 * on every call.
	 */
	String dsName;
	DataSource ds;
	boolean dropExtraFields = false;
	/**
	 * When set, this alone decides the output and both drop flags are ignored.
	 */
	Collection propsToKeep;
	boolean dropIgnoredFields = true;

	/**
	 * Create a DataSourceBeanFilter operating on a named dataSource
	 * 
	 * @param dsName - name of datasource to retrieve
	 * @param dropExtraFields 
	 *  If true, drop fields not found in the datasource schema.
	 */
	public DataSourceBeanFilter( String dsName, boolean dropExtraFields ){
		this.dsName = dsName;
		this.dropExtraFields = dropExtraFields;		
	}
	
	/**
	 * Create a DataSourceBeanFilter operating on a DataSource object
	 * 
	 * @param ds - DataSource that operates on
	 * @param dropExtraFields - If true, drop fields not found in the datasource schema.
	 */
	public DataSourceBeanFilter( DataSource ds, boolean dropExtraFields ){
		this.ds = ds;
		this.dropExtraFields = dropExtraFields;		
	}
	
	/**
	 * Create a DataSourceBeanFilter operating on a named dataSource
	 * 
	 * @param dsName - name of datasource to retrieve
	 * @param dropExtraFields - If true, drop fields not found in the datasource schema.
	 * @param dropIgnoredFields - If true, drop fields with "ignore:true" set
	 */
	public DataSourceBeanFilter( String dsName, boolean dropExtraFields, boolean dropIgnoredFields ){
		
		this.dsName = dsName;
		this.dropExtraFields = dropExtraFields;		
		this.dropIgnoredFields = dropIgnoredFields;
	}
	
	/**
	 * Create a DataSourceBeanFilter operating on a DataSource object
	 * 
	 * @param ds - DataSource that operates on
	 * @param dropExtraFields - If true, drop fields not found in the datasource schema.
	 * @param dropIgnoredFields - If true, drop fields with "ignore:true" set
	 */
	public DataSourceBeanFilter( DataSource ds, boolean dropExtraFields, boolean dropIgnoredFields ){
		this.ds = ds;
		this.dropExtraFields = dropExtraFields;	
		this.dropIgnoredFields = dropIgnoredFields;
	}

	/**
	 * Create a DataSourceBeanFilter operating on a named dataSource
	 * 
	 * @param dataSource datasource name to filter
	 * @param propsToKeep  property names to keep
	 */
	public DataSourceBeanFilter( String dataSource, Collection propsToKeep ) {
		this.dsName = dataSource;
		this.propsToKeep = propsToKeep;
	}

	/**
	 * Create a DataSourceBeanFilter operating on a DataSource object
	 * 
	 * @param dataSource datasource object to filter
	 * @param propsToKeep  property names to keep
	 */
	public DataSourceBeanFilter( DataSource dataSource, Collection propsToKeep ) {
		this.ds = dataSource;
		this.propsToKeep = propsToKeep;
	}

	/**
	 * Filter the given object, returning the properties using this DataSourceBeanFilter's
	 * dataSource
	 */
	public Map filter ( Object o ) throws Exception  {
		return filter(o, null);
	}

	public Map filter ( Object o, ValidationContext validationContext) throws Exception  { 
		boolean freeDS = false;
		if ( ds == null ) {
			// A DataSource obtained here belongs to this call: it is freed in finally and ds reset
			// to null, so the next call looks it up again, while one passed to a constructor is
			// never freed.
			freeDS = true;
			// With no validationContext the lookup is made without a request.
			ds = DataSourceManager.get( dsName, validationContext != null ? validationContext.getDSRequest() : null );
		}
		try {
			// The propsToKeep constructors leave dropExtraFields false and dropIgnoredFields true,
			// but those values are unused on this path.
			if ( propsToKeep != null ) {
				return ds.getProperties(o, propsToKeep);
			} else {
				return ds.getProperties(o, dropExtraFields, dropIgnoredFields, validationContext);
			}
		} finally {
			if ( freeDS ) {
				DataSourceManager.free(ds);
				ds = null;
			}
		}
	}
}
