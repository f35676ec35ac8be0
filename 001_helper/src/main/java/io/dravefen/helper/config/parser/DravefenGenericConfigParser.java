package io.dravefen.helper.config.parser;

/**
 * Relies entirely on the default parse logic in DravefenConfigParser.
 */
public class DravefenGenericConfigParser implements DravefenConfigParser {
    public DravefenGenericConfigParser() {

    }
}
