/*
 * Carries a field name, an operator id and one comparison value for single-operand operators such
 * as "equals" or "iContains". Evaluator.parseCriterion creates it and passes Number and Boolean
 * values as their text.
 */
package com.belvenix.criteria.criterion;

import com.belvenix.criteria.Criterion;

public class SimpleCriterion implements Criterion {

    String mOperatorId;
    String mFieldName;
    Object mValue;

    public String getOperatorId() {
        return mOperatorId;
    }

    public void setOperatorId(String operatorId) {
        this.mOperatorId = operatorId;
    }

    public void setFieldName(String fieldName) {
        this.mFieldName = fieldName;
    }

    public String getFieldName() {
        return mFieldName;
    }

    /**
     * Stores any object as given, null included. Unlike the null-check criteria, this setter does
     * not throw.
     */
    public void setValue(Object value) {
        mValue = value;
    }

    public Object getValue() {
        return mValue;
    }
    
    public SimpleCriterion(String fieldName, String operatorId, Object value) {
        this.setFieldName(fieldName);
        this.setOperatorId(operatorId);
        this.setValue(value);
    }    

}
