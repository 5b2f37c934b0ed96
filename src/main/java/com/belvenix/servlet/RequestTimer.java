package com.belvenix.servlet;

import com.belvenix.log.Logger;

import javax.servlet.http.HttpServletRequest;

/**
* Times one request and logs its duration to the timing category when stopped.
*/
public class RequestTimer {

    private static Logger log = new Logger("com.belvenix.timing.Timing");

    private String uri;
    private long start;

    public RequestTimer(HttpServletRequest request) {
        // An included page is timed under its own URI, not under the URI of the request that
        // included it.
        uri = ServletTools.getCurrentRequestURI(request);
        start = System.currentTimeMillis();
    }

    public void stop() {
        // Wall-clock milliseconds since construction. Each call logs the time so far.
        log.debug("Request " + uri + " processed in " + (System.currentTimeMillis() - start) + "ms");
    }
}
