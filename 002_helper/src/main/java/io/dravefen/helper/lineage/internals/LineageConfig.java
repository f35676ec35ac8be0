/*
 * Holds the values written into lineage headers, parsed once when the object is built. Every field
 * is final, so later changes to the config map do not reach an instance. Lombok generates one
 * getter per field.
 */
package io.dravefen.helper.lineage.internals;

import io.dravefen.helper.config.CommonConfig;
import io.dravefen.helper.config.KafkaCommonConfig;
import io.dravefen.helper.config.parser.ConfigParser;

import java.util.Map;

import lombok.Getter;

/**
 * The values written into lineage headers, read once from the enriched config. tenant and app.id
 * are required; the other context values are null when absent.
 */
@Getter
public class LineageConfig {

    private final String tenant;
    private final String environment;
    private final String instance;
    private final String system;
    private final String cluster;
    private final String applicationId;
    private final String applicationVersion;
    private final boolean systemProduceEnabled;

    public LineageConfig(Map<String, Object> configs) {
        this.tenant = ConfigParser.parseStringConfig(configs, CommonConfig.TENANT, true, null);
        this.environment = ConfigParser.parseStringConfig(configs, CommonConfig.ENVIRONMENT, false, null);
        this.instance = ConfigParser.parseStringConfig(configs, CommonConfig.INSTANCE, false, null);
        this.system = ConfigParser.parseStringConfig(configs, CommonConfig.SYSTEM_PROPERTY, false, null);
        this.cluster = ConfigParser.parseStringConfig(configs, CommonConfig.CLUSTER_PROPERTY, false, null);
        // Passing true for tenant and app.id makes them required, matching the class comment; the
        // others pass false.
        this.applicationId = ConfigParser.parseStringConfig(configs, CommonConfig.APPLICATION_ID, true, null);
        // The version falls back to unknown, the same default the client configuration tests
        // expect.
        this.applicationVersion = ConfigParser.parseStringConfig(configs, CommonConfig.APPLICATION_VERSION, false, "unknown");
        // The system-produce toggle is optional and takes the shared default constant when absent.
        this.systemProduceEnabled = ConfigParser.parseBooleanConfig(configs, KafkaCommonConfig.SYSTEM_PRODUCE_TOGGLE, false, KafkaCommonConfig.SYSTEM_PRODUCE_TOGGLE_DEFAULT);
    }
}
