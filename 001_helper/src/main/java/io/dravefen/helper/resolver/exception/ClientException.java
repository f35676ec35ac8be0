package io.dravefen.helper.resolver.exception;

/**
 * Base of the resolver and configuration exceptions. Unchecked, so the config parsers throw it
 * without a throws clause.
 */
public class ClientException extends RuntimeException {

    public ClientException(String message) {
        super(message);
    }
}
