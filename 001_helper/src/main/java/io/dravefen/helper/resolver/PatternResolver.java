/*
 * Turns logical names into physical ones by filling in a placeholder pattern, and parses physical
 * names back into either the logical name or a map of every placeholder's value. configure splits
 * the pattern into alternating literal and placeholder parts and looks up a value for each
 * non-name placeholder; every name method reads those shared fields and throws a PatternException
 * until a pattern has been set. resolve and unresolve match against a regex with the configured
 * values fixed in place, while unresolveContext accepts any value at each placeholder.
 */
package io.dravefen.helper.resolver;

import io.dravefen.helper.resolver.exception.AlreadyResolvedException;
import io.dravefen.helper.resolver.exception.ConfigurationException;
import io.dravefen.helper.resolver.exception.PatternException;
import io.dravefen.helper.resolver.exception.ResolveException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.UnaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Resolves names by a pattern such as {@code {tenant}.{environment}.{name}}: literal text with
 * placeholders. {name} stands for the logical name; every other placeholder takes its value from
 * the configuration under the same key.
 */
public abstract class PatternResolver implements Resolver {

    static final String NAME_PLACEHOLDER = "name";
    /**
     * Allowed placeholder characters; split rejects {} and names with spaces through this check.
     */
    private static final Pattern PLACEHOLDER = Pattern.compile("[A-Za-z0-9._-]+");

    /**
     * The full key, such as default.topic.pattern, which is also named in the error when no
     * pattern is set.
     */
    private final String patternKey;
    /**
     * Raw pattern text, used only in exception messages.
     */
    private String pattern;
    /**
     * The pattern split into literal text at even and placeholder names at odd indices; null while
     * no pattern is configured.
     */
    private List<String> parts;
    /**
     * Value of each non-name placeholder, read from the config under the placeholder's own name.
     */
    private Map<String, String> values;

    /**
     * @param patternKey the key of the pattern, read under {@link Resolver#DEFAULT_PREFIX}
     */
    protected PatternResolver(String patternKey) {
        this.patternKey = DEFAULT_PREFIX + patternKey;
    }

    /**
     * An absent pattern is no error here; the name methods then throw a PatternException.
     */
    @Override
    public void configure(Map<String, ?> config) {
        Object configured = config.get(patternKey);
        if (Objects.isNull(configured)) {
            // Returning here keeps any earlier pattern in place; if none was ever set, parts stays
            // null.
            return;
        }
        List<String> split = split(configured.toString());
        Map<String, String> configValues = new HashMap<>();
        for (String placeholder : placeholdersOf(split)) {
            if (!NAME_PLACEHOLDER.equals(placeholder)) {
                // The placeholder name itself is the config key, so {tenant} reads the config key
                // tenant.
                Object value = config.get(placeholder);
                if (Objects.isNull(value)) {
                    throw new ConfigurationException("no value for the placeholder " + placeholder);
                }
                configValues.put(placeholder, value.toString());
            }
        }
        // Fields are assigned only after split and every value lookup have succeeded, so a failing
        // call leaves the earlier configuration, or none, in place.
        this.pattern = configured.toString();
        this.parts = split;
        this.values = configValues;
    }

    @Override
    public String resolve(String name) {
        // With {tenant}.{environment}.{name}, tenant acme and environment prod, resolve("orders")
        // gives acme.prod.orders, while resolve("acme.prod.orders") is rejected because it already
        // fits the resolved form.
        if (resolvedForm().matcher(name).matches()) {
            throw new AlreadyResolvedException("Name is already resolved: " + name);
        }
        return fill(placeholder -> NAME_PLACEHOLDER.equals(placeholder) ? name : values.get(placeholder));
    }

    @Override
    public String unresolve(String name) {
        Matcher matcher = resolvedForm().matcher(name);
        if (!matcher.matches()) {
            throw new ResolveException("Name " + name + " does not match the pattern " + pattern);
        }
        // Group 1 is the {name} capture, because the configured values are quoted and capture
        // nothing: acme.prod.orders gives orders, and other.prod.orders fails to match.
        return matcher.group(1);
    }

