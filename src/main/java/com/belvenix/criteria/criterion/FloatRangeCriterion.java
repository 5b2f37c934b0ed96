package com.belvenix.criteria.criterion;

/**
 * A range criterion whose bounds are Floats.
 */
public class FloatRangeCriterion extends RangeCriterion {

    /**
     * Either Float bound may be null, leaving that end open.
     */
    public FloatRangeCriterion(String fieldName, String operatorId, Float min, Float max) {
        super(fieldName, operatorId, min, max);
    }

}
