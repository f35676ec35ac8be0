package io.dravefen.helper.config.parser;

import io.dravefen.helper.resolver.exception.PropertyNotSetException;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.apache.kafka.common.config.types.Password;

/**
 * Generic Kafka configurator parser.
 */
public class KafkaConfigParser {

    private KafkaConfigParser() {
        // Hidden private constructor
    }

    /**
     * Parse password configuration
     *
     * @param input        configuration map
     * @param key          main property key
     * @param fallbackKey  fallback property key
     * @param mandatory    set to true if mandatory property
     * @param defaultValue default password configuration value
     * @return parsed password configuration
     */
    public static Optional<Password> parsePasswordConfig(Map<?, ?> input, String key, String fallbackKey, boolean mandatory, String defaultValue) {

        // A null defaultValue becomes a Password wrapping null, which a mandatory lookup treats as
        // missing.
        return parsePasswordConfig(input, key, fallbackKey, mandatory, new Password(defaultValue));
    }

    /**
     * Parse password configuration
     *
     * @param input       configuration map
     * @param key         main property key
     * @param fallbackKey fallback property key
     * @param mandatory   set to true if mandatory property
     * @return parsed password configuration
     */
    public static Optional<Password> parsePasswordConfig(Map<?, ?> input, String key, String fallbackKey, boolean mandatory) {
        // The cast selects the Password overload; a bare null would be ambiguous between the
        // String and Password versions.
        return parsePasswordConfig(input, key, fallbackKey, mandatory, (Password) null);
    }

    /**
     * Parse password configuration
     *
     * @param input        configuration map
     * @param key          main property key
     * @param fallbackKey  fallback property key
     * @param mandatory    set to true if mandatory property
     * @param defaultValue default password configuration value
     * @return parsed password configuration
     */
    public static Optional<Password> parsePasswordConfig(Map<?, ?> input, String key, String fallbackKey, boolean mandatory, Password defaultValue) {
        // Lookup order is key, then fallbackKey, then the default. Only String or Password values
        // count; any other type, such as an Integer, is treated as absent.
        var value = input.get(key);
        if (value instanceof String) {
            return Optional.of(new Password((String) value));
        } else if (value instanceof Password) {
            return Optional.of((Password) value);
        }
        // A null fallbackKey skips the second lookup.
        if (Objects.nonNull(fallbackKey)) {
            value = input.get(fallbackKey);
            if (value instanceof String) {
                return Optional.of(new Password((String) value));
            } else if (value instanceof Password) {
                return Optional.of((Password) value);
            }
        }
        // Throws only when nothing was found and no usable default exists, meaning a null default
        // or a Password wrapping null. The exception names the main key, not the fallback.
        if (mandatory && (defaultValue == null || defaultValue.value() == null)) {
            throw new PropertyNotSetException(key);
        }
        if (defaultValue == null) {
            return Optional.empty();
        }
        // When not mandatory, a Password wrapping null is still returned as present.
        return Optional.of(defaultValue);
    }

}
