/*
 * Unchecked exception for the discovery code, built from a message alone or from a message plus
 * the cause it wraps.
 */
package io.dravefen.helper.discovery.exception;

/**
 * Base of the discovery exceptions. Unchecked.
 */
public class DiscoveryException extends RuntimeException {

    public DiscoveryException(String message) {
        super(message);
    }

    public DiscoveryException(String message, Throwable cause) {
        super(message, cause);
    }
}
