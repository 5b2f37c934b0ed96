/*
 * Tests for Config: loading the global configuration from files and system properties with ${} and
 * $ENV{} expansion, keeping the previous global config when a reload throws, setting a field of a
 * configured class instance, getPath defaults that are not stored, subtree views that read only
 * their prefix, and rewriting a properties file by exact key. Tests that touch the global config
 * set system properties first and clear them in finally blocks, then reload, so later tests see a
 * configuration built without them.
 */
package com.belvenix.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.junit.Test;

public class ConfigTest {

    /**
     * Writes the text as UTF-8 into a new temporary properties file that is removed when the JVM
     * exits, so each test gets its own file.
     */
    private static File write(String text) throws Exception {
        File file = File.createTempFile("override", ".properties");
        file.deleteOnExit();
        FileOutputStream out = new FileOutputStream(file);
        out.write(text.getBytes("UTF-8"));
        out.close();
        return file;
    }

    @Test
    public void filesLoadInOrderWithInterpolationAndOverrides() throws Exception {
        // Each line exercises one form: a reference to another key, an environment variable, a
        // doubled backslash before ${, an escaped bare $, an $ENV default after a comma, a
        // reference that cannot be resolved, a comma list, a number, a boolean, and a
        // system.setProperty. prefix.
        File override = write("test.base: from-override\n"
                + "test.path: ${test.base}/sub\n"
                + "test.env: $ENV{PATH}\n"
                + "test.escaped: \\\\${test.base}\n"
                + "test.bare: pa\\\\$base\n"
                + "test.envDefault: $ENV{BELVENIX_UNSET_VARIABLE, fallback}\n"
                + "test.undefined: ${no.such.key}/x\n"
                + "test.list: a, b, c\n"
                + "test.count: 42\n"
                + "test.flag: true\n"
                + "test.cli: from-file\n"
                + "iscVersion: from-override\n"
                + "system.setProperty.belvenix.configtest: applied\n");
        // Both properties must be set before initGlobalConfig reads them: isc_config.override
        // names the extra file, and the isc_config: prefix sets one key directly.
        System.setProperty("isc_config.override", override.getPath());
        System.setProperty("isc_config:test.cli", "from-cli");
        try {
            Config config = Config.initGlobalConfig(true);
            assertEquals("from-override/sub", config.getString("test.path"));
            assertEquals(System.getenv("PATH"), config.getString("test.env"));
            assertEquals("${test.base}", config.getString("test.escaped"));
            assertEquals("fallback", config.getString("test.envDefault"));
            // a reference that cannot be resolved is left as written
            assertEquals("${no.such.key}/x", config.getString("test.undefined"));
            // The value "a, b, c" is split at the commas and the spaces around each item are
            // dropped.
            assertEquals(Arrays.asList("a", "b", "c"), config.getList("test.list", null));
            assertEquals(42, config.getInt("test.count", 0));
            // A key with no value answers the default passed in, here 7.
            assertEquals(7, config.getInt("test.missing", 7));
            assertTrue(config.getBoolean("test.flag", false));
            // framework.properties is loaded first, so a later file wins; -Disc_config: wins over every file
            assertEquals("from-override", config.getString("iscVersion"));
            assertEquals("from-cli", config.getString("test.cli"));
            // The system.setProperty. prefix is stripped and the rest, belvenix.configtest,
            // becomes a JVM property set during the load.
            assertEquals("applied", System.getProperty("belvenix.configtest"));
            // The subtree drops the "test." prefix, so the key test.base is read there as base.
            assertEquals("from-override", config.getSubtree("test").getString("base"));
            // the subtree answers what get() answers: an escaped $ is not expanded on the copy
            assertEquals("pa$base", config.getString("test.bare"));
            assertEquals("pa$base", config.getSubtree("test").getString("bare"));
            assertEquals("pa$base", new Hashtable(config.getSubtree("test")).get("bare"));
            // getString of a key with no value answers null.
            assertNull(config.getString("no.such.key"));
        } finally {
            // Clearing both properties and reloading keeps the override file and the command-line
            // key out of the global config of later tests.
            System.clearProperty("isc_config.override");
            System.clearProperty("isc_config:test.cli");
            Config.initGlobalConfig(true);
        }
    }

