/*
 * Group-name resolution through PatternResolver. The constructor fixes the pattern key, and both
 * group methods delegate to the shared resolve and unresolve, so configure must have found a
 * pattern first.
 */
package io.dravefen.helper.resolver;

/**
 * Resolves by the pattern under {@code default.group.pattern}.
 */
public class GroupPatternResolver extends PatternResolver implements GroupResolver {

    public GroupPatternResolver() {
        super("group.pattern");
    }

    @Override
    public String resolveGroup(String group) {
        return resolve(group);
    }

    @Override
    public String unresolveGroup(String group) {
        return unresolve(group);
    }
}
