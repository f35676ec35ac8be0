package io.dravefen.helper.resolver;

/**
 * Resolves logical topic names to physical ones and back.
 */
public interface TopicResolver extends Resolver {

    /**
     * Resolve a logical topic name to a physical topic name.
     *
     * @param topic Logical topic name
     * @return Physical topic name
     */
    String resolveTopic(String topic);

    /**
     * Resolve a physical topic name to a logical topic name.
     *
     * @param topic Physical topic name
     * @return Logical topic name
     */
    String unresolveTopic(String topic);
}
