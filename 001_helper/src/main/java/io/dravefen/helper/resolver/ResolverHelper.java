/*
 * Front for the three resolver kinds. Each call first rejects a null argument with
 * NullPointerException and then delegates to the matching injected resolver. Topic calls,
 * including the generic resolve, unresolve and context methods, go to the topic resolver, while
 * group and transactional-id calls go to their own resolvers. configure passes one map to all
 * three in a fixed order and only then sets the initialized flag. The delegating methods never
 * check that flag.
 */
package io.dravefen.helper.resolver;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResolverHelper implements GroupResolver, TopicResolver, TransactionalIdResolver {
    private static final Logger log = LoggerFactory.getLogger(ResolverHelper.class);

    private final GroupResolver groupResolver;
    private final TopicResolver topicResolver;
    private final TransactionalIdResolver transactionalIdResolver;
    /**
     * The AtomicBoolean lets other threads see the flag set at the end of configure without extra
     * locking.
     */
    private final AtomicBoolean isInitialized = new AtomicBoolean(false);

    private static final String NO_NULL_ALLOWED_FORMAT = "%s must not be null";
    private static final String PARAM_TOPIC = "topic";

    /**
     * The resolvers are stored as given. A null one fails only at its first delegated call.
     */
    public ResolverHelper(GroupResolver groupResolver, TopicResolver topicResolver, TransactionalIdResolver transactionalIdResolver) {
        this.groupResolver = groupResolver;
        this.topicResolver = topicResolver;
        this.transactionalIdResolver = transactionalIdResolver;
    }

    @Override
    public void configure(Map<String, ?> config) {
        Objects.requireNonNull(config, String.format(NO_NULL_ALLOWED_FORMAT, "config"));
        log.info("Configuring resolvers");
        // If any configure call throws, the resolvers after it stay unconfigured and isInitialized
        // keeps returning false.
        this.groupResolver.configure(config);
        this.topicResolver.configure(config);
        this.transactionalIdResolver.configure(config);
        isInitialized.set(true);
    }

    public boolean isInitialized() {
        return isInitialized.get();
    }

    @Override
    public String resolve(String topic) {
        Objects.requireNonNull(topic, String.format(NO_NULL_ALLOWED_FORMAT, PARAM_TOPIC));
        return this.topicResolver.resolve(topic);
    }

    @Override
    public String unresolve(String topic) {
        Objects.requireNonNull(topic, String.format(NO_NULL_ALLOWED_FORMAT, PARAM_TOPIC));
        return this.topicResolver.unresolve(topic);
    }

    @Override
    public Map<String, String> unresolveContext(String name) {
        Objects.requireNonNull(name, String.format(NO_NULL_ALLOWED_FORMAT, PARAM_TOPIC));
        return this.topicResolver.unresolveContext(name);
    }

    @Override
    public String getNameFromContext(Map<String, String> context) {
        // Only the map reference is checked, so null keys or values inside it still reach the
        // topic resolver.
        Objects.requireNonNull(context, String.format(NO_NULL_ALLOWED_FORMAT, "context"));
        return this.topicResolver.getNameFromContext(context);
    }

    @Override
    public String resolveTopic(String topic) {
        Objects.requireNonNull(topic, String.format(NO_NULL_ALLOWED_FORMAT, PARAM_TOPIC));
        // Uses the same topic resolver as resolve, but through its own resolveTopic method.
        return this.topicResolver.resolveTopic(topic);
    }

    @Override
    public String unresolveTopic(String topic) {
        Objects.requireNonNull(topic, String.format(NO_NULL_ALLOWED_FORMAT, PARAM_TOPIC));
        return this.topicResolver.unresolveTopic(topic);
    }

    @Override
    public String resolveGroup(String group) {
        Objects.requireNonNull(group, String.format(NO_NULL_ALLOWED_FORMAT, "group"));
        // Group names go only to the group resolver, never to the topic resolver.
        return this.groupResolver.resolveGroup(group);
    }

    @Override
    public String unresolveGroup(String group) {
        Objects.requireNonNull(group, String.format(NO_NULL_ALLOWED_FORMAT, "group"));
        return this.groupResolver.unresolveGroup(group);
    }

    @Override
    public String resolveTransactionalId(String transactionalId) {
        Objects.requireNonNull(transactionalId, String.format(NO_NULL_ALLOWED_FORMAT, "transactionalId"));
        // Transactional ids have their own resolver, separate from topics and groups.
        return this.transactionalIdResolver.resolveTransactionalId(transactionalId);
    }

    @Override
    public String unresolveTransactionalId(String transactionalId) {
        Objects.requireNonNull(transactionalId, String.format(NO_NULL_ALLOWED_FORMAT, "transactionalId"));
        return this.transactionalIdResolver.unresolveTransactionalId(transactionalId);
    }
}
