/*
 * Stand-in for the Facebook SDK's FacebookException; it also carries a failed Graph request's error.
 */
package com.facebook;

public class FacebookException extends RuntimeException {

    public FacebookException(String message, Throwable cause) {
        super(message, cause);
    }
}
