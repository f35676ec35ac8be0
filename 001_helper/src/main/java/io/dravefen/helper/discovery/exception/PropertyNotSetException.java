/*
 * Discovery exception that names a missing required property, with the name formatted into a fixed
 * message.
 */
package io.dravefen.helper.discovery.exception;

public class PropertyNotSetException extends DiscoveryException {

    static final String MESSAGE_FORMAT = "Obligatory property: %s is not set.";

    public PropertyNotSetException(String property) {
        super(String.format(MESSAGE_FORMAT, property));
    }


}
