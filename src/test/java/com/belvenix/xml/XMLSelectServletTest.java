package com.belvenix.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belvenix.WebApp;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;

public class XMLSelectServletTest {

    private static String select(String fileName, String selection, String outputType) throws Exception {
        String request = "<request><fileName>" + fileName + "</fileName><selection>" + selection + "</selection>"
                + "<outputType>" + outputType + "</outputType></request>";
        return WebApp.post("/belvenix/XMLSelect", "text/xml", request.getBytes("UTF-8"));
    }

    @Test
    public void answersTheSelectedNodesAsXmlOrScript() throws Exception {
        File file = new File("target/xmlselect/items.xml");
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(("<items><item id=\"1\"><name>nut</name></item><item id=\"2\"><name>bolt</name></item>"
                + "<item id=\"3\"><name>gear</name></item></items>").getBytes("UTF-8"));
        out.close();
        // fileName is relative to webRoot, which is src/main/webapp here
        String fileName = "../../../target/xmlselect/items.xml";

        String xml = select(fileName, "/items/item[@id&gt;1]", "XML");
        assertEquals("<?xml version='1.0' encoding='UTF-8'?><response><item id=\"2\"><name>bolt</name></item>"
                + "<item id=\"3\"><name>gear</name></item></response>", xml);

        String js = select(fileName, "/items/item[@id&gt;1]", "JS");
        assertEquals("{\"id\":2,\"name\":\"bolt\"}{\"id\":3,\"name\":\"gear\"}", js);

        String missing = select("no/such/file.xml", "/items", "XML");
        assertTrue(missing, missing.contains("XMLSelectServlet failed") && missing.contains("XML file not found: no/such/file.xml"));
    }
}
