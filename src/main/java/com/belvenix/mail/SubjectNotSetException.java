package com.belvenix.mail;

/**
 * Thrown when a MailMessage is built with no subject.
 */
public class SubjectNotSetException extends Exception {

    /**
     * The message is passed straight to Exception; no cause is kept.
     */
    public SubjectNotSetException(String message) {
        super(message);
    }

}
