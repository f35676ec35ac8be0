package io.dravefen.helper.resolver.exception;

/**
 * Thrown when a topic or group name cannot be resolved to a physical or logical
 * topic or group name, or vice versa
 */
public class ResolveException extends ClientException {
    /**
     * Base type for resolution failures. The message is passed through unchanged.
     */
    public ResolveException(String message) {
        super(message);
    }
}
