package com.belvenix.servlet;

import com.belvenix.io.IByteCounter;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
* The byte counter of one multipart upload: the request, its expected length, the key
* (the form's ID) under which its progress is known, and the errors list of the upload.
*/
public class SessionByteCounter implements IByteCounter {

    private HttpServletRequest request;
    private long contentLength;
    private String progressKey;
    private List errors;

    public SessionByteCounter(HttpServletRequest request, long contentLength, String progressKey, List errors) {
        this.request = request;
        this.contentLength = contentLength;
        this.progressKey = progressKey;
        this.errors = errors;
    }
}
