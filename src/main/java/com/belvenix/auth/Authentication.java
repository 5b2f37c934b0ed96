package com.belvenix.auth;

import com.belvenix.servlet.RequestContext;

/**
* Access to the authenticated user of a request.
*/
public class Authentication {

    /** The name of the request's user, as the container (or an IAuthenticator) knows it, or null. */
    public static String getUsername(RequestContext context) {
        // Under the servlet API this is null when the request has no authenticated user.
        return context.request.getRemoteUser();
    }
}
