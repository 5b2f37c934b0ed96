/*
 * A LogicalCriterion that Evaluator.parseCriterion builds for the "and" operator id.
 */
package com.belvenix.criteria.criterion;

import java.util.List;

public class AndCriterion extends LogicalCriterion {

    public AndCriterion(String operatorId, List criteria) {
        super(operatorId, criteria);
    }

}
