package com.belvenix.io;

import com.belvenix.datasource.DSRequest;
import com.belvenix.io.file.ISCRelativeFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import javax.servlet.ServletContext;

/**
 * A file named by a path.  The path is one of:
 * <ul>
 * <li>a path in the file system;</li>
 * <li>a path under <code>__USE_CONTAINER__</code>, read through the ServletContext (a war
 * that is not unpacked), e.g. <code>__USE_CONTAINER__/WEB-INF/classes/server.properties</code>;</li>
 * <li>a URL (<code>jar:file:...!/name</code>), as the class loader hands out resources.</li>
 * </ul>
 * When <code>delegate</code> is set, every operation goes to the delegate.
 */
public class ISCFile {

    public static final String CONTAINER_PREFIX = "__USE_CONTAINER__";

    /** Set by BaseServlet at start; reads container paths. */
    public static ServletContext servletContext;

    protected ISCFile delegate;

    private String path;

    public ISCFile(String path) {
        // Canonicalized once here, so every other method sees forward slashes only.
        this.path = path == null ? null : canonicalizePath(path);
    }

    /**
     * A file for the given request; the request plays no part in finding a plain file.
     */
    public ISCFile(DSRequest dsRequest, String path) {
        // The request plays no part in finding the file.
        this(path);
    }

    public static ISCFile newInstance(String path) {
        return new ISCFile(path);
    }

    /**
     * Forward slashes only, no doubled slashes, and "." and ".." segments resolved; a leading
     * "..", the container prefix and a leading "//" (a network path) are kept. A URL is left
     * as it is.
     */
    public static String canonicalizePath(String path) {
        if (path == null || isURL(path)) return path;
        path = path.replace('\\', '/');
        boolean absolute = path.startsWith("/");
        LinkedList<String> out = new LinkedList<String>();
        for (String part : path.split("/")) {
            // Empty parts (from "//" or a trailing "/") and "." are dropped.
            if (part.length() == 0 || part.equals(".")) continue;
            // ".." removes the part before it unless there is none, that part is itself "..", or
            // it is the container prefix. So "a/./b/../c" gives "a/c", and "../../x" stays as it
            // is.
            if (part.equals("..") && !out.isEmpty() && !out.getLast().equals("..")
                    && !out.getLast().equals(CONTAINER_PREFIX)) {
                out.removeLast();
            } else if (!(part.equals("..") && absolute && out.isEmpty())) {
                out.add(part);
            }
        }
        StringBuilder sb = new StringBuilder();
        // With the slash added for absolute, a network path keeps both slashes: "\\\\srv\\share"
        // gives "//srv/share".
        if (path.startsWith("//")) sb.append("/");
        if (absolute) sb.append("/");
        for (int i = 0; i < out.size(); i++) {
            if (i > 0) sb.append("/");
            sb.append(out.get(i));
        }
        return sb.toString();
    }

    public static boolean isContainerIOPath(String path) {
        return path != null && path.startsWith(CONTAINER_PREFIX);
    }

    /** A scheme of two or more letters, so that a Windows drive ("C:") is not taken for one. */
    private static boolean isURL(String path) {
        // "C:/x" has a one-letter scheme and is a path; "file:/x" and "jar:file:..." are URLs.
        return path.matches("(?s)[A-Za-z][A-Za-z0-9+.-]+:.*");
    }

    /** The path inside the web application of a container path. */
    private String containerPath() {
        // "__USE_CONTAINER__/WEB-INF/x" gives "/WEB-INF/x". A missing leading slash is added.
        String p = path.substring(CONTAINER_PREFIX.length());
        return p.startsWith("/") ? p : "/" + p;
    }

    public boolean exists() {
        if (delegate != null) return delegate.exists();
        if (path == null) return false;
        try {
            if (isContainerIOPath(path)) {
                // Container paths never exist while servletContext is unset.
                return servletContext != null && servletContext.getResource(containerPath()) != null;
            }
            if (isURL(path)) {
                // A URL exists if it can be opened. Any IOException, including a malformed URL,
                // gives false.
                InputStream is = new URL(path).openStream();
                is.close();
                return true;
            }
        } catch (IOException e) {
            return false;
        }
        return new File(path).exists();
    }

