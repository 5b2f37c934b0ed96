package com.belvenix.servlet;

import com.belvenix.io.IByteCounter;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileItemFactory;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;

/**
* Makes the items of a multipart request ISCFileItems, kept in memory up to the default
* threshold and in the temporary directory beyond it.
*/
public class ISCFileItemFactory implements FileItemFactory {

    /** Nothing counts the bytes of an upload, so the counter is not kept. */
    public ISCFileItemFactory(IByteCounter byteCounter) {
    }

    public FileItem createItem(String fieldName, String contentType, boolean isFormField, String fileName) {
        // Every item, form fields included, is an ISCFileItem, which the casts in
        // ISCHttpServletRequest rely on. A null repository means the system temporary directory.
        return new ISCFileItem(fieldName, contentType, isFormField, fileName,
                               DiskFileItemFactory.DEFAULT_SIZE_THRESHOLD, null);
    }
}
