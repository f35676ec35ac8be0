/*
 * Static lookups of typed values from a raw config map, with an optional second key and a default.
 */
package io.dravefen.helper.config.parser;

import io.dravefen.helper.resolver.exception.PropertyNotSetException;

import java.util.Map;
import java.util.Objects;

public class ConfigParser {

    private ConfigParser() {}

    @SuppressWarnings("unchecked")
    public static <T> T parseConfig(Map<?, ?> input, String key, String fallbackKey, boolean mandatory, T defaultValue) {
        // A key mapped to null counts as absent, the same as a missing key.
        Object value = input.get(key);
        if(Objects.nonNull(value)) {
            // The cast is unchecked, so a value of another type, such as the string "true" asked
            // for as a Boolean, fails with ClassCastException in the typed wrapper that called
            // this.
            return (T) value;
        }

        if(Objects.nonNull(fallbackKey)) {
            Object fallbackValue = input.get(fallbackKey);
            if(fallbackValue != null) {
                return (T) fallbackValue;
            }
        }

        // A mandatory key with a non-null default never throws; for example, mandatory true with
        // default "x" returns "x" when both keys are absent.
        if (mandatory && defaultValue == null) {
            throw new PropertyNotSetException(key);
        }

        return defaultValue;
    }

    public static String parseStringConfig(Map<?, ?> input, String key, boolean mandatory, String defaultValue) {
        return parseStringConfig(input, key, null, mandatory, defaultValue);
    }

    public static String parseStringConfig(Map<?, ?> input, String key, String fallbackKey, boolean mandatory, String defaultValue) {
        return parseConfig(input, key, fallbackKey, mandatory, defaultValue);
    }

    public static Boolean parseBooleanConfig(Map<?, ?> input, String key, boolean mandatory, Boolean defaultValue) {
        return parseBooleanConfig(input, key, null, mandatory, defaultValue);
    }

    public static Boolean parseBooleanConfig(Map<?, ?> input, String key, String fallbackKey, boolean mandatory, Boolean defaultValue) {
        return parseConfig(input, key, fallbackKey, mandatory, defaultValue);
    }

}
