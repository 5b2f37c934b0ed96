package com.belvenix.mail;

/**
 * Thrown when a MailMessage is built with no sender.
 */
public class SenderNotSetException extends Exception {

    /**
     * Only a message is taken; callers cannot attach a cause here.
     */
    public SenderNotSetException(String message) {
        super(message);
    }

}
