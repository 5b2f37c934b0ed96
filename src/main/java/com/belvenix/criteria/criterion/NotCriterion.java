/*
 * A LogicalCriterion that Evaluator.parseCriterion builds for the "not" operator id.
 */
package com.belvenix.criteria.criterion;

import java.util.List;

public class NotCriterion extends LogicalCriterion {

    public NotCriterion(String operatorId, List criteria) {
        super(operatorId, criteria);
    }

}
