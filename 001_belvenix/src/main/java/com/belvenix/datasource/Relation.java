package com.belvenix.datasource;

/**
 * The foreign key relation between two DataSources: fromField of fromDataSource holds values
 * of toField of toDataSource.
 */
public class Relation {

    private DataSource fromDataSource;
    private DataSource toDataSource;
    private DSField fromField;
    private DSField toField;

    public Relation() {
    }

    public DSField getFromField() {
        return fromField;
    }

    public DSField getToField() {
        return toField;
    }

    public void setFromDataSource(DataSource ds) {
        fromDataSource = ds;
    }

    public void setToDataSource(DataSource ds) {
        toDataSource = ds;
    }

    public void setFromField(DSField field) {
        fromField = field;
    }

    public void setToField(DSField field) {
        toField = field;
    }
}
