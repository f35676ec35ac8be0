/*
 * Checks name resolution through DravefenHelper's ResolverHelper with three configured patterns.
 * It covers the round trip from logical to physical names and back, context parsing of names from
 * other tenants, and the rejection of names and patterns that do not fit. Patterns are validated
 * when configure runs, except for an absent one, which fails only when used.
 */
package io.dravefen.helper.resolver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.dravefen.helper.DravefenHelper;
import io.dravefen.helper.resolver.exception.AlreadyResolvedException;
import io.dravefen.helper.resolver.exception.ConfigurationException;
import io.dravefen.helper.resolver.exception.PatternException;
import io.dravefen.helper.resolver.exception.ResolveException;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ResolverHelperTest {

    /**
     * The transactional pattern puts {name} first, so the greedy last group in context parsing is
     * a value rather than the name.
     */
    private static Map<String, Object> config() {
        Map<String, Object> config = new HashMap<>();
        config.put("tenant", "acme");
        config.put("environment", "prod");
        config.put("app.id", "orders-app");
        config.put("default.topic.pattern", "{tenant}.{environment}.{name}");
        config.put("default.group.pattern", "{tenant}.group.{name}");
        config.put("default.transactional.id.pattern", "{name}-tx-{tenant}");
        return config;
    }

    private static ResolverHelper resolverHelper() {
        Map<String, Object> config = config();
        return new DravefenHelper(config).resolverHelper(config);
    }

    @Test
    void resolvesAndUnresolvesTopicsGroupsAndTransactionalIds() {
        ResolverHelper resolver = resolverHelper();

        // resolve and resolveTopic give the same result, since both go through the topic pattern.
        assertEquals("acme.prod.orders", resolver.resolve("orders"));
        assertEquals("acme.prod.orders", resolver.resolveTopic("orders"));
        assertEquals("orders", resolver.unresolve("acme.prod.orders"));
        assertEquals("orders", resolver.unresolveTopic("acme.prod.orders"));
        assertEquals("acme.group.billing", resolver.resolveGroup("billing"));
        assertEquals("billing", resolver.unresolveGroup("acme.group.billing"));
        assertEquals("payer-tx-acme", resolver.resolveTransactionalId("payer"));
        assertEquals("payer", resolver.unresolveTransactionalId("payer-tx-acme"));

        // Context parsing ignores the configured acme and prod, so another tenant's name parses:
        // the lazy groups take other and dev, and the last takes orders.v1.
        Map<String, String> context = resolver.unresolveContext("other.dev.orders.v1");
        assertEquals(Map.of("tenant", "other", "environment", "dev", "name", "orders.v1"), context);
        assertEquals("other.dev.orders.v1", resolver.getNameFromContext(context));
    }

    @Test
    void namesThatDoNotFitThePatternAreRejected() {
        ResolverHelper resolver = resolverHelper();

        // These names already fit the resolved form for their pattern, so resolving them again is
        // refused.
        assertThrows(AlreadyResolvedException.class, () -> resolver.resolve("acme.prod.orders"));
        assertThrows(AlreadyResolvedException.class, () -> resolver.resolveGroup("acme.group.billing"));
        // The tenant other does not equal the configured acme, which is fixed text in the resolved
        // form.
        assertThrows(ResolveException.class, () -> resolver.unresolve("other.prod.orders"));
        // orders lacks the two dots that the literals between placeholders require.
        assertThrows(PatternException.class, () -> resolver.unresolveContext("orders"));
        // The context lacks tenant and environment, so building the name fails instead of
        // inserting null.
        assertThrows(PatternException.class, () -> resolver.getNameFromContext(Map.of("name", "orders")));
    }

    @Test
    void patternsAreCheckedWhenConfiguredAndAnAbsentOneWhenUsed() {
        Map<String, Object> config = config();
        config.remove("default.group.pattern");
        GroupPatternResolver groupResolver = new GroupPatternResolver();
        // configure accepts the absent group pattern; the error only appears on first use and
        // names the missing key.
        groupResolver.configure(config);
        PatternException absent = assertThrows(PatternException.class, () -> groupResolver.resolveGroup("billing"));
        assertTrue(absent.getMessage().contains("default.group.pattern"));

        // In order: no {name}, an empty placeholder, an unclosed brace, and a space in a
        // placeholder name.
        for (String invalid : new String[]{"{tenant}.orders", "{}.{name}", "{tenant}.{name", "{ten ant}.{name}"}) {
            config.put("default.topic.pattern", invalid);
            assertThrows(PatternException.class, () -> new TopicPatternResolver().configure(config), invalid);
        }
        config.put("default.topic.pattern", "{system}.{name}");
        // system has no value in the config, so configure fails and names that placeholder.
        ConfigurationException missingValue = assertThrows(ConfigurationException.class, () -> new TopicPatternResolver().configure(config));
        assertTrue(missingValue.getMessage().contains("system"));
    }
}
