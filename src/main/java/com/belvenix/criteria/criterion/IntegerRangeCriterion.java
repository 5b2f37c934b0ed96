package com.belvenix.criteria.criterion;

/**
 * A range criterion whose bounds are Integers.
 */
public class IntegerRangeCriterion extends RangeCriterion {

    /**
     * Either Integer bound may be null, leaving that end open.
     */
    public IntegerRangeCriterion(String fieldName, String operatorId, Integer min, Integer max) {
        super(fieldName, operatorId, min, max);
    }

}
