/*
 * Adds records to the "item" DataSource through WebApp transactions, then fetches them with
 * criteria, sorting and paging, and checks the names that come back in order. The helpers build
 * the JSON by hand. item sends one operation and answers the raw response. add also asserts status
 * 0. criterion writes one AdvancedCriteria clause. names collects every name value in the answer.
 * All tests write into the same data source, so each gives its records a prefix of its own (crit5,
 * tms5, lst5), and its criteria select only those records.
 */
package com.belvenix.datasource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belvenix.WebApp;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/** Fetches on the example "item" DataSource, whose DMI returns every record: the server filters, sorts and pages. */
public class ServerFilterTest {

    /**
     * props is a JSON fragment of further request properties, such as values or criteria, already
     * quoted as JSON needs.
     */
    private static String item(String type, String props) throws Exception {
        return WebApp.transaction(WebApp.json(WebApp.operation("item", type, null, props)));
    }

    /**
     * quantity is an Object so that null can be passed; string concatenation writes it as the JSON
     * literal null, which adds a record with no quantity. The name is not escaped, so it must hold
     * no quote or backslash.
     */
    private static void add(String name, Object quantity) throws Exception {
        String answer = item("add", "\"values\":{\"name\":\"" + name + "\",\"quantity\":" + quantity + "}");
        assertTrue(answer, answer.contains("\"status\":0"));
    }

    /**
     * The pattern captures each "name":"..." value in the order it appears, so the list follows
     * the response's row order; any other key called name in the answer would be caught too.
     */
    private static List<String> names(String answer) {
        List<String> names = new ArrayList<String>();
        for (Matcher m = Pattern.compile("\"name\":\"([^\"]*)\"").matcher(answer); m.find(); ) names.add(m.group(1));
        return names;
    }

    /**
     * A null value leaves out the value key, as unary operators such as isNull need; a non-null
     * value is raw JSON, so strings must arrive already quoted.
     */
    private static String criterion(String field, String operator, String value) {
        return "{\"fieldName\":\"" + field + "\",\"operator\":\"" + operator + "\"" + (value == null ? "" : ",\"value\":" + value) + "}";
    }

    @Test
    public void advancedCriteriaSortAndPageApplyToWhatTheDmiReturns() throws Exception {
        // the date record is added before cherry, so only the name as second sort field puts them in order
        add("crit5 apple", 1500);
        add("crit5 Banana", 1200);
        add("crit5 date", null);
        add("crit5 cherry", null);
        add("crit5 elder", -3);
        add("crit5 fig", 1200);
        add("crit5 grape", 5000);
        add("other5 kiwi", 1300);
        add("crit5 honeydew", 4500);
        add("crit5 jujube", 1800);
        // Traced by quantity: iContains "CRIT5" drops other5 kiwi, and the not/inSet clause drops
        // grape at 5000. In the or group, isNull keeps date and cherry, between keeps Banana and
        // fig at 1200, greaterThan 4000 keeps honeydew, and equals keeps apple. Elder at -3 can
        // only match through lessThanField against id. Jujube at 1800 is expected to match no
        // branch.
        String criteria = "{\"_constructor\":\"AdvancedCriteria\",\"operator\":\"and\",\"criteria\":["
                + criterion("name", "iContains", "\"CRIT5\"") + ","
                + "{\"operator\":\"not\",\"criteria\":[" + criterion("quantity", "inSet", "[5000,7]") + "]},"
                + "{\"operator\":\"or\",\"criteria\":["
                + criterion("quantity", "isNull", null) + ","
                + "{\"fieldName\":\"quantity\",\"operator\":\"between\",\"min\":1000,\"max\":1400},"
                + criterion("quantity", "lessThanField", "\"id\"") + ","
                + criterion("quantity", "greaterThan", "4000") + ","
                + criterion("name", "equals", "\"crit5 apple\"") + "]}]}";
        // Sorted, the seven matches are cherry(0), date(1), honeydew(2), apple(3), Banana(4),
        // fig(5), elder(6). With startRow 1 and endRow 5, four names come back, rows 1 to 4, so
        // endRow is exclusive.
        String answer = item("fetch", "\"criteria\":" + criteria + ",\"sortBy\":[\"-quantity\",\"name\"],\"startRow\":1,\"endRow\":5");
        // matching, sorted: cherry, date (no quantity first), honeydew 4500, apple 1500, Banana 1200, fig 1200, elder -3
        assertEquals(answer, "[crit5 date, crit5 honeydew, crit5 apple, crit5 Banana]", names(answer).toString());
        // totalRows counts every match before paging: seven, not the four rows returned.
        assertTrue(answer, answer.contains("\"startRow\":1") && answer.contains("\"endRow\":5") && answer.contains("\"totalRows\":7"));
    }

    @Test
    public void simpleCriteriaFollowTheRequestsTextMatchStyle() throws Exception {
        // The three names differ in case and in where tms5 stands, so each text match style
        // selects a different subset.
        add("tms5 Alpha", 1);
        add("x tms5 beta", 2);
        add("TMS5 gamma", 3);
        // Each case is {textMatchStyle, or null for none sent; name value; expected names}. With
        // no style, "TMS5 ALPHA" still finds "tms5 Alpha". exact "tms5" finds nothing, startsWith
        // leaves out "x tms5 beta", and substring finds all three whatever the case.
        String[][] cases = {
                {null, "TMS5 ALPHA", "[tms5 Alpha]"},
                {"exact", "tms5", "[]"},
                {"startsWith", "tms5", "[tms5 Alpha, TMS5 gamma]"},
                {"substring", "TmS5", "[tms5 Alpha, x tms5 beta, TMS5 gamma]"}};
        for (String[] c : cases) {
            String config = c[0] == null ? "" : ",\"operationConfig\":{\"textMatchStyle\":\"" + c[0] + "\"}";
            // Sorting by quantity (1, 2, 3) fixes the order, so the expected lists can be compared
            // as strings.
            String answer = item("fetch", "\"criteria\":{\"name\":\"" + c[1] + "\"},\"sortBy\":\"quantity\"" + config);
            assertEquals(answer, c[2], names(answer).toString());
        }
    }

    @Test
    public void simpleCriteriaListsNullsNumbersAndDates() throws Exception {
        // The add helper can't set since, so this record is added directly with a date.
        String added = item("add", "\"values\":{\"name\":\"lst5 red\",\"quantity\":1,\"since\":\"2024-02-01\"}");
        assertTrue(added, added.contains("\"status\":0"));
        add("lst5 green", null);
        add("lst5 blue", 3);
        // Each case adds this list of its own three names, so the other criteria can't pick up
        // records that other tests added.
        String all = "\"name\":[\"lst5 red\",\"lst5 green\",\"lst5 blue\"]";
        // a list is "one of"; null matches no value only; a number the field can't parse matches nothing
        String[][] cases = {
                {"\"name\":[\"lst5 red\",\"lst5 blue\"]", "[lst5 red, lst5 blue]"},
                {all + ",\"quantity\":null", "[lst5 green]"},
                {all + ",\"quantity\":\"2.5\"", "[]"},
                {all + ",\"since\":\"2024-02-01\"", "[lst5 red]"}};
        for (String[] c : cases) {
            // The plain criteria object combines all of its keys, so a record must satisfy each
            // one.
            String answer = item("fetch", "\"criteria\":{" + c[0] + "},\"sortBy\":\"quantity\"");
            assertEquals(answer, c[1], names(answer).toString());
        }
    }
}
