package com.belvenix.datasource;

/**
 * The foreign key relation between two DataSources: fromField holds values of toField. Only the
 * fields are read, so the DataSources that callers pass are not kept.
 */
public class Relation {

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

    /**
     * Both DataSource setters discard their argument. Only fromField and toField are kept, and
     * each stays null until set.
     */
    public void setFromDataSource(DataSource ds) {
    }

    public void setToDataSource(DataSource ds) {
    }

    public void setFromField(DSField field) {
        fromField = field;
    }

    public void setToField(DSField field) {
        toField = field;
    }
}
