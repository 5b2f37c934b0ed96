package com.belvenix.auth;

import com.belvenix.servlet.RequestContext;

import java.security.Principal;

/**
* Resolves the user of a request when the container does not; installed on a request
* through <code>ISCHttpServletRequest.setPrincipalContext</code>.
*/
public interface IAuthenticator {

    /**
     * Declared to throw any Exception, so callers must handle failure.
     */
    Principal getUser(RequestContext context) throws Exception;
}
