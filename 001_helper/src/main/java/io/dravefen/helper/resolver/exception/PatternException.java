package io.dravefen.helper.resolver.exception;

/**
 * Thrown when:
 * <ul>
 * <li>a {@code pattern} (topic/group base, worker, alias etc) has not been
 * configured, or the configured pattern is incorrect (missing/empty placeholder,
 * invalid characters instead of placeholder).</li>
 * <li>the regex pattern generated from a pattern is invalid.</li>
 * <li>{@code input} (topic or group name) (for
 * base/alias/worker/context/tenant) does not match the {@code pattern}.</li>
 * </ul>
 */
public class PatternException extends ClientException {
    public PatternException(String message, String pattern) {
        // The pattern follows a colon. For example ("No match", "{a}-{b}") gives "No match:
        // {a}-{b}".
        super(message + ": " + pattern);
    }
}
