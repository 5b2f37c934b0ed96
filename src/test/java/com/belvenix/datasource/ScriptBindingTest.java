/*
 * Runs Groovy operationBindings of a DataSource written from XML: scripts see criteria, values and
 * dataSource, and what they return becomes the answer's data. A failing script must report the
 * DataSource, the binding and the line within the whole definition text.
 */
package com.belvenix.datasource;

import static org.junit.Assert.assertTrue;

import com.belvenix.WebApp;

import org.junit.Test;

public class ScriptBindingTest {

    /**
     * Line positions inside this text matter: counting the <DataSource line as the first, "def x =
     * )" is the 25th line, which the unparsable check expects.
     */
    static final String DS = "<DataSource ID=\"scriptItem\">\n"
            + "  <fields>\n"
            + "    <field name=\"id\" type=\"integer\" primaryKey=\"true\"/>\n"
            + "    <field name=\"name\" type=\"text\"/>\n"
            + "    <field name=\"quantity\" type=\"integer\"/>\n"
            + "    <field name=\"source\" type=\"text\"/>\n"
            + "  </fields>\n"
            + "  <operationBindings>\n"
            + "    <operationBinding operationType=\"fetch\" language=\"groovy\">\n"
            + "      <script>\n"
            + "        [[id: 1, name: criteria.name, quantity: criteria.name.length(), source: dataSource.getID()]]\n"
            + "      </script>\n"
            + "    </operationBinding>\n"
            + "    <operationBinding operationType=\"add\" language=\"groovy\">\n"
            + "      <script>[id: 5, name: values.name.toUpperCase(), quantity: values.quantity * 10]</script>\n"
            + "    </operationBinding>\n"
            + "    <operationBinding operationType=\"fetch\" operationId=\"broken\" language=\"groovy\">\n"
            + "      <script>\n"
            + "        def ok = 1\n"
            + "        throw new IllegalStateException('broken on purpose')\n"
            + "      </script>\n"
            + "    </operationBinding>\n"
            + "    <operationBinding operationType=\"fetch\" operationId=\"unparsable\" language=\"groovy\">\n"
            + "      <script>\n"
            + "        def x = )\n"
            + "      </script>\n"
            + "    </operationBinding>\n"
            + "    <operationBinding operationType=\"fetch\" operationId=\"number\" language=\"groovy\"><script>42</script></operationBinding>\n"
            + "  </operationBindings>\n"
            + "</DataSource>\n";

    /**
     * Sends one operation on scriptItem; operationId comes before the type here, the reverse of
     * WebApp.operation's argument order.
     */
    static String operation(String operationId, String operationType, String payload) throws Exception {
        return WebApp.transaction(WebApp.json(WebApp.operation("scriptItem", operationType, operationId, payload)));
    }

    @Test
    public void scriptBindingAnswersWhatTheScriptComputes() throws Exception {
        // Each test writes the definition itself so it can run alone.
        WebApp.writeDataSource("scriptItem", DS);
        // The fetch script sets quantity to the name's length, "pen" giving 3, and source to
        // dataSource.getID().
        String fetched = operation("scriptItem_fetch", "fetch", "\"criteria\":{\"name\":\"pen\"}");
        assertTrue(fetched, fetched.contains("\"status\":0") && fetched.contains("\"quantity\":3") && fetched.contains("\"source\":\"scriptItem\""));

        // The add script answers CUP for "cup" and 4 * 10 = 40.
        String added = operation("scriptItem_add", "add", "\"values\":{\"name\":\"cup\",\"quantity\":4}");
        assertTrue(added, added.contains("\"status\":0") && added.contains("\"name\":\"CUP\"") && added.contains("\"quantity\":40"));

        // script text that the XML reader types as a number is run as text
        String number = operation("number", "fetch", "\"criteria\":{}");
        assertTrue(number, number.contains("\"status\":0") && number.contains("42"));
    }

    @Test
    public void failingScriptNamesTheDataSourceAndTheLineInItsDefinition() throws Exception {
        WebApp.writeDataSource("scriptItem", DS);
        String failed = operation("broken", "fetch", "\"criteria\":{}");
        // the throw is on line 20 of the definition
        assertTrue(failed, failed.contains("\"status\":-1") && failed.contains("DataSource scriptItem")
                && failed.contains("line 20") && failed.contains("broken on purpose"));
        // a script that does not compile: its line comes from the compiler's message
        failed = operation("unparsable", "fetch", "\"criteria\":{}");
        // The message gives the binding as operation type and operationId, fetch/unparsable,
        // before the line.
        assertTrue(failed, failed.contains("\"status\":-1") && failed.contains("DataSource scriptItem: fetch/unparsable, line 25"));
    }
}
