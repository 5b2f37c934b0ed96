package com.belvenix.servlet;

/** Test helper: a class that the test configuration lists in RPCRequest.allowedClasses. */
public class RPCTarget {

    public String greet(String name) {
        return "hello " + name;
    }

    /**
     * Always throws, so a test can see how a failing target's exception is reported.
     */
    public String fail(String name) throws Exception {
        throw new IllegalStateException("target failed");
    }
}
