package io.dravefen.helper.resolver;

import java.util.Map;

/**
 * Resolve logical names to physical Kafka names and vice versa. Logical names
 * are what apps use to refer to topics and groups. Physical names are what the
 * underlying Kafka cluster uses to refer to the topic or group.
 */
public interface Resolver {
    /**
     * Fields declared in an interface are implicitly public, static and final, so every
     * implementation shares this value.
     */
    String DEFAULT_PREFIX = "default.";

    /**
     * Configure the resolver.
     *
     * @param config Configuration map
     * @throws ConfigurationException Thrown when any required configuration parameter is
     *                                not set or invalid.
     */
    void configure(Map<String, ?> config);

    /**
     * Resolve a logical topic name to a physical topic name.
     *
     * @param name Logical topic name
     * @return Physical topic name
     * @throws ResolveException Thrown when a topic name cannot be resolved according to
     *                          the pattern
     */
    String resolve(String name);

    /**
     * Resolve a physical Kafka topic name to a logical topic name.
     *
     * @param name Physical topic name
     * @return Logical topic name
     * @throws ResolveException Thrown when a topic name cannot be unresolved according
     *                          to the pattern
     */
    String unresolve(String name);

    /**
     * Return the context of a physical topic name. The context is a map of
     * key-value pairs that contain placeholder names and values from the topic
     * name.
     *
     * @param name Physical topic name
     * @return Returns a map with key-value pairs. Keys are placeholder names (without
     * "{}") as used in the pattern. Values are from the physical topic
     * name.
     * @throws PatternException Thrown when the physical topic name does not match the
     *                          regex pattern, or the regex pattern generated from the
     *                          pattern is invalid
     */
    Map<String, String> unresolveContext(String name);

    /**
     * Returns a logical topic name from a key-value map of
     * placeholder-value pairs.
     *
     * @param context Placeholder-value pairs for the placeholders used in the
     *                pattern
     * @return A logical topic name
     * @throws PatternException Thrown when a topic name cannot be resolved according to
     *                          the pattern
     */
    String getNameFromContext(Map<String, String> context);
}