    /**
     * Every placeholder is matched against any value; the last one takes the rest.
     */
    @Override
    public Map<String, String> unresolveContext(String name) {
        List<String> parts = parts();
        List<String> placeholders = placeholdersOf(parts);
        // Odd part i is placeholder i / 2, so for {tenant}.{environment}.{name} the parts at 1, 3
        // and 5 map to placeholders 0, 1 and 2, and last is 2.
        int last = placeholders.size() - 1;
        StringBuilder regex = new StringBuilder();
        for (int i = 0; i < parts.size(); i++) {
            // Earlier groups are lazy and the last is greedy, and matches() forces the whole name
            // to fit, so other.dev.orders.v1 splits into other, dev and orders.v1.
            regex.append(i % 2 == 0 ? Pattern.quote(parts.get(i)) : (i / 2 == last ? "(.+)" : "(.+?)"));
        }
        Matcher matcher = Pattern.compile(regex.toString()).matcher(name);
        if (!matcher.matches()) {
            throw new PatternException("Name " + name + " does not match the pattern", pattern);
        }
        Map<String, String> context = new HashMap<>();
        for (int i = 0; i < placeholders.size(); i++) {
            // Group i + 1 belongs to placeholder i because the groups were created in pattern
            // order.
            context.put(placeholders.get(i), matcher.group(i + 1));
        }
        return context;
    }

    @Override
    public String getNameFromContext(Map<String, String> context) {
        for (String placeholder : placeholdersOf(parts())) {
            // Checked up front because fill would otherwise append the text null for a missing
            // value.
            if (Objects.isNull(context.get(placeholder))) {
                throw new PatternException("No value in the context for the placeholder " + placeholder, pattern);
            }
        }
        return fill(context::get);
    }

    /**
     * The resolved form for this configuration: the configured values in place, {name} as the
     * only group.
     */
    private Pattern resolvedForm() {
        List<String> parts = parts();
        StringBuilder regex = new StringBuilder();
        for (int i = 0; i < parts.size(); i++) {
            String part = parts.get(i);
            // Values are quoted so a dot in them is literal; values.get finds an entry here
            // because configure stored one for every non-name placeholder.
            regex.append(i % 2 == 0 ? Pattern.quote(part) : NAME_PLACEHOLDER.equals(part) ? "(.+)" : Pattern.quote(values.get(part)));
        }
        return Pattern.compile(regex.toString());
    }

    private String fill(UnaryOperator<String> valueOf) {
        List<String> parts = parts();
        StringBuilder name = new StringBuilder();
        for (int i = 0; i < parts.size(); i++) {
            // Even parts are copied as literal text; odd parts are replaced by whatever valueOf
            // returns for that placeholder name.
            name.append(i % 2 == 0 ? parts.get(i) : valueOf.apply(parts.get(i)));
        }
        return name.toString();
    }

    private List<String> parts() {
        if (Objects.isNull(parts)) {
            // The message names the key, such as default.group.pattern, since there is no pattern
            // text to show.
            throw new PatternException("No pattern is configured", patternKey);
        }
        return parts;
    }

    private static List<String> placeholdersOf(List<String> parts) {
        List<String> placeholders = new ArrayList<>();
        // Placeholders sit at the odd indices, starting at 1.
        for (int i = 1; i < parts.size(); i += 2) {
            placeholders.add(parts.get(i));
        }
        return placeholders;
    }

    private static List<String> split(String pattern) {
        List<String> split = new ArrayList<>();
        int start = 0;
        int open;
        while ((open = pattern.indexOf('{', start)) >= 0) {
            // The first '}' after the '{' closes it, so {a{b} yields the placeholder a{b, which
            // the name check then rejects.
            int close = pattern.indexOf('}', open);
            if (close < 0) {
                throw new PatternException("Unclosed placeholder", pattern);
            }
            String placeholder = pattern.substring(open + 1, close);
            if (!PLACEHOLDER.matcher(placeholder).matches()) {
                throw new PatternException("Empty or invalid placeholder {" + placeholder + "}", pattern);
            }
            // The literal before the placeholder, which is empty when the pattern starts with '{'.
            split.add(pattern.substring(start, open));
            split.add(placeholder);
            start = close + 1;
        }
        // The trailing literal is always added, so k placeholders give 2k+1 parts:
        // {name}-tx-{tenant} gives "", name, -tx-, tenant, "".
        split.add(pattern.substring(start));
        // Without {name}, resolve would drop the logical name and unresolve would have no group to
        // return.
        if (!placeholdersOf(split).contains(NAME_PLACEHOLDER)) {
            throw new PatternException("Pattern must contain {" + NAME_PLACEHOLDER + "}", pattern);
        }
        return split;
    }
}
