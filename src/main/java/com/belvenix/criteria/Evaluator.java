package com.belvenix.criteria;

import com.belvenix.criteria.criterion.AndCriterion;
import com.belvenix.criteria.criterion.DateRangeCriterion;
import com.belvenix.criteria.criterion.DoubleRangeCriterion;
import com.belvenix.criteria.criterion.FloatRangeCriterion;
import com.belvenix.criteria.criterion.IntegerRangeCriterion;
import com.belvenix.criteria.criterion.IsNullCriterion;
import com.belvenix.criteria.criterion.LogicalCriterion;
import com.belvenix.criteria.criterion.LongRangeCriterion;
import com.belvenix.criteria.criterion.NotCriterion;
import com.belvenix.criteria.criterion.NotNullCriterion;
import com.belvenix.criteria.criterion.OrCriterion;
import com.belvenix.criteria.criterion.OtherFieldCriterion;
import com.belvenix.criteria.criterion.RangeCriterion;
import com.belvenix.criteria.criterion.SetCriterion;
import com.belvenix.criteria.criterion.SimpleCriterion;
import com.belvenix.log.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Evaluates criteria against a record's value map by resolving each criterion's operator id to a
 * built-in or registered custom Operator.
 */
public class Evaluator {
		
	public static Logger log = new Logger(Evaluator.class.getName());
	
	Map customOperators;
	
	public Evaluator(){ }
	
	/** Register a custom Operator, used for ids that no built-in operator handles.
	 *  An operator registered under an existing id replaces the earlier one. */
	public void addSearchOperator(Operator op) {
        if (customOperators == null) {
            customOperators = new HashMap();
        }

        // The identical operator is checked first, so re-adding it logs that case instead of the
        // duplicate-id warning. Either way the put replaces the old entry.
        if (customOperators.containsValue(op)) {
            log.warn("Attempted to add existing operator " + op.getID() + " - replacing");
        } else if (customOperators.containsKey(op.getID())) {
            log.warn("Two different operators have the same ID " + op.getID() +
                " - replacing.");            
        }
        customOperators.put(op.getID(), op);
	}

	
	/** 
	 * Look up an operator by id, checking the built-in operators first.
	 */
	Operator getSearchOperator(String id) {
		// Built-ins win here, so a custom operator registered under a built-in id is never
		// returned.
		Object o = DefaultOperators.getDefaultOperatorMap().get(id);
		if(null==o && null != customOperators){
			o = customOperators.get(id);
		}
		return (Operator)o;
	}	
	
	
	
	/** 
	 * Determine if the passed values match the passed {@link SimpleCriteria}.
	 */
	public boolean valuesMatchCriteria(Map values, SimpleCriteria sc, String textMatchStyle ) throws Exception {		
		return sc.valuesMatchCriteria(values, textMatchStyle);
	}
	
	/**
	 * Determine if the passed values match the passed {@link AdvancedCriteria}.
	 */
	public boolean valuesMatchCriteria(Map values, AdvancedCriteria ac) throws Exception {
		return evaluateCriterion(values, ac.criteria);
	}	
	
	/**
	 * Evaluate a single {@link Criterion}, without respect to a parent {@link LogicalCriterion}.
	 * An exception raised by the operator counts as no match.
	 */
	public boolean evaluateCriterion(Map values, Criterion criterion) throws Exception {
        // A null here usually comes from parseCriterion. It returns null for an unknown operator
        // or range type, including inside and/or/not lists.
        if (criterion == null){
        	throw new Exception("Null criterion found (Invalid operator ID probably used)");        	
        }
        Operator op = this.getSearchOperator( criterion.getOperatorId() );
        if(null==op){
	    	throw new Exception("No operator for id=" + criterion.getOperatorId());        
        }
        try {
            return op.condition(values, criterion, this);
        } catch (Exception e) {      	            
        }		
        return false;
	}		
	
    /**
     * For an unknown top-level operator the criterion is null, and this only shows up as an
     * exception at evaluation. _constructor is passed through as read.
     */
    public static AdvancedCriteria parseAdvancedCriteria(Map rawCriteria) {
    	Criterion criterion = parseCriterion(rawCriteria);
        String constructor = (String) rawCriteria.get("_constructor");
        return new AdvancedCriteria(criterion, constructor);
    }

