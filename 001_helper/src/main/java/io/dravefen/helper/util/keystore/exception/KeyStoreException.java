/*
 * Unchecked exception for keystore failures that carries a message only and no cause.
 */
package io.dravefen.helper.util.keystore.exception;

public class KeyStoreException extends RuntimeException {

    public KeyStoreException(String message) {
        super(message);
    }
}
