package com.belvenix.mail;

/**
 * Thrown when a MailMessage is built with no recipient.
 */
public class RecipientNotSetException extends Exception {

    /**
     * The message goes to Exception unchanged; no cause is attached.
     */
    public RecipientNotSetException(String message) {
        super(message);
    }

}
