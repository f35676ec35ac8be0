/*
 * Topic-name resolution through PatternResolver. The constructor fixes the pattern key, and both
 * topic methods delegate to the shared resolve and unresolve after configure.
 */
package io.dravefen.helper.resolver;

/**
 * Resolves by the pattern under {@code default.topic.pattern}.
 */
public class TopicPatternResolver extends PatternResolver implements TopicResolver {

    public TopicPatternResolver() {
        super("topic.pattern");
    }

    @Override
    public String resolveTopic(String topic) {
        return resolve(topic);
    }

    @Override
    public String unresolveTopic(String topic) {
        return unresolve(topic);
    }
}
