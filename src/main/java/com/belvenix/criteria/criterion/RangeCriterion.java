package com.belvenix.criteria.criterion;

import com.belvenix.criteria.Criterion;

/**
 * One field between a min and a max under an operator id (between, betweenInclusive). The range
 * operators read the bounds as configured values, so min and max are handed out as Strings; a null
 * bound stays null.
 */
public class RangeCriterion implements Criterion {

    String mOperatorId;
    String mFieldName;
    /**
     * Kept in the type the constructor received. Only the getters turn the bounds into text.
     */
    Comparable mMin;
    Comparable mMax;

    public RangeCriterion(String fieldName, String operatorId, Comparable min, Comparable max) {
        this.mFieldName = fieldName;
        this.mOperatorId = operatorId;
        this.mMin = min;
        this.mMax = max;
    }

    public String getOperatorId() {
        return mOperatorId;
    }

    public String getFieldName() {
        return mFieldName;
    }

    public Comparable getMin() {
        // Returns the bound's text whatever subclass built it. Integer 5 comes back as "5", and a
        // Date as its toString text.
        return mMin == null ? null : mMin.toString();
    }

    public Comparable getMax() {
        return mMax == null ? null : mMax.toString();
    }

}
