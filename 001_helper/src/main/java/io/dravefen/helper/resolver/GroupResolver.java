package io.dravefen.helper.resolver;

/**
 * Resolves logical group names to physical ones and back.
 */
public interface GroupResolver extends Resolver {

    /**
     * Resolve a logical group name to a physical group name.
     *
     * @param group Logical group name
     * @return Physical group name
     */
    String resolveGroup(String group);

    /**
     * Resolve a physical group name to a logical group name.
     *
     * @param group Physical group name
     * @return Logical group name
     */
    String unresolveGroup(String group);
}
