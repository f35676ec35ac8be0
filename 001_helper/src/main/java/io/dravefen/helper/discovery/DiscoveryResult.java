/*
 * Snapshot of discovery properties: the given Properties are converted by MapUtil into a read-only
 * map, and the creation time is recorded. Typed getters read fixed keys from that map through
 * MapUtil.stringValue.
 */
package io.dravefen.helper.discovery;

import io.dravefen.helper.util.MapUtil;

import java.util.Collections;
import java.util.Map;
import java.util.Properties;

public class DiscoveryResult {
    public static final String TENANT_PROPERTY = "tenant";
    public static final String INSTANCE_PROPERTY = "instance";
    public static final String ENVIRONMENT_PROPERTY = "environment";
    public static final String SYSTEM_PROPERTY = "system";
    public static final String CLUSTER_PROPERTY = "cluster";

    public static final String TTL_PROPERTY = "ttl";

    private final Map<String, Object> properties;
    private final long timestamp;

    public DiscoveryResult(Properties props) {
        // Wrapped as unmodifiable, so the map returned by getConfigs throws on any attempt to
        // change it.
        this.properties = Collections.unmodifiableMap(MapUtil.objectToStringMap(props));
        // Milliseconds since the epoch at construction.
        this.timestamp = System.currentTimeMillis();
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getTenant() {
        return MapUtil.stringValue(properties, TENANT_PROPERTY);
    }

    public String getInstance() {
        return MapUtil.stringValue(properties, INSTANCE_PROPERTY);
    }

    public String getEnvironment() {
        return MapUtil.stringValue(properties, ENVIRONMENT_PROPERTY);
    }

    public String getSystem() {
        return MapUtil.stringValue(properties, SYSTEM_PROPERTY);
    }

    public String getCluster() {
        return MapUtil.stringValue(properties, CLUSTER_PROPERTY);
    }

    /**
     * Returns the same read-only map on every call; GenericDiscoveryHelper copies its entries into
     * its own map.
     */
    public Map<String, Object> getConfigs() {
        return properties;
    }

    @Override
    public String toString() {
        return "DiscoveryResult: " + properties.toString();
    }
}
