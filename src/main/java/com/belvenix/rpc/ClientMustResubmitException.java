package com.belvenix.rpc;

/** Thrown when the client has been asked to send its transaction again. */
public class ClientMustResubmitException extends Exception {

    /**
     * The message is passed unchanged to Exception as its detail message.
     */
    public ClientMustResubmitException(String message) {
        super(message);
    }
}