    /** Parse a raw Criterion Map into a Criterion object that this module can evaluate.
     * <ul>
     * <li><b>between</b> and <b>betweenInclusive</b> read "min" and "max" and are dispatched
     *     on their Double, Float, Long, Integer, Date or other Comparable type</li>
     * <li><b>isNull</b> and <b>notNull</b> only read "fieldName"</li>
     * <li><b>and</b>, <b>not</b>, <b>or</b> expect other Criterion maps under "criteria"</li>
     * <li>the other known operators read "fieldName" and "value"</li>
     * </ul>
     * Returns null for an unknown operator.
     */    
    public static Criterion parseCriterion(Map rawCriteria) {
        // The map must carry an "operator" string. Without one, the equals calls below throw
        // NullPointerException.
        String operatorId = (String)rawCriteria.get("operator");
        /** Single operand criterion */
        if (operatorId.equals("equals")               ||
            operatorId.equals("notEqual")             ||
            operatorId.equals("greaterThan")          ||
            operatorId.equals("lessThan")             ||
            operatorId.equals("greaterOrEqual")       ||
            operatorId.equals("lessOrEqual")          ||
            operatorId.equals("iContains")            ||
            operatorId.equals("iStartsWith")          ||
            operatorId.equals("iEndsWith")            ||
            operatorId.equals("contains")             ||
            operatorId.equals("startsWith")           ||
            operatorId.equals("endsWith")             ||
            operatorId.equals("iNotContains")         ||
            operatorId.equals("iNotStartsWith")       ||
            operatorId.equals("iNotEndsWith")         ||
            operatorId.equals("notContains")          ||
            operatorId.equals("notStartsWith")        ||
            operatorId.equals("notEndsWith")          ||
            operatorId.equals("regexp")               ||
            operatorId.equals("iregexp")) {
			String fieldName = (String)rawCriteria.get("fieldName");
			Object value = rawCriteria.get("value");
			if (value instanceof Number || value instanceof Boolean) value = value.toString();
			return new SimpleCriterion(fieldName, operatorId, value);

        /** Two operand criterion */
        } else if (operatorId.equals("between") ||
                   operatorId.equals("betweenInclusive")) {
			String fieldName = (String) rawCriteria.get("fieldName");
            Object minValue = rawCriteria.get("min");
            Object maxValue = rawCriteria.get("max");
           
            /** dispatch to the constructor based on class */
            // a missing min or max is an open end of the range
            if (minValue instanceof Double || maxValue instanceof Double) {
                return new DoubleRangeCriterion(fieldName, operatorId, 
                		minValue == null ? null : Double.valueOf(minValue.toString()), maxValue == null ? null : Double.valueOf(maxValue.toString()));
            } else if (minValue instanceof Float || maxValue instanceof Float) {
                return new FloatRangeCriterion(fieldName, operatorId,
                        minValue == null ? null : Float.valueOf(minValue.toString()), maxValue == null ? null : Float.valueOf(maxValue.toString()));
            } else if (minValue instanceof Long || maxValue instanceof Long) {
                return new LongRangeCriterion(fieldName, operatorId, 
                		minValue == null ? null : Long.valueOf(minValue.toString()), maxValue == null ? null : Long.valueOf(maxValue.toString()));
            } else if (minValue instanceof Integer || maxValue instanceof Integer) {
                return new IntegerRangeCriterion(fieldName, operatorId, 
                		minValue == null ? null : Integer.valueOf(minValue.toString()), maxValue == null ? null : Integer.valueOf(maxValue.toString()));
            } else if (minValue instanceof Date || maxValue instanceof Date) {
                return new DateRangeCriterion(fieldName, operatorId, (Date)minValue, (Date)maxValue);
            } else if ((minValue == null || minValue instanceof Comparable) && (maxValue == null || maxValue instanceof Comparable)) {
                return new RangeCriterion(fieldName, operatorId, (Comparable)minValue, (Comparable)maxValue);
            } else {
                log.error("Unknown class for range comparison " +
                    (minValue == null ? maxValue : minValue).getClass());
                return null;
            }

        /** No operand criterion */
        } else if (operatorId.equals("isNull")) {
            return new IsNullCriterion((String) rawCriteria.get("fieldName"), operatorId);
        } else if (operatorId.equals("notNull")) {
            return new NotNullCriterion((String) rawCriteria.get("fieldName"), operatorId);
                   
        /** Logical criterion over nested criteria */
        } else if (operatorId.equals("and") || operatorId.equals("not") || operatorId.equals("or")) {
            // "criteria" must be present. Each nested map is parsed recursively, and an unknown
            // nested operator leaves a null entry in the list instead of failing here.
            List rawCriteriaList = (List)rawCriteria.get("criteria");
            List criteria = new ArrayList();
            for (int i=0; i<rawCriteriaList.size(); i++) {
                Map rawOperandCriterion = (Map)rawCriteriaList.get(i);
                criteria.add(parseCriterion(rawOperandCriterion));
            }
            if (operatorId.equals("and")) {
                return new AndCriterion(operatorId, criteria);
            } else if (operatorId.equals("not")) {
                return new NotCriterion(operatorId, criteria);
            } else if (operatorId.equals("or")) {
                return new OrCriterion(operatorId, criteria);                
            } else {                    
                // it should be impossible to get here; if you add
                // an operator, please add a clause above
                return new LogicalCriterion(operatorId, criteria);
            }

        } else if (operatorId.equals("inSet") || operatorId.equals("notInSet")) {
            Object value = rawCriteria.get("value");
            return new SetCriterion((String) rawCriteria.get("fieldName"), operatorId,
                    value instanceof Collection ? (Collection) value : Collections.singletonList(value));
        } else if (operatorId.endsWith("Field")) {
            return new OtherFieldCriterion((String) rawCriteria.get("fieldName"), operatorId, (String) rawCriteria.get("value"));

        /** Unknown operator */
        } else {
            log.error("parseAdvancedCriteria: unable to parse operator " +
                      "id=" + operatorId);
            return null;
        }
    }    

}
