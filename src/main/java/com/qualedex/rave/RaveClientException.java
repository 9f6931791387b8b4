package com.qualedex.rave;

/**
 * Exceptions thrown by the client
 * 
 * Transformer configuration errors are wrapped in IllegalStateException
 *
 */
public class RaveClientException extends RuntimeException {
    /**
     * Unchecked, so callers of the client methods need not declare or catch it.
     */
    public RaveClientException() {
    }

    public RaveClientException(String message, Throwable cause) {
        super(message, cause);
    }

    public RaveClientException(String message) {
        super(message);
    }

    public RaveClientException(Throwable cause) {
        super(cause);
    }
}
