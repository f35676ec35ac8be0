package io.dravefen.helper.resolver.exception;

/**
 * Thrown when a topic or group name has already been resolved.
 */
public class AlreadyResolvedException extends ResolveException {
    /**
     * Extends ResolveException, so a handler that catches ResolveException also catches this.
     */
    public AlreadyResolvedException(String message) {
        super(message);
    }
}
