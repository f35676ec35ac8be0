/*
 * Discovery exception for a failed configuration fetch. It is built either from a ready message,
 * or from a URL plus the exception that caused the failure.
 */
package io.dravefen.helper.discovery.exception;

public class ConfigurationFetchFailedException extends DiscoveryException {

    /**
     * %n gives the platform line separator, so the URL is printed on its own line.
     */
    static final String MESSAGE_FORMAT = "An error occurred trying to fetch the configuration.%nUrl used: %s";

    public ConfigurationFetchFailedException(String message) {
        super(message);
    }

    public ConfigurationFetchFailedException(String url, Exception originalException) {
        super(String.format(MESSAGE_FORMAT, url), originalException);
    }
}
