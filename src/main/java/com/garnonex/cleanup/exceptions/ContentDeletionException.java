/*
 * Checked exception for content deletion failures, carrying a message and an optional cause.
 */
package com.garnonex.cleanup.exceptions;

public class ContentDeletionException  extends Exception{
    public ContentDeletionException(String message) {
        super(message);
    }

    public ContentDeletionException(String message, Throwable cause) {
        super(message, cause);
    }

}
