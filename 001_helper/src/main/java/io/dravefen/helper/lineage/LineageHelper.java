/*
 * Holds the shared default that turns a config map into Dravefen lineage headers. Implementers
 * inherit it as is unless they override it.
 */
package io.dravefen.helper.lineage;

import io.dravefen.helper.config.parser.ConfigParser;

import java.util.HashMap;
import java.util.Map;

public interface LineageHelper {
    /**
     * Reads five config keys into fixed Dravefen-* header names. A new map is built on every call.
     */
    default Map<String, String> getDravefenHeaders(Map<String, Object> configs) {
        Map<String, String> headerMap = new HashMap<>();
        // All five keys are read with the same ConfigParser arguments. HashMap keeps no order, so
        // callers must not rely on the order of the headers.
        headerMap.put("Dravefen-Tenant", ConfigParser.parseStringConfig(configs, "tenant", true, null));
        headerMap.put("Dravefen-Instance", ConfigParser.parseStringConfig(configs, "instance", true, null));
        headerMap.put("Dravefen-Environment", ConfigParser.parseStringConfig(configs, "environment", true, null));
        headerMap.put("Dravefen-System", ConfigParser.parseStringConfig(configs, "system", true, null));
        headerMap.put("Dravefen-Cluster", ConfigParser.parseStringConfig(configs, "cluster", true, null));
        return headerMap;
    }
}
