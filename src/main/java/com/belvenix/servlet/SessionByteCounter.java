package com.belvenix.servlet;

import com.belvenix.io.IByteCounter;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
* The byte counter of one multipart upload. Nothing reads upload progress, so none of the
* constructor's arguments is kept.
*/
public class SessionByteCounter implements IByteCounter {

    /**
     * Any arguments are accepted, including a negative contentLength, and none of them is checked.
     */
    public SessionByteCounter(HttpServletRequest request, long contentLength, String progressKey, List errors) {
    }
}
