package com.qualedex.rave;

/**
 * Thrown when we receive a 401 error
 * 
 * This will occur if the credentials are invalid
 */
public class RaveClientUnauthorizedException extends RaveClientException {
    

    /**
     * Subclass of RaveClientException, so a handler catching the parent also receives this.
     */
    public RaveClientUnauthorizedException() {
        super();
    }

    /**
     * Raised by getResponseEntity when the server answers 401.
     */
    public RaveClientUnauthorizedException(String message, Throwable cause) {
        super(message, cause);
    }

    public RaveClientUnauthorizedException(String message) {
        super(message);
    }

    public RaveClientUnauthorizedException(Throwable cause) {
        super(cause);
    }

}
