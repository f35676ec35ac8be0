/*
 * Immutable holder behind DravefenConfig, filled by the parser through the Lombok-generated
 * builder; Lombok's getters supply every interface method.
 */
package io.dravefen.helper.config;

import java.util.Map;

import lombok.Builder;
import lombok.Getter;

@Getter
public class DravefenGenericConfig implements DravefenConfig {

    private final String tenant;
    private final String instance;
    private final String environment;
    private final String applicationId;
    private final String applicationVersion;
    private final String endpoint;
    /**
     * A primitive boolean, so Lombok names its getter isResolvingEnabled, matching the interface;
     * the builder leaves it false when it is not set.
     */
    private final boolean resolvingEnabled;
    /**
     * Stored as passed, without a copy; the parser supplies a fresh HashMap that stays mutable
     * through the getter.
     */
    private final Map<String, String> discoveryParameters;

    @Builder
    DravefenGenericConfig(String tenant,
                               String instance,
                               String environment,
                               String applicationId,
                               String applicationVersion,
                               String endpoint,
                               boolean resolvingEnabled,
                               Map<String, String> discoveryParameters) {
        this.tenant = tenant;
        this.instance = instance;
        this.environment = environment;
        this.applicationId = applicationId;
        this.applicationVersion = applicationVersion;
        this.endpoint = endpoint;
        this.resolvingEnabled = resolvingEnabled;
        this.discoveryParameters = discoveryParameters;
    }

}
