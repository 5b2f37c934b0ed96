/*
 * Implements the built-in operators that test one record, a Map of field names to values, against
 * a criterion, and gathers them into a map keyed by operator ID. Each operator is a static
 * instance that casts the criterion to the subtype it expects and reads the named field from the
 * record. It then delegates to the static helpers here: configured string operands are converted
 * to the record value's class, then compared by isEqual or, for bounds, by rangeCheck and
 * singleRangeCheck. Negated operators call their positive counterpart and invert its result, and
 * the logical ones recurse through the Evaluator they are handed. getDefaultOperatorMap finds
 * every Operator field by reflection.
 */
package com.belvenix.criteria;

import com.belvenix.criteria.criterion.AndCriterion;
import com.belvenix.criteria.criterion.IsNullCriterion;
import com.belvenix.criteria.criterion.LogicalCriterion;
import com.belvenix.criteria.criterion.NotCriterion;
import com.belvenix.criteria.criterion.NotNullCriterion;
import com.belvenix.criteria.criterion.OrCriterion;
import com.belvenix.criteria.criterion.OtherFieldCriterion;
import com.belvenix.criteria.criterion.RangeCriterion;
import com.belvenix.criteria.criterion.SetCriterion;
import com.belvenix.criteria.criterion.SimpleCriterion;
import com.belvenix.log.Logger;
import com.belvenix.util.DataTools;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** This class provides the default operators.
  * <p>
  * All the member Operator variables in this class are included in the result of {@link #getDefaultOperatorMap}, and
  * they provide the default behavior for the "equals" "iContains" operators (among others).
  */
public class DefaultOperators {

    /**
     * Shared by every helper and operator; its debug level decides whether logDumpValue does any
     * work at all.
     */
    public static Logger log = new Logger(DefaultOperators.class.getName());
    
    // dumps a value with its type at DEBUG level; logical criteria are only named, not printed
    static void logDumpValue(String fn, String name, Object o) {
        // Returns before building anything, so prettyPrint runs only when debug output is on; each
        // caller passes its own method name as fn so the messages can be told apart.
        if (!log.isDebugEnabled()) 
            return;
        StringBuffer sb = new StringBuffer();
        sb.append(name + " ");
        if (o instanceof LogicalCriterion) {
            // not a debugging issue; just too long
        } else if (o == null) {
            sb.append("(null)");
        } else {
            // The class name is printed so that, say, an Integer 5 and a String "5" can be told
            // apart in the log, which matters because the comparisons below branch on type.
            sb.append("("+ o.getClass().toString() +"): "+ DataTools.prettyPrint(o));
        }
        log.debug(sb.toString(), fn);
    }
        
    // insure that String operands are cast to the same type as whatever's in the record.
    public static boolean isEqualToConfiguredValue(Object value, String operand) throws Exception {
        // Both inputs are logged before conversion and passedOp after it, so a debug trace shows
        // which type the operand was turned into.
        logDumpValue("isEqualToConfiguredValue", "value", value);
        logDumpValue("isEqualToConfiguredValue", "operand", operand);
    
        // convert the operand to the type of the incoming value
        Object passedOp = operand;
        // A null on either side skips conversion and leaves the operand as a String or null;
        // isEqual then answers true only when both are null.
        if (operand != null && value != null) {
            try {
                // For an Integer field and operand "42", passedOp becomes an Integer 42, so
                // isEqual takes its Number branch instead of comparing text. If the parse throws
                // NumberFormatException, the retry as Double lets an Integer 0 match "0.0":
                // isEqual sees a Double, doubleCompare widens 0 to 0.0, and compareTo returns 0.
                // Only NumberFormatException is caught, so other conversion failures propagate to
                // the operator.
                passedOp = DataTools.convertType(value.getClass(), operand);
            } catch (NumberFormatException e) {
                // when matching an Integer field like "0", "0.0" doesn't parse
                // make a second attempt to handle this
                passedOp = DataTools.convertType(Double.class, operand);
            }
        }
        logDumpValue("isEqualToConfiguredValue", "passedOp", passedOp);
        // The type produced by the conversion picks the branch in isEqual; a Double fallback sends
        // an integral field through doubleCompare.
        boolean ret = isEqual(value, passedOp);
        log.debug("isEqualToConfiguredValue returns" + ret);
        return ret;
    }   // isEqualToConfiguredValue

    // if value is null, equal only when operand is null too
    // if Strings, compare 
    // if both are Numbers, compare as Doubles, Floats or BigDecimals
    // if value is Comparable and the same type as operand compare them
    // else return result of .equals operator
    public static boolean isEqual(Object value, Object operand) throws Exception {
        // Nulls are handled first so no branch below calls a method on null; two nulls count as
        // equal, and a null against a non-null is unequal in both directions.
        if (value == null)
            return operand == null;
        if (operand == null)
            return false;
        
        // Through isEqualToConfiguredValue the operand has already been converted to the value's
        // class, so both sides are Strings here and the test is exact and case-sensitive.
        if (value instanceof String) 
            return ((String)value).equals((String)operand);
        
        // if either is a double, compare as doubles
        if (value instanceof Number && operand instanceof Number) {
            // Double is tested before Float, so a Float paired with a Double is compared as
            // doubles; Double.compareTo counts 0.0 and -0.0 as different and NaN as equal to NaN,
            // unlike the == operator.
            if (value instanceof Double || operand instanceof Double)
                return 0 == doubleCompare(value, operand);
            if (value instanceof Float || operand instanceof Float)
                return 0 == floatCompare(value, operand);
            // The remaining number pairs, such as an Integer 5 and a Long 5, are widened to
            // BigDecimal, so mixed integral types compare by value where Integer.equals(Long)
            // would be false.
            BigDecimal valueBCD = (BigDecimal)DataTools.convertType(BigDecimal.class, value);
            BigDecimal opBCD = (BigDecimal)DataTools.convertType(BigDecimal.class, operand);
            // compareTo ignores scale, so 1.5 and 1.50 are equal, as in a range check
            return 0 == valueBCD.compareTo(opBCD);
        }
        // Used only when the operand is an instance of the value's class or a subclass of it, so
        // such types are judged by compareTo rather than equals.
        if (value instanceof Comparable && value.getClass().isInstance(operand))
            return 0 == ((Comparable)value).compareTo((Comparable)operand);
       
        // Last resort for unrelated types; an Integer value against a String operand, for example,
        // reaches this line and is false.
        return value.equals(operand);
    }

    // a null operand means no bound; an equal value passes only when inclusive
    static boolean singleRangeCheck(Object value, Object operand, boolean isGreaterThan, boolean inclusive) throws Exception {
        logDumpValue("singleRangeCheck", "value", value);
        logDumpValue("singleRangeCheck", "operand", operand);
        log.debug("singleRangeCheck isGreaterThan:" + isGreaterThan + " inclusive" + inclusive);
        // The bound is checked before the value, so an open side passes even for a null value;
        // rangeCheck relies on this to treat a null bound as no limit.
        if (operand == null)
            return true;
        // A null value fails every bound.
        if (value == null)
            return false;
        
        // Holds the sign of value against operand in compareTo's convention: negative below, zero
        // equal, positive above.
        int result=0;
       
        // Unlike isEqual, one Number side is enough here, and the other side must then convert to
        // the chosen numeric type. If neither side is a Number but either is a String, both are
        // compared as text, so "10" sorts below "9" because '1' precedes '9'.
        if (value instanceof Number || operand instanceof Number) {
            if (value instanceof Double || operand instanceof Double)
                result = doubleCompare(value, operand);
            else if (value instanceof Float || operand instanceof Float)
                result = floatCompare(value, operand);
            else {
                BigDecimal valueBCD = (BigDecimal)DataTools.convertType(BigDecimal.class, value);
                BigDecimal operandBCD = (BigDecimal)DataTools.convertType(BigDecimal.class, operand);
                // BigDecimal.compareTo ignores scale, so 1.0 and 1.00 compare as 0 here, as in
                // isEqual.
                result = valueBCD.compareTo(operandBCD);
            }
        } else if (value instanceof String || operand instanceof String) {
            // lexical compare
            result = value.toString().compareTo(operand.toString());
        } else if (value instanceof Comparable && value.getClass().isInstance(operand)) {
            // Mirrors the Comparable branch of isEqual; any other pairing of types returns false
            // outright, whatever the bound direction or inclusive flag.
            result = ((Comparable)value).compareTo((Comparable)operand);
        } else
            return false;
            
        // Trace for bound 10: value 12 gives a positive result and passes a lower bound
        // (isGreaterThan true); value 7 gives a negative result and passes an upper bound; value
        // 10 gives 0 and passes either only when inclusive is set.
        if (result==0 && inclusive) { 
            return true; 
        } else if (result > 0 && isGreaterThan) { 
            return true; 
        } else if (result < 0 && !isGreaterThan) { 
            return true; 
        }
        else return false;
    }

    /**
     * Both sides go through DataTools.convertType before Double.compareTo, so mixed inputs such as
     * an Integer and a Double compare by value.
     */
    static int doubleCompare(Object a, Object b) throws Exception {
        Double aDbl = (Double)DataTools.convertType(Double.class, a);
        Double bDbl = (Double)DataTools.convertType(Double.class, b);
        return aDbl.compareTo(bDbl);
    }
    /**
     * Same as doubleCompare at float precision; singleRangeCheck and isEqual call it only when
     * neither side is a Double.
     */
    static int floatCompare(Object a, Object b) throws Exception {
        Float aFloat = (Float)DataTools.convertType(Float.class, a);
        Float bFloat = (Float)DataTools.convertType(Float.class, b);
        return aFloat.compareTo(bFloat);
    }

    /**
     * Converts each configured bound to the record value's class, retrying as Double on
     * NumberFormatException as isEqualToConfiguredValue does, then hands both bounds to
     * rangeCheck. With a null value the bounds stay Strings and each non-null bound fails, so a
     * null value passes only when both bounds are null.
     */
    public static boolean rangeCheckToConfiguredValues(Object value, String lower, String upper, boolean inclusive) throws Exception {
        logDumpValue("rangeCheckToConfiguredValues", "lower", lower);
        logDumpValue("rangeCheckToConfiguredValues", "value", value);
        logDumpValue("rangeCheckToConfiguredValues", "upper", upper);
        log.debug("rangeCheckToConfiguredValues inclusive=" + inclusive);

        Object passedLower = lower;
        Object passedUpper = upper;

        if (value != null) {
            Class cls = value.getClass();
            if (lower != null) {
                try {
                    // For a Long field and bounds "1" and "100", both become Longs and
                    // singleRangeCheck takes its BigDecimal branch; if a bound like "1.5" throws
                    // NumberFormatException for that class, it becomes a Double and is compared
                    // through doubleCompare.
                    passedLower = DataTools.convertType(cls, lower);
                } catch (NumberFormatException e) {
                    passedLower = DataTools.convertType(Double.class, lower);
                }
            }
            if (upper != null) {
                try {
                    passedUpper = DataTools.convertType(cls, upper);
                } catch (NumberFormatException e) {
                    passedUpper = DataTools.convertType(Double.class, upper);
                }
            }
        }
        logDumpValue("rangeCheckToConfiguredValues", "passedLower", passedLower);
        logDumpValue("rangeCheckToConfiguredValues", "passedUpper", passedUpper);
        boolean returnCode = rangeCheck(value, passedLower, passedUpper, inclusive);
        log.debug("rangeCheckToConfiguredValues returns " + returnCode);
        return returnCode;
    }
        // upper or lower can be null
    public static boolean rangeCheck(Object value, Object lower, Object upper, boolean inclusive) throws Exception {
        // Both bounds are checked with no short-circuit, and the one inclusive flag applies to
        // both ends; a null bound is open, so rangeCheck(v, null, null, flag) is true for any v,
        // null included.
        boolean lowerResult = singleRangeCheck(value, lower,true, inclusive);
        boolean upperResult = singleRangeCheck(value, upper,false, inclusive);
        return lowerResult && upperResult;
    }

        
// one shared instance of each Operator, so make them static
    public static Operator Equals = new Operator() {
        public String getID() { return "equals"; }

        public boolean condition(Map record, Criterion criterion, Evaluator evaluator) throws Exception {
            SimpleCriterion simpleCriterion;
            // The cast is wrapped so a criterion of the wrong subtype surfaces as a plain
            // Exception with a fixed message; every operator below that casts its criterion does
            // the same.
            try {
                simpleCriterion = (SimpleCriterion) criterion;
            } catch (ClassCastException cce) {
                throw new Exception("invalid Criterion for operator");
            }

            Object recordValue = record.get(simpleCriterion.getFieldName());
            // The configured value is cast to String because isEqualToConfiguredValue parses it
            // into the field's type; a record lacking the field gives null, which matches only a
            // null configured value.
            String matchingValue = (String) simpleCriterion.getValue();
            return isEqualToConfiguredValue(recordValue, matchingValue);
        }
    };
    public static Operator NotEqual = new Operator() {
        public String getID() { return "notEqual"; }
        public boolean condition(Map record, Criterion criterion, Evaluator evaluator) throws Exception {
            // Negates the whole result, so a null field against a non-null configured value counts
            // as notEqual, and exceptions raised inside Equals propagate unchanged.
            return !Equals.condition(record, criterion, evaluator);
        }
    };


    public static Operator GreaterThan = new Operator() {
        public String getID() { return "greaterThan"; }
        public boolean condition(Map record, Criterion criterion, Evaluator evaluator) throws Exception {
            SimpleCriterion simpleCriterion;
            try {
                simpleCriterion = (SimpleCriterion) criterion;
            } catch (ClassCastException cce) {
                throw new Exception("invalid Criterion for operator");
            }

            // The record value is cast to Comparable first, so a field holding a non-Comparable
            // object throws ClassCastException here instead of returning false.
            Comparable recordValue = (Comparable) record.get(simpleCriterion.getFieldName());
            String matchingValue = (String) simpleCriterion.getValue();
            // The configured value becomes an exclusive lower bound with no upper bound: against
            // "10", a record value of 10 fails and 11 passes.
            return rangeCheckToConfiguredValues(recordValue, matchingValue, null, false);
        }
    };
    public static Operator LessThan = new Operator() {
        public String getID() { return "lessThan"; }
        public boolean condition(Map record, Criterion criterion, Evaluator evaluator) throws Exception {
            SimpleCriterion simpleCriterion;
            try {
                simpleCriterion = (SimpleCriterion) criterion;
            } catch (ClassCastException cce) {
                throw new Exception("invalid Criterion for operator");
            }

            Comparable recordValue = (Comparable) record.get(simpleCriterion.getFieldName());
            String matchingValue = (String) simpleCriterion.getValue();
            // Exclusive upper bound only: against "10", a record value of 9 passes and 10 fails.
            return rangeCheckToConfiguredValues(recordValue, null, matchingValue, false);
        }
    };
    public static Operator GreaterOrEqual = new Operator() {
        public String getID() { return "greaterOrEqual"; }
        public boolean condition(Map record, Criterion criterion, Evaluator evaluator) throws Exception {
            SimpleCriterion simpleCriterion;
            try {
                simpleCriterion = (SimpleCriterion) criterion;
            } catch (ClassCastException cce) {
                throw new Exception("invalid Criterion for operator");
            }

            Comparable recordValue = (Comparable) record.get(simpleCriterion.getFieldName());
            String matchingValue = (String) simpleCriterion.getValue();
            // Inclusive lower bound: against "10", record values 10 and 11 pass while 9 fails.
            return rangeCheckToConfiguredValues(recordValue, matchingValue, null, true);
        }
    };
    public static Operator LessOrEqual = new Operator() {
        public String getID() { return "lessOrEqual"; }
        public boolean condition(Map record, Criterion criterion, Evaluator evaluator) throws Exception {
            SimpleCriterion simpleCriterion;
            try {
                simpleCriterion = (SimpleCriterion) criterion;
            } catch (ClassCastException cce) {
                throw new Exception("invalid Criterion for operator");
            }

            Comparable recordValue = (Comparable) record.get(simpleCriterion.getFieldName());
            String matchingValue = (String) simpleCriterion.getValue();
            // Inclusive upper bound only: equal values pass, a null record value fails.
            return rangeCheckToConfiguredValues(recordValue, null, matchingValue, true);
        }
    };
    public static Operator Between = new Operator() {
        public String getID() { return "between"; }
        public boolean condition(Map record, Criterion criterion, Evaluator evaluator) throws Exception {
            RangeCriterion rangeCriterion;
            try {
                rangeCriterion = (RangeCriterion) criterion;
            } catch (ClassCastException cce) {
                throw new Exception("invalid Criterion for operator");
            }

            Comparable recordValue = (Comparable) record.get(rangeCriterion.getFieldName());
            String minValue = (String) rangeCriterion.getMin();
            String maxValue = (String) rangeCriterion.getMax();

            // Both ends are exclusive: with min "1" and max "5", record values 2 through 4 pass
            // while 1 and 5 fail. The bounds are cast to String because they are parsed against
            // the field's class, and a null min or max leaves that end open.
            return rangeCheckToConfiguredValues(recordValue, minValue, maxValue, false);
        }

    };
    public static Operator BetweenInclusive = new Operator() {
        public String getID() { return "betweenInclusive"; }
        public boolean condition(Map record, Criterion criterion, Evaluator evaluator) throws Exception {
            RangeCriterion rangeCriterion;
            try {
                rangeCriterion = (RangeCriterion) criterion;
            } catch (ClassCastException cce) {
                throw new Exception("invalid Criterion for operator");
            }
            Comparable recordValue = (Comparable) record.get(rangeCriterion.getFieldName());
            String minValue = (String) rangeCriterion.getMin();
            String maxValue = (String) rangeCriterion.getMax();
            // Same as between but with both ends inclusive, so with min "1" and max "5" the values
            // 1 and 5 pass as well.
            return rangeCheckToConfiguredValues(recordValue, minValue, maxValue, true);
        }
    };

    public static Operator IContains = new Operator() {
        public String getID() { return "iContains"; }
        public boolean condition(Map record, Criterion criterion, Evaluator evaluator) throws Exception {
            SimpleCriterion simpleCriterion;
            try {
                simpleCriterion = (SimpleCriterion) criterion;
            } catch (ClassCastException cce) {
                throw new Exception("invalid Criterion for operator");
            }

            // The field value is cast to String, so a non-String field throws ClassCastException
            // instead of being converted to text.
            String s = (String) record.get(simpleCriterion.getFieldName());
            String substr = (String) simpleCriterion.getValue();

            // A null field value matches no text operator, so each negated one is true for it.
            if (s==null) return false;
            // Both sides are lower-cased with the default locale before the search; an empty
            // configured value is found in every non-null string.
            return -1 != s.toLowerCase().indexOf(substr.toLowerCase());
        }
    };
    public static Operator IStartsWith = new Operator() {
        public String getID() { return "iStartsWith"; }
        public boolean condition(Map record, Criterion criterion, Evaluator evaluator) throws Exception {
            SimpleCriterion simpleCriterion;
            try {
                simpleCriterion = (SimpleCriterion) criterion;
            } catch (ClassCastException cce) {
                throw new Exception("invalid Criterion for operator");
            }

            String s = (String) record.get(simpleCriterion.getFieldName());
            String substr = (String) simpleCriterion.getValue();
            if (s==null) return false;
        // Prefix test on both lower-cased strings, so "Report" starts with "rep".
        return s.toLowerCase().startsWith(substr.toLowerCase());
        }
    };
    public static Operator IEndsWith = new Operator() {
        public String getID() { return "iEndsWith"; }
        public boolean condition(Map record, Criterion criterion, Evaluator evaluator) throws Exception {
            SimpleCriterion simpleCriterion;
            try {
                simpleCriterion = (SimpleCriterion) criterion;
            } catch (ClassCastException cce) {
                throw new Exception("invalid Criterion for operator");
            }

            String s = (String) record.get(simpleCriterion.getFieldName());
            String substr = (String) simpleCriterion.getValue();
            if (s==null) return false;
            return s.toLowerCase().endsWith(substr.toLowerCase());
        }
    };
    public static Operator Contains = new Operator() {
        public String getID() { return "contains"; }

        public boolean condition(Map record, Criterion criterion, Evaluator evaluator) throws Exception {
            SimpleCriterion simpleCriterion;
            try {
                simpleCriterion = (SimpleCriterion) criterion;
            } catch (ClassCastException cce) {
                throw new Exception("invalid Criterion for operator");
            }

            String s = (String) record.get(simpleCriterion.getFieldName());
            String substr = (String) simpleCriterion.getValue();
            if (s==null) return false;
            // Case-sensitive, unlike iContains: "Report" contains "port" but not "PORT".
            return -1 != s.indexOf(substr);
        }
    };
    public static Operator StartsWith = new Operator() {
        public String getID() { return "startsWith"; }
        public boolean condition(Map record, Criterion criterion, Evaluator evaluator) throws Exception {
            SimpleCriterion simpleCriterion;
            try {
                simpleCriterion = (SimpleCriterion) criterion;
            } catch (ClassCastException cce) {
                throw new Exception("invalid Criterion for operator");
            }

            String s = (String) record.get(simpleCriterion.getFieldName());
            String substr = (String) simpleCriterion.getValue();
            // A null field value fails, so the negated NotStartsWith returns true for null.
            if (s==null) return false;
            return s.startsWith(substr);
        }
    };
    public static Operator EndsWith = new Operator() {
        public String getID() { return "endsWith"; }
        public boolean condition(Map record, Criterion criterion, Evaluator evaluator) throws Exception {
            SimpleCriterion simpleCriterion;
            try {
                simpleCriterion = (SimpleCriterion) criterion;
            } catch (ClassCastException cce) {
                throw new Exception("invalid Criterion for operator");
            }

            String s = (String) record.get(simpleCriterion.getFieldName());
            String substr = (String) simpleCriterion.getValue();
            if (s==null) return false;
            return s.endsWith(substr);
        }
    };
    public static Operator INotContains = new Operator() {
        public String getID() { return "iNotContains"; }
        public boolean condition(Map record, Criterion criterion, Evaluator evaluator) throws Exception {
            // Any exception from IContains, such as a field value that is no String, propagates
            // rather than being negated.
            return !IContains.condition(record, criterion, evaluator);
        }
    };
    public static Operator INotStartsWith = new Operator() {
        public String getID() { return "iNotStartsWith"; }
        public boolean condition(Map record, Criterion criterion, Evaluator evaluator) throws Exception {
            return !IStartsWith.condition(record, criterion, evaluator);
        }
    };
    public static Operator INotEndsWith = new Operator() {
        public String getID() { return "iNotEndsWith"; }
        public boolean condition(Map record, Criterion criterion, Evaluator evaluator) throws Exception {
            return !IEndsWith.condition(record, criterion, evaluator);
        }
    };
    public static Operator NotContains = new Operator() {
        public String getID() { return "notContains"; }
        public boolean condition(Map record, Criterion criterion, Evaluator evaluator) throws Exception {
            return !Contains.condition(record, criterion, evaluator);
        }
    };
    public static Operator NotStartsWith = new Operator() {
        public String getID() { return "notStartsWith"; }
        public boolean condition(Map record, Criterion criterion, Evaluator evaluator) throws Exception {
            return !StartsWith.condition(record, criterion, evaluator);
        }
    };
    public static Operator NotEndsWith = new Operator() {
        public String getID() { return "notEndsWith"; }
        public boolean condition(Map record, Criterion criterion, Evaluator evaluator) throws Exception {
            return !EndsWith.condition(record, criterion, evaluator);
        }
    };

    public static Operator IsNull = new Operator() {
        public String getID() { return "isNull"; }
        public boolean condition(Map record, Criterion criterion, Evaluator evaluator) throws Exception {
            IsNullCriterion nullCriterion;
            try {
                nullCriterion = (IsNullCriterion) criterion;
            } catch (ClassCastException cce) {
                throw new Exception("invalid Criterion for operator");
            }

            // Map.get returns null both for an absent key and for a stored null, so a field
            // missing from the record counts as null.
            Object o = record.get(nullCriterion.getFieldName());
            return o == null;
        }
    };
    public static Operator NotNull = new Operator() {
        public String getID() { return "notNull"; }
        public boolean condition(Map record, Criterion criterion, Evaluator evaluator) throws Exception {
            NotNullCriterion notNullCriterion;
            try {
                notNullCriterion = (NotNullCriterion) criterion;
            } catch (ClassCastException cce) {
                throw new Exception("invalid Criterion for operator");
            }

            // A field absent from the record fails here, for the same Map.get reason as isNull.
            Object o = record.get(notNullCriterion.getFieldName());
            return o != null;
        }
    };

    public static Operator Regexp = new Operator() {
        public String getID() { return "regexp"; }
        public boolean condition(Map record, Criterion criterion, Evaluator evaluator) throws Exception {
            SimpleCriterion simpleCriterion;
            try {
                simpleCriterion = (SimpleCriterion) criterion;
            } catch (ClassCastException cce) {
                throw new Exception("invalid Criterion for operator");
            }

            String s = (String) record.get(simpleCriterion.getFieldName());
            // The pattern is compiled on every call and before the null check, so an invalid
            // expression throws PatternSyntaxException even for a record whose field is null.
            Pattern re = Pattern.compile((String)simpleCriterion.getValue());
            if (s==null) return false;
            Matcher m = re.matcher(s);
            // find() succeeds on a match anywhere in the string, so the expression is unanchored
            // unless it uses ^ and $: "b" matches "abc".
            return m.find();
        }
    };

    public static Operator Iregexp = new Operator() {
        public String getID() { return "iregexp"; }
        public boolean condition(Map record, Criterion criterion, Evaluator evaluator) throws Exception {
            SimpleCriterion simpleCriterion;
            try {
                simpleCriterion = (SimpleCriterion) criterion;
            } catch (ClassCastException cce) {
                throw new Exception("invalid Criterion for operator");
            }

            String s = (String) record.get(simpleCriterion.getFieldName());
            // CASE_INSENSITIVE on its own folds only US-ASCII letters; apart from case this
            // matches exactly as regexp does.
            Pattern re = Pattern.compile((String)simpleCriterion.getValue(), Pattern.CASE_INSENSITIVE);
            if (s==null) return false;
            Matcher m = re.matcher(s);
            return m.find();
        }
    };

    public static Operator InSet = new Operator() {
        public String getID() { return "inSet"; }
        public boolean condition(Map record, Criterion criterion, Evaluator evaluator) throws Exception {
            SetCriterion setCriterion;
            try {
                setCriterion = (SetCriterion) criterion;
            } catch (ClassCastException cce) {
                throw new Exception("invalid Criterion for operator");
            }

            // A null field matches only a null member: isEqualToConfiguredValue then skips
            // conversion and isEqual compares null with null.
            Object o = record.get(setCriterion.getFieldName());
            // Each member is compared as equals compares, so an Integer field matches 5L and "5".
            for (Iterator i = setCriterion.getValues().iterator(); i.hasNext(); ) {
                Object member = i.next();
                // Members are turned into text and parsed back into the field's type. The loop
                // stops at the first match; an empty set returns false, so notInSet is true for
                // it.
                if (isEqualToConfiguredValue(o, member == null ? null : member.toString())) return true;
            }
            return false;
        }

    };
    public static Operator NotInSet = new Operator() {
        public String getID() { return "notInSet"; }

        public boolean condition(Map record, Criterion criterion, Evaluator evaluator) throws Exception {
            return !InSet.condition(record, criterion, evaluator);
        }
    };

// field-to-field operators compare the raw record values without type conversion
    public static Operator EqualsField = new Operator() {
        public String getID() { return "equalsField"; }

        public boolean condition(Map record, Criterion criterion, Evaluator evaluator) throws Exception {
            OtherFieldCriterion otherFieldCriterion;
            try {
                otherFieldCriterion = (OtherFieldCriterion) criterion;
            } catch (ClassCastException cce) {
                throw new Exception("invalid Criterion for operator");
            }
            Object value1 = record.get(otherFieldCriterion.getFieldName());
            Object value2 = record.get(otherFieldCriterion.getOtherFieldName());
            // Compares the raw objects with equals, so an Integer 5 and a Long 5 are unequal here,
            // although isEqual would compare them by value.
            return value1.equals(value2);
        }
    };
    public static Operator NotEqualField = new Operator() {
        public String getID() { return "notEqualField"; }
        public boolean condition(Map record, Criterion criterion, Evaluator evaluator) throws Exception {
            return !EqualsField.condition(record, criterion, evaluator);
        }
    };
    public static Operator And = new Operator() {
        public String getID() { return "and"; }
        public boolean condition(Map record, Criterion criterion, Evaluator evaluator) throws Exception {
            AndCriterion andCriterion;
            try {
                andCriterion = (AndCriterion) criterion;
            } catch (ClassCastException cce) {
                throw new Exception("invalid Criterion for operator");
            }

            // Each subcriterion is handed back to the evaluator and may itself be an and, or or
            // not, so nesting recurses through it. Evaluation stops at the first false, and an
            // empty list returns true.
            int numCriteria = andCriterion.getCriteria().size();
            for (int i=0; i<numCriteria; i++) {
                Criterion c = (Criterion) andCriterion.getCriteria().get(i);
                logDumpValue("And", "criterion", c);
                boolean returnCode=evaluator.evaluateCriterion(record, c);
                // Logs the index against the last index, e.g. "And 0/2" for the first of three
                // subcriteria.
                log.debug("And " + i + "/" + (numCriteria-1) + ": " + returnCode);
                if (! returnCode){ 
                    return false;
                }
            }
            return true;
        }
    };
    public static Operator Not = new Operator() {
        public String getID() { return "not"; }
        public boolean condition(Map record, Criterion criterion, Evaluator evaluator) throws Exception {
            NotCriterion notCriterion;
            try {
                notCriterion = (NotCriterion) criterion;
            } catch (ClassCastException cce) {
                throw new Exception("invalid Criterion for operator");
            }

            // A list of any other size, empty included, throws instead of being evaluated.
            if (notCriterion.getCriteria().size() != 1)
                throw new Exception("\"not\" criterion requres exactly one subcriterion");
            // Any exception from the subcriterion propagates as it is rather than being negated.
            boolean returnCode = ! evaluator.evaluateCriterion(record, (Criterion) notCriterion.getCriteria().get(0));
            log.debug("Not:" + returnCode);
            return returnCode;
        }
    };
    public static Operator Or = new Operator() {
        public String getID() { return "or"; }
        public boolean condition(Map record, Criterion criterion, Evaluator evaluator) throws Exception {
            OrCriterion orCriterion;
            try {
                orCriterion = (OrCriterion) criterion;
            } catch (ClassCastException cce) {
                throw new Exception("invalid Criterion for operator");
            }

            // Stops at the first true; an empty list returns false, the counterpart of and
            // returning true when empty.
            int numCriteria = orCriterion.getCriteria().size();
            for (int i=0; i<numCriteria; i++) {
                Criterion c = (Criterion) orCriterion.getCriteria().get(i);
                boolean returnCode=evaluator.evaluateCriterion(record, c);
                log.debug("Or " +i+"/"+ (numCriteria-1) +": "+ returnCode);
                if (returnCode){ 
                    return true;
                }
            }
            return false;
        }
    };
    
// the field values are compared as Comparables, without type conversion
    public static Operator GreaterThanField = new Operator() {
        public String getID() { return "greaterThanField"; }
        public boolean condition(Map record, Criterion criterion, Evaluator evaluator) throws Exception {
            OtherFieldCriterion otherFieldCriterion;
            try {
                otherFieldCriterion = (OtherFieldCriterion) criterion;
            } catch (ClassCastException cce) {
                throw new Exception("invalid Criterion for operator");
            }
            // No conversion happens, so both fields must hold mutually comparable types such as
            // two Integers or two Strings; a String "10" against a String "9" compares as text and
            // is the smaller.
            Comparable v1 = (Comparable)record.get(otherFieldCriterion.getFieldName());
            Comparable v2 = (Comparable)record.get(otherFieldCriterion.getOtherFieldName());
            return v1.compareTo(v2) > 0;
        }
    };
    public static Operator LessThanField = new Operator() {
        public String getID() { return "lessThanField"; }
        public boolean condition(Map record, Criterion criterion, Evaluator evaluator) throws Exception {
            OtherFieldCriterion otherFieldCriterion;
            try {
                otherFieldCriterion = (OtherFieldCriterion) criterion;
            } catch (ClassCastException cce) {
                throw new Exception("invalid Criterion for operator");
            }
            Comparable v1 = (Comparable)record.get(otherFieldCriterion.getFieldName());
            Comparable v2 = (Comparable)record.get(otherFieldCriterion.getOtherFieldName());
            return v1.compareTo(v2) < 0;
        }
    };
    public static Operator GreaterOrEqualField = new Operator() {
        public String getID() { return "greaterOrEqualField"; }
        public boolean condition(Map record, Criterion criterion, Evaluator evaluator) throws Exception {
            OtherFieldCriterion otherFieldCriterion;
            try {
                otherFieldCriterion = (OtherFieldCriterion) criterion;
            } catch (ClassCastException cce) {
                throw new Exception("invalid Criterion for operator");
            }
            Comparable v1 = (Comparable)record.get(otherFieldCriterion.getFieldName());
            Comparable v2 = (Comparable)record.get(otherFieldCriterion.getOtherFieldName());
            return v1.compareTo(v2) >= 0;
        }
    };
    public static Operator LessOrEqualField = new Operator() {
        public String getID() { return "lessOrEqualField"; }
        public boolean condition(Map record, Criterion criterion, Evaluator evaluator) throws Exception {
            OtherFieldCriterion otherFieldCriterion;
            try {
                otherFieldCriterion = (OtherFieldCriterion) criterion;
            } catch (ClassCastException cce) {
                throw new Exception("invalid Criterion for operator");
            }
            Comparable v1 = (Comparable)record.get(otherFieldCriterion.getFieldName());
            Comparable v2 = (Comparable)record.get(otherFieldCriterion.getOtherFieldName());
            return v1.compareTo(v2) <= 0;
        }
    };
    public static Operator ContainsField = new Operator() {
        public String getID() { return "containsField"; }
        public boolean condition(Map record, Criterion criterion, Evaluator evaluator) throws Exception {
            OtherFieldCriterion otherFieldCriterion;
            try {
                otherFieldCriterion = (OtherFieldCriterion) criterion;
            } catch (ClassCastException cce) {
                throw new Exception("invalid Criterion for operator");
            }
            String s1 = (String)record.get(otherFieldCriterion.getFieldName());
            String s2 = (String)record.get(otherFieldCriterion.getOtherFieldName());
            // Searches for the second field's text inside the first field's, case-sensitively; an
            // empty second field is contained in any first.
            return -1 != s1.indexOf(s2);
        }
    };
    public static Operator StartsWithField = new Operator() {
        public String getID() { return "startsWithField"; }
        public boolean condition(Map record, Criterion criterion, Evaluator evaluator) throws Exception {
            OtherFieldCriterion otherFieldCriterion;
            try {
                otherFieldCriterion = (OtherFieldCriterion) criterion;
            } catch (ClassCastException cce) {
                throw new Exception("invalid Criterion for operator");
            }
            String s1 = (String)record.get(otherFieldCriterion.getFieldName());
            String s2 = (String)record.get(otherFieldCriterion.getOtherFieldName());
            // Tests whether the first field begins with the second, not the reverse.
            return s1.startsWith(s2);
        }
    };
    public static Operator EndsWithField = new Operator() {
        public String getID() { return "endsWithField"; }
        public boolean condition(Map record, Criterion criterion, Evaluator evaluator) throws Exception {
            OtherFieldCriterion otherFieldCriterion;
            try {
                otherFieldCriterion = (OtherFieldCriterion) criterion;
            } catch (ClassCastException cce) {
                throw new Exception("invalid Criterion for operator");
            }
            String s1 = (String)record.get(otherFieldCriterion.getFieldName());
            String s2 = (String)record.get(otherFieldCriterion.getOtherFieldName());
            return s1.endsWith(s2);
        }
    };

    // introspect and grab the fields
    public static Map getDefaultOperatorMap() {
        // Keyed by getID(); the IDs shown are all distinct, so every Operator field gets its own
        // entry whatever order getDeclaredFields returns them in.
        HashMap m = new HashMap();
        try {
            // getDeclaredFields lists only this class's own fields, the Logger among them, which
            // the type test below skips.
            Field[] thisFields = DefaultOperators.class.getDeclaredFields();
            Class opClass = Operator.class;
            for (int i =0; i<thisFields.length; i++) {
                // Matches by declared type, so only fields declared as Operator or a subtype of it
                // are read.
                if (opClass.isAssignableFrom(thisFields[i].getType())) {
                    // get(null) works because these fields are static; a new Operator field added
                    // to this class is picked up with no separate registration step.
                    Operator o = (Operator) thisFields[i].get(null);
                    m.put(o.getID(), o);
                }
            }   
        } catch (Exception e) {
            // Any reflection failure is logged and the map built so far is returned, so a caller
            // can receive a partial map instead of an exception.
            Logger.global.warn("Exception "+  e.toString() +" at DefaultOperators.getDefaultOperatorMap(): "+ DataTools.getStackTrace(e));
        }
        return m;
    }
}
