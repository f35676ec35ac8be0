package io.dravefen.helper.resolver.exception;

/**
 * Thrown when a configuration parameter has a null value when a non-null value
 * is required.
 */
public class ConfigurationException extends ClientException {
    public static final String MESSAGE_FORMAT = "Configuration exception: %s";

    public ConfigurationException(String message) {
        // The message is prefixed, so "x" becomes "Configuration exception: x".
        super(String.format(MESSAGE_FORMAT, message));
    }
}
