package com.belvenix.criteria.criterion;

/**
 * A range criterion whose bounds are Doubles.
 */
public class DoubleRangeCriterion extends RangeCriterion {

    /**
     * Either Double bound may be null, leaving that end open.
     */
    public DoubleRangeCriterion(String fieldName, String operatorId, Double min, Double max) {
        super(fieldName, operatorId, min, max);
    }

}
