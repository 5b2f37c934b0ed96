/*
 * Tests Evaluator against one fixed record: typed comparisons that convert the operand to the
 * record value's type, text, null and field-to-field operators, and logical and unknown operators.
 * Each criterion is written with single quotes, turned into JSON, parsed by parseAdvancedCriteria
 * and then evaluated; check runs every ;-separated criterion and names it in the failure message.
 */
package com.belvenix.criteria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.belvenix.criteria.criterion.SimpleCriterion;
import com.belvenix.js.JSTranslater;

import java.math.BigDecimal;
import java.util.GregorianCalendar;
import java.util.Map;

import org.junit.Test;

/** Criteria as a client sends them (JSON, so numbers arrive as Long and Double) evaluated against one record. */
public class EvaluatorTest {

    /**
     * Parsed from JSON, so n and o hold the Long 5, d holds the Double 2.5, and nul is present
     * with a null value; the static block adds a BigDecimal, an Integer and a Date.
     */
    private static final Map RECORD = (Map) new JSTranslater().fromJS(
            "{\"n\":5,\"o\":5,\"d\":2.5,\"s\":\"Hello\",\"t\":\"ell\",\"b\":true,\"nul\":null}");

    static {
        // values a DMI may answer: a BigDecimal, an int bean property, a date
        RECORD.put("big", new BigDecimal("1.50"));
        // An int autoboxes to Integer, unlike the JSON numbers, which arrive as Long, so inSet on
        // i checks that the Longs 5 and 7 still match the Integer 5.
        RECORD.put("i", 5);
        // GregorianCalendar months start at 0, so month 1 is February and the date is 2024-02-10,
        // the text the equals criterion on at uses.
        RECORD.put("at", new GregorianCalendar(2024, 1, 10).getTime());
    }

    private static boolean matches(String criterion) throws Exception {
        // Every ' becomes ", so a value in these criteria cannot contain an apostrophe.
        Map raw = (Map) new JSTranslater().fromJS(criterion.replace('\'', '"'));
        return new Evaluator().valuesMatchCriteria(RECORD, Evaluator.parseAdvancedCriteria(raw));
    }

    /** Each of the ;-separated criteria evaluates to expected. */
    private static void check(boolean expected, String criteria) throws Exception {
        // Splitting at ; means no single criterion may contain a ;.
        for (String criterion : criteria.split(";")) assertEquals(criterion, expected, matches(criterion));
    }

    @Test
    public void typedOperandsAreComparedInTheRecordValuesType() throws Exception {
        // For example, '5' equals the Long 5; 1.5 equals the BigDecimal 1.50, so the comparison is
        // by numeric value; d 2.5 lies between 2 and 3.0; n between with only a max of 9 matches
        // because 5 < 9; 'Hello' given as a single value, not a list, matches inSet.
        check(true, "{'fieldName':'n','operator':'equals','value':5};{'fieldName':'n','operator':'equals','value':'5'};"
                + "{'fieldName':'d','operator':'equals','value':2.5};{'fieldName':'b','operator':'equals','value':true};"
                + "{'fieldName':'n','operator':'notEqual','value':6};{'fieldName':'n','operator':'greaterThan','value':4.5};"
                + "{'fieldName':'n','operator':'greaterOrEqual','value':5};"
                + "{'fieldName':'n','operator':'betweenInclusive','min':1,'max':5};"
                + "{'fieldName':'d','operator':'between','min':2,'max':3.0};{'fieldName':'d','operator':'between','min':'2','max':'3'};"
                + "{'fieldName':'n','operator':'inSet','value':[4,5]};{'fieldName':'n','operator':'notInSet','value':[4]};"
                + "{'fieldName':'s','operator':'inSet','value':'Hello'};{'fieldName':'big','operator':'equals','value':1.5};"
                + "{'fieldName':'i','operator':'inSet','value':[5,7]};{'fieldName':'at','operator':'equals','value':'2024-02-10'};"
                + "{'fieldName':'at','operator':'lessThan','value':'2024-03-01'};{'fieldName':'n','operator':'between','max':9};"
                + "{'fieldName':'d','operator':'betweenInclusive','min':2.5};{'fieldName':'s','operator':'between','max':'Z'}");
        // between excludes its bounds; a missing min or max leaves that end open
        check(false, "{'fieldName':'b','operator':'equals','value':false};{'fieldName':'n','operator':'lessThan','value':5};"
                + "{'fieldName':'n','operator':'between','min':1,'max':5};{'fieldName':'n','operator':'between','min':5,'max':9};"
                + "{'fieldName':'n','operator':'inSet','value':[4,6]};{'fieldName':'nul','operator':'lessOrEqual','value':5};"
                + "{'fieldName':'i','operator':'notInSet','value':[5,7]};{'fieldName':'at','operator':'greaterThan','value':'2024-03-01'};"
                + "{'fieldName':'n','operator':'between','min':'6'}");
    }

