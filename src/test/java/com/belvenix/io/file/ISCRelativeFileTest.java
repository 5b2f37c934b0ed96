/*
 * Writes two small files into a temporary sub folder. It then resolves them through ISCFile
 * relative to the temporary root, checking the name, type and format read back and the sibling's
 * text.
 */
package com.belvenix.io.file;

import static org.junit.Assert.assertEquals;

import com.belvenix.io.ISCFile;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ISCRelativeFileTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The fileName "sub/a" with type ds and format xml maps to the file sub/a.ds.xml written by
     * the test.
     */
    private static Map<String, Object> name(String fileName) {
        Map<String, Object> values = new HashMap<String, Object>();
        values.put("fileName", fileName);
        values.put("fileType", "ds");
        values.put("fileFormat", "xml");
        return values;
    }

    @Test
    public void namesFilesRelativeToTheParentAndFindsSiblings() throws Exception {
        File dir = folder.newFolder("sub");
        for (String n : new String[] {"a", "b"}) {
            FileOutputStream out = new FileOutputStream(new File(dir, n + ".ds.xml"));
            out.write(("<" + n + "/>").getBytes("UTF-8"));
            out.close();
        }
        ISCFile parent = new ISCFile(folder.getRoot().getPath());

        ISCFile a = parent.getRelativeChild(name("sub/a"), null);
        Map<String, Object> attributes = a.readRelativeAttributes();
        assertEquals("sub/a", attributes.get("fileName"));
        assertEquals("ds", attributes.get("fileType"));
        assertEquals("xml", attributes.get("fileFormat"));

        // b is resolved from a, not from parent, yet "sub/b" still finds sub/b.ds.xml. The
        // relative name therefore resolves against the same root as a, not inside a's own folder.
        ISCFile b = a.getRelativeChild(name("sub/b"), null);
        assertEquals("sub/b", b.readRelativeAttributes().get("fileName"));
        assertEquals("<b/>", b.getAsString());
    }
}