    @Test
    public void failedReloadKeepsThePreviousConfig() throws Exception {
        // Kept to compare by identity after the reload that is expected to fail.
        Config before = Config.getGlobal();
        // an empty system property name makes the load throw after the files were read
        System.setProperty("isc_config.override", write("test.partial: yes\nsystem.setProperty.: x\n").getPath());
        try {
            // Only an IllegalArgumentException is caught; the check below proves the global
            // reference is still the same object, so the test.partial value read before the
            // failure is not published.
            Config.initGlobalConfig(true);
        } catch (IllegalArgumentException e) {
        } finally {
            // Cleared so that no later reload reads the file that makes the load throw.
            System.clearProperty("isc_config.override");
        }
        assertSame(before, Config.getGlobal());
    }

    /**
     * Configured through its public field name, set from the key auto.name; setConfigPrefix does
     * nothing, so only the field assignment is tested.
     */
    public static class Auto implements IAutoConfigurable {
        public String name;
        public void setConfigPrefix(String configPrefix) {}
    }

    @Test
    public void getClassInstanceSetsAStringFieldToItsText() throws Exception {
        Map data = new HashMap();
        data.put("auto", Auto.class.getName());
        // "42" looks numeric, but the field is a String, so it must be set as text rather than
        // converted to a number.
        data.put("auto.name", "42");
        assertEquals("42", ((Auto) new Config(data).getClassInstance("auto")).name);
    }

    @Test
    public void getPathDoesNotKeepADefault() throws Exception {
        Config config = new Config();
        assertEquals("/a", config.getPath("dir", "/a"));
        // The default was answered but not stored, which is why the next call with "/b" answers
        // "/b" and not "/a".
        assertNull(config.get("dir"));
        assertEquals("/b", config.getPath("dir", "/b"));
    }

    @Test
    public void getSubtreeReadsOnlyTheKeysUnderItsPrefix() throws Exception {
        Map data = new HashMap();
        // In Java source "pa\\$user" is the text pa\$user, an escaped $ that the subtree answers
        // as pa$user.
        data.put("db.pass", "pa\\$user");
        data.put("db.user", "admin");
        data.put("app.missing", "${no.such.key}/x");
        // System.err is redirected to a buffer so that anything printed while reading can be
        // checked; the finally block restores it.
        PrintStream err = System.err;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setErr(new PrintStream(printed, true));
        try {
            Config subtree = new Config(data).getSubtree("db");
            assertEquals("pa$user", subtree.get("pass"));
            assertEquals("pa$user", new Hashtable(subtree).get("pass"));
        } finally {
            System.setErr(err);
        }
        // a value outside the prefix whose expansion fails is not read, so nothing is printed
        assertEquals("", printed.toString());
    }

    @Test
    public void persistPropertyRewritesTheFile() throws Exception {
        // The file holds a comment line that mentions changed, a longer key changed.language, and
        // port next to portal, so matching by prefix or substring would fail the check.
        File file = write("kept: 1\n# changed: set below\nchanged: old\nchanged.language: groovy\nport: 1\nportal: 2\n");
        Config.persistProperty("changed", "new", file.getPath());
        // A key that is not yet in the file is appended at its end, as the expected text shows.
        Config.persistProperty("added", "2", file.getPath());
        Config.deleteProperty("port", file.getPath());
        // only the line of exactly that key is replaced or removed; comments and longer keys stay
        String text = new String(Files.readAllBytes(file.toPath()), "UTF-8");
        assertEquals("kept: 1\n# changed: set below\nchanged: new\nchanged.language: groovy\nportal: 2\nadded: 2\n", text);
    }
}
