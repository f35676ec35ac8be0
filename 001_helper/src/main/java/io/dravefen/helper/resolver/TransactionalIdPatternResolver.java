/*
 * Transactional-id resolution through PatternResolver. The constructor fixes the pattern key, and
 * both methods delegate to the shared resolve and unresolve, so they fail until configure has
 * found a pattern.
 */
package io.dravefen.helper.resolver;

/**
 * Resolves by the pattern under {@code default.transactional.id.pattern}.
 */
public class TransactionalIdPatternResolver extends PatternResolver implements TransactionalIdResolver {

    public TransactionalIdPatternResolver() {
        super("transactional.id.pattern");
    }

    @Override
    public String resolveTransactionalId(String transactionalId) {
        return resolve(transactionalId);
    }

    @Override
    public String unresolveTransactionalId(String transactionalId) {
        return unresolve(transactionalId);
    }
}
