/*
 * Holds a fixed snapshot of another DravefenConfig plus a lineage flag that the source type has no
 * getter for. The constructor reads each getter of the source once and stores the result in a
 * final field. Every overridden getter returns its field, so later changes in the source are not
 * seen, except through the discovery parameter map, which is kept as the very reference the source
 * returned.
 */
package io.dravefen.helper.config;

import java.util.Map;

/**
 * Wrapper class for Dravefen configuration with a few additional fields.
 */
public class DravefenKafkaConfig implements DravefenConfig {

    private final String tenant;
    private final String instance;
    private final String environment;
    private final String applicationId;
    private final String applicationVersion;
    private final String endpoint;
    private final boolean resolvingEnabled;
    private final boolean lineageEnabled;
    private final Map<String, String> discoveryParameters;

    /**
     * The lineage flag comes from the caller rather than from other, and other must not be null
     * because each of its getters is called here.
     */
    public DravefenKafkaConfig(final DravefenConfig other,
                            final boolean lineageEnabled) {
        this.tenant = other.getTenant();
        this.instance = other.getInstance();
        this.environment = other.getEnvironment();
        this.applicationId = other.getApplicationId();
        this.applicationVersion = other.getApplicationVersion();
        this.endpoint = other.getEndpoint();
        this.resolvingEnabled = other.isResolvingEnabled();
        this.lineageEnabled = lineageEnabled;
        this.discoveryParameters = other.getDiscoveryParameters();
    }

    @Override
    public String getTenant() {
        return tenant;
    }

    @Override
    public String getInstance() {
        return instance;
    }

    @Override
    public String getEnvironment() {
        return environment;
    }

    @Override
    public String getApplicationId() {
        return applicationId;
    }

    @Override
    public String getApplicationVersion() {
        return applicationVersion;
    }

    @Override
    public String getEndpoint() {
        return endpoint;
    }

    @Override
    public boolean isResolvingEnabled() {
        return resolvingEnabled;
    }

    /**
     * Not declared on DravefenConfig, so callers must hold a DravefenKafkaConfig to read the lineage
     * flag.
     */
    public boolean isLineageEnabled() {
        return lineageEnabled;
    }

    @Override
    public Map<String, String> getDiscoveryParameters() {
        return discoveryParameters;
    }
}
