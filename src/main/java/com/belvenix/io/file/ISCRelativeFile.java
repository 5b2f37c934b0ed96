package com.belvenix.io.file;

import com.belvenix.datasource.DSRequest;
import com.belvenix.io.ISCFile;
import com.belvenix.log.Logger;

import java.io.IOException;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Delegates to the wrapped file, but keeps a reference to the parent, and strips off
 * leading and trailing parts of the file path to derive fileName.
 */
public class ISCRelativeFile extends ISCFile {

    private static Logger log = new Logger(ISCRelativeFile.class.getName());

    /**
     * The directory that relative names are measured from, and from which sibling files are looked
     * up.
     */
    protected ISCFile parent;

    public ISCRelativeFile(ISCFile parent, ISCFile child) {
        // The superclass is built with no request or path; every file operation goes through the
        // child stored as the delegate below.
        super((DSRequest)null, (String)null);

        if (parent == null) throw new IllegalStateException("parent cannot be null");
        if (child == null) throw new IllegalStateException("child cannot be null");

        this.parent = parent;
        this.delegate = child;
    }

    @Override
    public ISCRelativeFile getRelativeChild(Map<String, Object> values, DSRequest context) throws IOException {
        // The new child is looked up in the parent, not in this file, so results are siblings of
        // this file sharing the same parent.
        ISCFile child = parent.getChild(values, context);
        return new ISCRelativeFile(parent, child);
    }

    /**
     * Strips off the parent path, the preceding slash and the format and type extensions
     * to derive fileName.
     */
    @Override
    public Map<String, Object> readRelativeAttributes() throws Exception {
        Map<String, Object> childAttributes = delegate.readAttributes();

        if (childAttributes != null) {
            String parentPath = parent.getCanonicalPath();
            String childPath = delegate.getCanonicalPath();
            // If the child path does not start with the parent path, removeStart leaves it whole
            // and fileName becomes the full path minus extensions.
            String difference = StringUtils.removeStart(childPath, parentPath);
            String relativePath = StringUtils.removeStart(difference, "/");

            // Format is removed before type because the format is the last extension. For
            // "/root/a/b.ds.xml" under "/root", "a/b.ds.xml" becomes "a/b.ds" and then "a/b".
            String relativePathWithoutFormat = StringUtils.removeEnd(relativePath, "." + ((String) childAttributes.get("fileFormat")));
            // A null attribute gives the suffix ".null", which removeEnd only strips from a name
            // that ends that way.
            String relativePathWithoutTypeAndFormat = StringUtils.removeEnd(relativePathWithoutFormat, "." + ((String) childAttributes.get("fileType")));
            childAttributes.put("fileName", relativePathWithoutTypeAndFormat);
        }
        return childAttributes;
    }

}
