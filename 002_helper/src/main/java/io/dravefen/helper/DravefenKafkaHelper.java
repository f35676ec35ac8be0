package io.dravefen.helper;

import io.dravefen.helper.config.DravefenKafkaConfig;
import io.dravefen.helper.config.KafkaCommonConfig;
import io.dravefen.helper.config.KafkaConfig;
import io.dravefen.helper.config.parser.DravefenKafkaConfigParser;
import io.dravefen.helper.consumer.ConsumerHelper;
import io.dravefen.helper.discovery.DiscoveryHelper;
import io.dravefen.helper.discovery.KafkaDiscoveryHelper;
import io.dravefen.helper.discovery.KafkaSslConfigurer;
import io.dravefen.helper.lineage.KafkaLineageHelper;

import java.util.Map;
import java.util.Objects;

import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;

/**
 * Helper class that exposes helper methods for discovery, lineage and group id resolution
 */
public class DravefenKafkaHelper extends DravefenHelper {

    private final DravefenKafkaConfig dravefenConfig;
    private final Map<String, Object> originalKafkaConfig;
    private ConsumerHelper consumerHelper;
    private KafkaDiscoveryHelper discoveryHelper;
    private KafkaLineageHelper lineageHelper;

    public DravefenKafkaHelper(Map<String, Object> originalKafkaConfig) {
        super(originalKafkaConfig);
        this.originalKafkaConfig = originalKafkaConfig;
        // The cast holds because DravefenKafkaConfigParser.parse always returns a DravefenKafkaConfig,
        // and isLineageEnabled exists only on that type.
        this.dravefenConfig = (DravefenKafkaConfig) new DravefenKafkaConfigParser().parse(originalKafkaConfig);
    }

    /**
     * Lazy load the consumer helper and return
     *
     * @return consumer helper instance
     */
    public ConsumerHelper consumerHelper(Map<String, Object> enrichedKafkaConfigs) {
        // The map is used only on the first call; later calls return the cached helper whatever
        // map is passed.
        if (Objects.isNull(consumerHelper)) {
            consumerHelper = new ConsumerHelper(dravefenConfig, resolverHelper(enrichedKafkaConfigs), lineageHelper());
        }
        return consumerHelper;
    }

    /**
     * Lazy load the discovery helper and return
     *
     * @return discovery helper instance
     */
    public DiscoveryHelper discoveryHelper() {
        // Only a KafkaDiscoveryHelper is ever stored here, so the casts in lineageHelper and
        // getEnrichedConfigs hold.
        if (Objects.isNull(discoveryHelper)) {
            discoveryHelper = new KafkaDiscoveryHelper(originalKafkaConfig, dravefenConfig);
        }
        return discoveryHelper;
    }

    /**
     * Lazy load the lineage helper and return
     *
     * @return the lineage helper instance
     */
    @Override
    public KafkaLineageHelper lineageHelper() {
        if (Objects.isNull(lineageHelper)) {
            // Creates the discovery helper first if needed, so lineage reuses the discovery HTTP
            // client.
            CloseableHttpClient client = ((KafkaDiscoveryHelper) discoveryHelper()).getClient();
            this.lineageHelper = new KafkaLineageHelper(super.getEnrichedConfigs(client));
        }
        return lineageHelper;
    }

    /**
     * Return the enriched configs required to create a Kafka producer or consumer, with the group id resolved
     * and password configs converted.
     *
     * @return enriched config map for Kafka producer/consumer
     */
    public Map<String, Object> getEnrichedConfigs() {
        // The same map is mutated in place: group.id is resolved into it first, then the password
        // entries are converted.
        CloseableHttpClient client = ((KafkaDiscoveryHelper) discoveryHelper()).getClient();
        Map<String, Object> enrichedConfigs = super.getEnrichedConfigs(client);
        this.consumerHelper(enrichedConfigs).resolveGroupId(enrichedConfigs);
        enrichedConfigs.putAll(KafkaSslConfigurer.convertPasswordConfigs(enrichedConfigs));
        return enrichedConfigs;
    }

    void addDravefenDefaultConfigs(Map<String, Object> config) {
        // putIfAbsent keeps any value the caller set; these defaults only fill missing keys.
        config.putIfAbsent("ssl.keystore.type", "JKS");
        config.putIfAbsent("ssl.truststore.type", "JKS");
        config.putIfAbsent("security.protocol", KafkaConfig.DEFAULT_SECURITY_PROTOCOL);
        config.putIfAbsent(KafkaConfig.AUTO_REGISTER_SCHEMAS, KafkaConfig.AUTO_REGISTER_SCHEMAS_DEFAULT);
        config.putIfAbsent(KafkaCommonConfig.LINEAGE_TOGGLE, KafkaCommonConfig.LINEAGE_TOGGLE_DEFAULT);
    }

}
