/*
 * Carries a field name, an operator id and a collection of values for membership operators.
 * getValues hands back the very collection passed to the constructor, so later changes to it show
 * through.
 */
package com.belvenix.criteria.criterion;

import com.belvenix.criteria.Criterion;

import java.util.Collection;

/**
 * One field tested against a collection of values (inSet, notInSet).
 */
public class SetCriterion implements Criterion {

    String mOperatorId;
    String mFieldName;
    Collection mValues;

    public SetCriterion(String fieldName, String operatorId, Collection values) {
        this.mFieldName = fieldName;
        this.mOperatorId = operatorId;
        this.mValues = values;
    }

    public String getOperatorId() {
        return mOperatorId;
    }

    public String getFieldName() {
        return mFieldName;
    }

    public Collection getValues() {
        return mValues;
    }

}
