/*
 * Builds a DravefenConfig from the raw config map in a default method, so implementing classes
 * inherit the whole parse. Tenant and app.id are required and throw PropertyNotSetException when
 * absent; other keys fall back to null, "unknown" or the toggle default.
 */
package io.dravefen.helper.config.parser;

import io.dravefen.helper.config.DravefenConfig;
import io.dravefen.helper.config.DravefenGenericConfig;
import io.dravefen.helper.config.CommonConfig;

import java.util.HashMap;
import java.util.Map;

public interface DravefenConfigParser {

    String DISCOVERY_V2_ENDPOINT_SUFFIX = "v2";

    default DravefenConfig parse(Map<String, Object> config) {
        String tenant = ConfigParser.parseStringConfig(config, CommonConfig.TENANT, true, null);
        String instance = ConfigParser.parseStringConfig(config, CommonConfig.INSTANCE, false, null);
        String environment = ConfigParser.parseStringConfig(config, CommonConfig.ENVIRONMENT, false, null);
        String applicationId = ConfigParser.parseStringConfig(config, CommonConfig.APPLICATION_ID, true, null);
        String applicationVersion = ConfigParser.parseStringConfig(config, CommonConfig.APPLICATION_VERSION, false, "unknown");
        // With no endpoint set, the result is "unknown/v2".
        String endpoint = v2Suffix(ConfigParser.parseStringConfig(config, CommonConfig.ENDPOINT, false, "unknown"));
        Boolean resolvingEnabled = ConfigParser.parseBooleanConfig(config, CommonConfig.RESOLVING_TOGGLE, false, CommonConfig.RESOLVING_TOGGLE_DEFAULT);

        // Tenant is always added and environment only when set; instance is not part of the
        // discovery parameters.
        Map<String, String> parameters = new HashMap<>();
        parameters.put(CommonConfig.TENANT, tenant);
        if (environment != null) {
            parameters.put(CommonConfig.ENVIRONMENT, environment);
        }

        return DravefenGenericConfig.builder()
                .tenant(tenant)
                .instance(instance)
                .environment(environment)
                .applicationId(applicationId)
                .applicationVersion(applicationVersion)
                .endpoint(endpoint)
                .discoveryParameters(parameters)
                .resolvingEnabled(resolvingEnabled)
                .build();
    }

    private static String v2Suffix(String endpoint) {
        // An endpoint already ending in v2 or v2/ comes back unchanged, trailing slash included;
        // the test matches the characters only, so "host/apiv2" is also left as is.
        if (endpoint.endsWith(DISCOVERY_V2_ENDPOINT_SUFFIX) || endpoint.endsWith(DISCOVERY_V2_ENDPOINT_SUFFIX + "/")) {
            return endpoint;
        }

        // For example, "host/api" and "host/api/" both become "host/api/v2".
        return endpoint.endsWith("/") ? endpoint + DISCOVERY_V2_ENDPOINT_SUFFIX : endpoint + "/" + DISCOVERY_V2_ENDPOINT_SUFFIX;
    }

}
