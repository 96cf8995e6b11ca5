/*
 * The platform's unchecked exception, with or without a cause.
 */
package com.elveria.platform.common;

public class CZException extends RuntimeException {

    public CZException(String message) {
        super(message);
    }

    public CZException(String message, Throwable cause) {
        super(message, cause);
    }
}
