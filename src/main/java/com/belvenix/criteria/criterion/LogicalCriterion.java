/*
 * Holds an operator id and the nested criteria for "and", "or" and "not". Evaluator.parseCriterion
 * builds these trees recursively, one nested map at a time. A field name and a value don't apply
 * here, so their accessors always throw.
 */
package com.belvenix.criteria.criterion;

import com.belvenix.criteria.Criterion;

import java.util.ArrayList;
import java.util.List;

public class LogicalCriterion implements Criterion {

    String mOperatorId;
    /**
     * This field is public, and getCriteria returns this same list, so a change made through
     * either one alters the criterion.
     */
    public ArrayList mCriteria;

    public String getOperatorId() {
        return mOperatorId;
    }

     public void setOperatorId(String operatorId) {
        this.mOperatorId = operatorId;
    }

    public void setCriteria(List criteria) {
        // Copies the caller's list, so the caller's later changes are not seen. A null list throws
        // a NullPointerException.
        this.mCriteria = new ArrayList(criteria);
    }

    public List getCriteria() {
        return mCriteria;
    }

    public void setFieldName(String fieldName) throws Exception {
        throw new Exception();
    }

    public String getFieldName() throws Exception {
        throw new Exception();
    }

    public void setValue(Object value) throws Exception {
        throw new Exception();
    }

    public Object setValue() throws Exception {
        throw new Exception();
    }

    public LogicalCriterion(String operatorId, List criteria) {
        this.setOperatorId(operatorId);
        this.setCriteria(criteria);
    }

}
