/*
 * Resolver-side client exception that reports a missing mandatory property by name in a fixed
 * message.
 */
package io.dravefen.helper.resolver.exception;

public class PropertyNotSetException extends ClientException {
    public static final String MESSAGE_FORMAT = "Mandatory property is not set: %s";

    public PropertyNotSetException(String property) {
        super(String.format(MESSAGE_FORMAT, property));
    }
}