    public InputStream getInputStream() throws IOException {
        if (delegate != null) return delegate.getInputStream();
        if (path == null) throw new IOException("No path");
        if (isContainerIOPath(path)) {
            InputStream is = servletContext == null ? null : servletContext.getResourceAsStream(containerPath());
            // A missing resource is an IOException, never a null stream.
            if (is == null) throw new IOException("Not found in the web application: " + path);
            return is;
        }
        if (isURL(path)) return new URL(path).openStream();
        return new FileInputStream(path);
    }

    /** The whole content, read as UTF-8. */
    public String getAsString() throws IOException {
        if (delegate != null) return delegate.getAsString();
        InputStream is = getInputStream();
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            com.belvenix.util.IOUtil.copyStreams(is, out);
            // Always decoded as UTF-8, whatever the file's encoding.
            return out.toString("UTF-8");
        } finally {
            // The stream is closed even when the copy fails.
            is.close();
        }
    }

    /**
     * The file system's canonical path of a plain file; for a container path or a URL, the path
     * as given (canonicalized).
     */
    public String getCanonicalPath() {
        if (delegate != null) return delegate.getCanonicalPath();
        if (path == null || isContainerIOPath(path) || isURL(path)) return path;
        try {
            // Canonicalized again because File.getCanonicalPath may return backslashes on Windows.
            return canonicalizePath(new File(path).getCanonicalPath());
        } catch (IOException e) {
            // When the file system cannot resolve the path, the path as given is returned.
            return path;
        }
    }

    /**
     * fileName (the name without its extensions), fileType and fileFormat (the last two
     * extensions: "ds" and "xml" of "a.ds.xml"); null when the file does not exist.
     */
    public Map<String, Object> readAttributes() throws Exception {
        if (delegate != null) return delegate.readAttributes();
        if (!exists()) return null;
        String name = getCanonicalPath();
        name = name.substring(name.lastIndexOf('/') + 1);
        // "x.y.ds.xml" gives fileName "x.y", fileType "ds" and fileFormat "xml". ".hidden" gives
        // fileFormat "hidden" and an empty fileName.
        String[] parts = name.split("\\.");
        Map<String, Object> attributes = new HashMap<String, Object>();
        String fileName = name;
        if (parts.length > 1) {
            attributes.put("fileFormat", parts[parts.length - 1]);
            fileName = name.substring(0, name.length() - parts[parts.length - 1].length() - 1);
        }
        if (parts.length > 2) {
            attributes.put("fileType", parts[parts.length - 2]);
            fileName = fileName.substring(0, fileName.length() - parts[parts.length - 2].length() - 1);
        }
        attributes.put("fileName", fileName);
        return attributes;
    }

    /** Same as readAttributes(); ISCRelativeFile makes fileName relative to its parent. */
    public Map<String, Object> readRelativeAttributes() throws Exception {
        return readAttributes();
    }

    /**
     * The file in this directory named by the values fileName, fileType and fileFormat
     * (the reverse of readAttributes): {fileName: "a/b", fileType: "ds", fileFormat: "xml"}
     * names "a/b.ds.xml".
     */
    public ISCFile getChild(Map<String, Object> values, DSRequest context) throws IOException {
        if (delegate != null) return delegate.getChild(values, context);
        Object fileName = values == null ? null : values.get("fileName");
        // Null values, or no fileName, is an IOException.
        if (fileName == null) throw new IOException("No fileName given for a file in " + path);
        String name = fileName.toString();
        // fileType and fileFormat are optional: {fileName: "a", fileFormat: "xml"} names "a.xml".
        if (values.get("fileType") != null) name += "." + values.get("fileType");
        if (values.get("fileFormat") != null) name += "." + values.get("fileFormat");
        // The constructor canonicalizes the joined path, so a doubled slash collapses and "a/b"
        // nests.
        return new ISCFile(context, path + "/" + name);
    }

    /** The child named by values, as a file relative to this directory. */
    public ISCFile getRelativeChild(Map<String, Object> values, DSRequest context) throws IOException {
        return new ISCRelativeFile(this, getChild(values, context));
    }

    public String toString() {
        // Null when the file was made with a null path.
        return delegate != null ? delegate.toString() : path;
    }
}
