/*
 * Checks includeFrom: relproduct's makerName field takes the name of the relmaker record that its
 * maker foreign key points to. Both definitions are written through WebApp and served by
 * RelatedDMI, which returns every record unfiltered, so the matching, sorting and output limits
 * seen in the answers come from the DataSource layer.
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

public class IncludeFromTest {

    /**
     * Writes a DataSource with the given field XML and RelatedDMI as its serverObject.
     */
    private static void write(String id, String fields) throws Exception {
        WebApp.writeDataSource(id, "<DataSource ID=\"" + id + "\"><fields>" + fields
                + "</fields><serverObject className=\"" + RelatedDMI.class.getName() + "\"/></DataSource>");
    }

    private static String fetch(String criteria) throws Exception {
        String answer = WebApp.transaction(WebApp.json(WebApp.operation("relproduct", "fetch", null, "\"criteria\":" + criteria)));
        assertTrue(answer, answer.contains("\"status\":0"));
        return answer;
    }

    /**
     * Collects every quoted string value of the field in answer order and returns the list's text,
     * e.g. "[anvil, rocket, spring]"; numeric values are not matched.
     */
    private static String values(String answer, String field) {
        List<String> values = new ArrayList<String>();
        for (Matcher m = Pattern.compile("\"" + field + "\":\"([^\"]*)\"").matcher(answer); m.find(); ) values.add(m.group(1));
        return values.toString();
    }

    @Test
    public void includeFromFieldTakesTheRelatedRecordsValue() throws Exception {
        write("relmaker", "<field name=\"id\" type=\"integer\" primaryKey=\"true\"/><field name=\"name\" type=\"text\"/>");
        write("relproduct", "<field name=\"id\" type=\"integer\" primaryKey=\"true\"/><field name=\"title\" type=\"text\"/>"
                + "<field name=\"maker\" type=\"integer\" foreignKey=\"relmaker.id\"/>"
                + "<field name=\"makerName\" includeFrom=\"relmaker.name\"/>");
        // without sortBy; then with criteria on the included field and a descending sort
        String all = fetch("{}");
        // Records come in DMI order; maker ids 1, 2, 1 give makerName values from relmaker records
        // 1, 2, 1.
        assertEquals(all, "[anvil, rocket, spring][Acme, Globex, Acme]", values(all, "title") + values(all, "makerName"));
        // Lower-case criteria on the included field still match, and "-title" sorts descending.
        String acme = fetch("{\"makerName\":\"acme\"},\"sortBy\":[\"-title\"]");
        assertEquals(acme, "[spring, anvil][Acme, Acme]", values(acme, "title") + values(acme, "makerName"));
        // a related field named by "dsName.fieldName" next to another criterion; a criteria key that is no field under outputs
        String globex = fetch("{\"relmaker.name\":\"Globex\",\"id\":11,\"title\":\"rocket\"}");
        assertEquals(globex, "[rocket]", values(globex, "title"));
        String spring = fetch("{\"title\":\"spring\",\"note\":null},\"outputs\":\"title\"");
        assertEquals(spring, "[spring]", values(spring, "title"));
    }
}
