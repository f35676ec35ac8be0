/*
 * Read-only view of the parsed Dravefen settings, including the discovery parameter map.
 */
package io.dravefen.helper.config;

import java.util.Map;

public interface DravefenConfig {

    String getTenant();

    String getInstance();

    String getEnvironment();

    String getApplicationId();

    String getApplicationVersion();

    String getEndpoint();

    boolean isResolvingEnabled();

    Map<String, String> getDiscoveryParameters();
}
