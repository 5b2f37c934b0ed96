/*
 * Criterion for the "notNull" operator that carries only a field name and an operator id.
 * Evaluator looks up the operator that judges it by that id.
 */
package com.belvenix.criteria.criterion;

import com.belvenix.criteria.Criterion;

public class NotNullCriterion implements Criterion {

    String mOperatorId;
    String mFieldName;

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
     * A value has no meaning for this criterion, so both setValue forms always throw.
     */
    public void setValue(Object value) throws Exception {
        throw new Exception();
    }

    public Object setValue() throws Exception {
        throw new Exception();
    }

    /**
     * The field name comes before the operator id, as in IsNullCriterion.
     */
    public NotNullCriterion(String fieldName, String operatorId) {
        this.setFieldName(fieldName);
        this.setOperatorId(operatorId);
    }
    
}
