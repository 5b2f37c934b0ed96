package com.belvenix.store;

import com.belvenix.base.Config;
import com.belvenix.io.ISCFile;
import com.belvenix.util.DataTools;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Finds where the definition of a named structure is kept.  The configuration key
 * <code>project.&lt;type&gt;</code> (for example <code>project.datasources</code>) lists the
 * directories, comma-separated; a relative directory is taken from webRoot.  The definition
 * of <code>name</code> is the file <code>&lt;name&gt;.&lt;subDir&gt;.xml</code> in one of them.
 */
public class DataStructCache {

    /**
     * The directories that configuration names for this type, in their order, webRoot-relative
     * ones resolved.
     */
    private static List getInstanceDirs(String type) {
        Config config = Config.getGlobal();
        List dirs = new ArrayList();
        // The empty default makes a missing key yield no directories, so getInstanceDir returns
        // null.
        List configured = config.getList("project." + type, new ArrayList());
        for (Iterator i = configured.iterator(); i.hasNext(); ) {
            String dir = i.next().toString().trim();
            // Blank entries, such as the middle one in "a, ,b", are skipped.
            if (dir.length() == 0) continue;
            // With webRoot "/srv/app", the entry "ds" becomes "/srv/app/ds" before it is
            // canonicalized.
            if (DataTools.pathIsRelative(dir)) dir = config.getPath("webRoot") + "/" + dir;
            dirs.add(ISCFile.canonicalizePath(dir));
        }
        return dirs;
    }

    /**
     * The first configured directory that holds <code>&lt;name&gt;.&lt;subDir&gt;.xml</code>;
     * when none does, the first configured directory; null when the key names none.
     */
    public static String getInstanceDir(String name, String type, String subDir) {
        List dirs = getInstanceDirs(type);
        for (Iterator i = dirs.iterator(); i.hasNext(); ) {
            String dir = (String)i.next();
            // Order decides: an earlier directory shadows a later one that holds a file of the
            // same name.
            if (new ISCFile(dir + "/" + name + "." + subDir + ".xml").exists()) return dir;
        }
        // This fallback directory need not hold the file, so a caller reading from it must check
        // that the file exists.
        return dirs.isEmpty() ? null : (String)dirs.get(0);
    }
}