    @Test
    public void textNullAndFieldToFieldRules() throws Exception {
        // For example, iContains 'ELL' matches Hello regardless of case; isNull matches a field
        // the record lacks; equalsField compares n with o, both 5; containsField finds t's 'ell'
        // in s's 'Hello'; the not of iContains on a null field matches.
        check(true, "{'fieldName':'s','operator':'iContains','value':'ELL'};{'fieldName':'s','operator':'iStartsWith','value':'he'};"
                + "{'fieldName':'s','operator':'regexp','value':'^H.l+o$'};{'fieldName':'missing','operator':'isNull'};"
                + "{'operator':'not','criteria':[{'fieldName':'nul','operator':'iContains','value':'x'}]};"
                + "{'fieldName':'nul','operator':'iNotContains','value':'x'};{'fieldName':'nul','operator':'notEndsWith','value':'x'};"
                + "{'fieldName':'n','operator':'equalsField','value':'o'};{'fieldName':'s','operator':'containsField','value':'t'};"
                + "{'fieldName':'n','operator':'lessOrEqualField','value':'o'}");
        // equals and contains are case-sensitive; a null value matches no text operator, so its negations match
        check(false, "{'fieldName':'s','operator':'equals','value':'hello'};{'fieldName':'s','operator':'contains','value':'ELL'};"
                + "{'fieldName':'nul','operator':'iContains','value':'x'};{'fieldName':'nul','operator':'notNull'};"
                + "{'fieldName':'n','operator':'lessThanField','value':'o'};{'fieldName':'nul','operator':'equalsField','value':'n'}");
        // Called directly with a null third argument: a null field value answers false from regexp
        // rather than throwing.
        assertFalse(DefaultOperators.Regexp.condition(RECORD, new SimpleCriterion("nul", "regexp", "x"), null));
    }

    @Test
    public void logicalOperatorsAndUnknownOperators() throws Exception {
        // An empty and matches; the nested or matches because iEndsWith 'LO' finds Hello although
        // n is not null.
        check(true, "{'operator':'and','criteria':[]};{'operator':'and','criteria':[{'operator':'or','criteria':["
                + "{'fieldName':'n','operator':'isNull'},{'fieldName':'s','operator':'iEndsWith','value':'LO'}]}]}");
        // not takes exactly one criterion; an unknown operator inside and/or fails that criterion
        check(false, "{'operator':'or','criteria':[]};"
                + "{'operator':'not','criteria':[{'fieldName':'n','operator':'isNull'},{'fieldName':'n','operator':'isNull'}]};"
                + "{'operator':'or','criteria':[{'fieldName':'n','operator':'bogus','value':5}]}");
        // At the top level an unknown operator throws with "Invalid operator", whereas inside or
        // it only fails that criterion.
        try {
            matches("{'fieldName':'n','operator':'bogus','value':5}");
            fail("an unknown top-level operator is evaluated");
        } catch (Exception e) {
            assertTrue(e.getMessage(), e.getMessage().contains("Invalid operator"));
        }
    }
}
