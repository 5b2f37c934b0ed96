package com.belvenix.datasource;

import com.belvenix.log.Logger;

import java.util.Iterator;
import java.util.List;

/**
 * A field whose value comes from a related DataSource, written "dsName.fieldName": either a
 * field's includeFrom property, or a dynamic reference of that form in a request's outputs,
 * criteria or sortBy. The value lands in the record under thisFieldName: the field's name, or
 * the included field's name when there is no field.
 */
public class IncludeFromDefinition {

    private static Logger log = new Logger(IncludeFromDefinition.class.getName());

    private String dataSourceName;
    private String includedFieldName;
    private String thisFieldName;
    private DSRequest dsRequest;
    private DataSource dataSource;
    private boolean dataSourceLoaded = false;

    private Relation relation;
    private IncludeFromDefinition targetIncludeFrom;
    private boolean criteria = false;
    private boolean inError = false;
    private boolean sortBy = false;

    public IncludeFromDefinition(String includeFrom, DSRequest dsRequest) {
        this(null, includeFrom, dsRequest);
    }

    public IncludeFromDefinition(DSField field, String includeFrom, DSRequest dsRequest) {
        // The last dot splits the two parts, so "a.b.c" gives DataSource "a.b" and field "c". With
        // no dot, dataSourceName is null and the whole string is the field.
        int dot = includeFrom.lastIndexOf('.');
        dataSourceName = dot == -1 ? null : includeFrom.substring(0, dot);
        includedFieldName = includeFrom.substring(dot + 1);
        // A field without a name falls back to the included field's name.
        thisFieldName = (field != null && field.getName() != null) ? field.getName() : includedFieldName;
        this.dsRequest = dsRequest;
    }

    /**
     * A field name of the form "dsName.fieldName" refers to a field of a related DataSource.
     */
    public static boolean isDynamicInclusion(String fieldName) {
        // A dot at position 0 does not count, so ".x" is not a dynamic inclusion.
        return fieldName != null && fieldName.indexOf('.') > 0;
    }

    /**
     * The criteria definition whose "dsName.fieldName" form is fieldName, or null.
     */
    public static IncludeFromDefinition forCriteriaField(List includeFroms, String fieldName) {
        for (Iterator i = includeFroms.iterator(); i.hasNext(); ) {
            IncludeFromDefinition incFrom = (IncludeFromDefinition)i.next();
            // Only definitions made for criteria can match here.
            if (incFrom.isCriteria() && incFrom.getQualifiedName().equals(fieldName)) return incFrom;
        }
        return null;
    }

    /**
     * The definition that sortBy entry fieldName (a leading "-" is ignored) refers to, by its
     * "dsName.fieldName" form or by thisFieldName; unless anyUse is set, only definitions made
     * for sortBy count.
     */
    public static IncludeFromDefinition forSortByField(List includeFroms, String fieldName, boolean anyUse) {
        if (fieldName.startsWith("-")) fieldName = fieldName.substring(1);
        for (Iterator i = includeFroms.iterator(); i.hasNext(); ) {
            IncludeFromDefinition incFrom = (IncludeFromDefinition)i.next();
            // Unless anyUse is set, definitions made for outputs or criteria are skipped.
            if (!anyUse && !incFrom.sortBy) continue;
            if (fieldName.equals(incFrom.getQualifiedName()) || fieldName.equals(incFrom.getThisFieldName())) {
                return incFrom;
            }
        }
        return null;
    }

    /**
     * The definition whose "dsName.fieldName" form is fieldName, or null; a field that relatedDS
     * itself declares is not a related field.
     */
    public static IncludeFromDefinition forRelatedField(List includeFroms, String fieldName, DataSource relatedDS) {
        // A field the related DataSource declares itself wins, even when a definition has the same
        // qualified name.
        if (relatedDS != null && relatedDS.getField(fieldName) != null) return null;
        for (Iterator i = includeFroms.iterator(); i.hasNext(); ) {
            IncludeFromDefinition incFrom = (IncludeFromDefinition)i.next();
            if (incFrom.getQualifiedName().equals(fieldName)) return incFrom;
        }
        return null;
    }

    private String getQualifiedName() {
        return dataSourceName + "." + includedFieldName;
    }

    /**
     * The related DataSource, loaded on first use; null if it does not exist.
     */
    public DataSource getDataSource() {
        // The flag is set before the lookup, so a missing or failing DataSource is looked up only
        // once and stays null.
        if (!dataSourceLoaded) {
            dataSourceLoaded = true;
            try {
                if (dataSourceName != null) dataSource = DataSourceManager.getDataSource(dataSourceName, dsRequest);
            } catch (Exception e) {
                // The failure is logged, not thrown; callers see null.
                log.warn("Could not load related DataSource '" + dataSourceName + "': " + e);
            }
        }
        return dataSource;
    }

    public String getDataSourceName() {
        return dataSourceName;
    }

    public DSField getIncludedField() {
        DataSource ds = getDataSource();
        // Null when the related DataSource is missing, or when it has no such field.
        return ds == null ? null : ds.getField(includedFieldName);
    }

    public String getIncludedFieldName() {
        return includedFieldName;
    }

    public String getThisFieldName() {
        return thisFieldName;
    }

    public Relation getRelation() {
        return relation;
    }

    public void setRelation(Relation relation) {
        this.relation = relation;
    }

    public IncludeFromDefinition getTargetIncludeFrom() {
        return targetIncludeFrom;
    }

    public void setTargetIncludeFrom(IncludeFromDefinition target) {
        targetIncludeFrom = target;
    }

    public boolean isCriteria() {
        return criteria;
    }

    public void setCriteria(boolean criteria) {
        this.criteria = criteria;
    }

    public boolean isInError() {
        return inError;
    }

    public void setInError(boolean inError) {
        this.inError = inError;
    }

    /** Nothing reads whether a definition is dynamic, so it is not kept. */
    public void setDynamic(boolean dynamic) {
    }

    public void setSortBy(boolean sortBy) {
        this.sortBy = sortBy;
    }
}
