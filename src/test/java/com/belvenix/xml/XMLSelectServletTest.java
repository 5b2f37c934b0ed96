/*
 * Tests the XML select servlet by posting XML requests to /belvenix/XMLSelect through WebApp.post
 * and comparing the response text. A helper builds each request; the test writes a sample file
 * under the web root, then checks XML and JS output, a missing file, and a name whose ".."
 * segments would leave the web root.
 */
package com.belvenix.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belvenix.WebApp;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class XMLSelectServletTest {

    private static String select(String fileName, String selection, String outputType) throws Exception {
        // Values are joined without escaping, so a selection must arrive already XML-escaped, as
        // in "&gt;" for ">".
        String request = "<request><fileName>" + fileName + "</fileName><selection>" + selection + "</selection>"
                + "<outputType>" + outputType + "</outputType></request>";
        return WebApp.post("/belvenix/XMLSelect", "text/xml", request.getBytes("UTF-8"));
    }

    @Test
    public void answersTheSelectedNodesAsXmlOrScript() throws Exception {
        byte[] items = ("<items><item id=\"1\"><name>nut</name></item><item id=\"2\"><name>bolt</name></item>"
                + "<item id=\"3\"><name>gear</name></item></items>").getBytes("UTF-8");
        // This copy lies outside the web root and is the target of the final ".." check.
        File outside = new File("target/xmlselect/items.xml");
        outside.getParentFile().mkdirs();
        Files.write(outside.toPath(), items);
        // fileName is relative to webRoot, which is src/main/webapp here
        File file = File.createTempFile("items", ".xml", new File("src/main/webapp"));
        try {
            Files.write(file.toPath(), items);
            String xml = select(file.getName(), "/items/item[@id&gt;1]", "XML");
            assertEquals("<?xml version='1.0' encoding='UTF-8'?><response><item id=\"2\"><name>bolt</name></item>"
                    + "<item id=\"3\"><name>gear</name></item></response>", xml);

            String js = select(file.getName(), "/items/item[@id&gt;1]", "JS");
            // Each selected node becomes one JSON object with no separator between objects.
            assertEquals("{\"id\":2,\"name\":\"bolt\"}{\"id\":3,\"name\":\"gear\"}", js);
        } finally {
            // Deleting in finally keeps a failed assertion from leaving the file in the source
            // tree.
            file.delete();
        }

        String missing = select("no/such/file.xml", "/items", "XML");
        assertTrue(missing, missing.contains("XMLSelectServlet failed") && missing.contains("XML file not found: no/such/file.xml"));
        // a name is read under webRoot, also one whose ".." would lead out of it
        String kept = select("../../../target/xmlselect/items.xml", "/items", "XML");
        // The leading ".." segments are gone from the reported name, so the copy written earlier
        // is not found.
        assertTrue(kept, kept.contains("XML file not found: target/xmlselect/items.xml"));
    }
}
