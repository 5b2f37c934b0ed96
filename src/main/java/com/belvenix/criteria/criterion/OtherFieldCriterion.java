/*
 * Holds a two-field comparison: the operator id, the field tested, and the name of the other field
 * of the same record it is compared with. All three are set in the constructor, and the class has
 * no setters.
 */
package com.belvenix.criteria.criterion;

import com.belvenix.criteria.Criterion;

/**
 * One field compared with another field of the same record (equalsField, greaterThanField ...).
 */
public class OtherFieldCriterion implements Criterion {

    String mOperatorId;
    String mFieldName;
    String mOtherFieldName;

    public OtherFieldCriterion(String fieldName, String operatorId, String otherFieldName) {
        this.mFieldName = fieldName;
        this.mOperatorId = operatorId;
        this.mOtherFieldName = otherFieldName;
    }

    public String getOperatorId() {
        return mOperatorId;
    }

    public String getFieldName() {
        return mFieldName;
    }

    public String getOtherFieldName() {
        return mOtherFieldName;
    }

}
