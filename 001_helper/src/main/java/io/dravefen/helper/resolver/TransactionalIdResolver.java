package io.dravefen.helper.resolver;

/**
 * Resolves logical transactional id names to physical ones and back.
 */
public interface TransactionalIdResolver extends Resolver {

    /**
     * Resolve a logical transactional id name to a physical transactional id name.
     *
     * @param transactionalId Logical transactional id name
     * @return Physical transactional id name
     */
    String resolveTransactionalId(String transactionalId);

    /**
     * Resolve a physical transactional id name to a logical transactional id name.
     *
     * @param transactionalId Physical transactional id name
     * @return Logical transactional id name
     */
    String unresolveTransactionalId(String transactionalId);
}
