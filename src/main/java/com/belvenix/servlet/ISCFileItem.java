package com.belvenix.servlet;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.apache.commons.fileupload.disk.DiskFileItem;

/**
* An uploaded file (or form field) of a multipart request, carrying the validation errors
* found for it and the file name that the DSRequest gives it.
*/
public class ISCFileItem extends DiskFileItem {

    /**
     * Null until setErrors is called. parseRequest may store a caller's own list here, shared
     * rather than copied.
     */
    private List errors;
    private String fileName;

    public ISCFileItem(String fieldName, String contentType, boolean isFormField, String fileName,
                       int sizeThreshold, File repository) {
        super(fieldName, contentType, isFormField, fileName, sizeThreshold, repository);
    }

    public List getErrors() {
        return errors;
    }

    public void setErrors(List errors) {
        this.errors = errors;
    }

    /** The file name set by the DSRequest, else the one the client sent. */
    public String getName() {
        return fileName != null ? fileName : super.getName();
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    /** Nothing reads the short file name (the DSRequest sends it as <field>_filename), so it is not kept. */
    public void setShortFileName(String shortFileName) {
    }

    public InputStream getInputStream() {
        try {
            return super.getInputStream();
        } catch (IOException e) {
            // The IOException becomes unchecked so callers need no throws clause. The message uses
            // getName(), so it shows the DSRequest's file name when one is set.
            throw new RuntimeException("Cannot read uploaded file " + getName(), e);
        }
    }
}
