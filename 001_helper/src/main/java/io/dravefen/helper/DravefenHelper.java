/*
 * Turns a Kafka client config map into Dravefen settings and hands out helpers built from them.
 * The constructor writes the resolving-toggle default into the caller's map and then parses it, so
 * a missing tenant or app.id fails here with PropertyNotSetException. The discovery and lineage
 * helpers are created on first request and reused afterwards. getEnrichedConfigs goes through the
 * discovery helper, whose first call performs the discovery fetch.
 */
package io.dravefen.helper;

import io.dravefen.helper.config.DravefenConfig;
import io.dravefen.helper.config.CommonConfig;
import io.dravefen.helper.config.parser.DravefenGenericConfigParser;
import io.dravefen.helper.discovery.GenericDiscoveryHelper;
import io.dravefen.helper.lineage.GenericLineageHelper;
import io.dravefen.helper.lineage.LineageHelper;
import io.dravefen.helper.resolver.GroupPatternResolver;
import io.dravefen.helper.resolver.ResolverHelper;
import io.dravefen.helper.resolver.TopicPatternResolver;
import io.dravefen.helper.resolver.TransactionalIdPatternResolver;

import java.util.Map;
import java.util.Objects;

import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DravefenHelper {

    private static final Logger log = LoggerFactory.getLogger(DravefenHelper.class);

    private final DravefenConfig dravefenConfig;
    private final ResolverHelper resolverHelper = new ResolverHelper(new GroupPatternResolver(),
                                                                     new TopicPatternResolver(),
                                                                     new TransactionalIdPatternResolver());
    /**
     * Held by reference, not copied, so the default key added in the constructor shows up both
     * here and in the caller's map.
     */
    private final Map<String, Object> originalKafkaConfig;
    private GenericDiscoveryHelper discoveryHelper;
    private LineageHelper lineageHelper;

    public DravefenHelper(Map<String, Object> originalKafkaConfig) {
        this.originalKafkaConfig = originalKafkaConfig;
        // Runs before parsing so the toggle key is also present in the map that the discovery
        // helper later copies into its enriched configs.
        addDravefenDefaultConfigs(originalKafkaConfig);
        this.dravefenConfig = new DravefenGenericConfigParser().parse(originalKafkaConfig);
    }

    public DravefenConfig getDravefenConfig() {
        return dravefenConfig;
    }

    public GenericDiscoveryHelper discoveryHelper(CloseableHttpClient httpClient) {
        // The client argument is used only on the first call; later calls return the existing
        // helper and ignore it.
        if (Objects.isNull(discoveryHelper)) {
            this.discoveryHelper = new GenericDiscoveryHelper(originalKafkaConfig, dravefenConfig, httpClient);
        }
        return discoveryHelper;
    }

    public LineageHelper lineageHelper() {
        if (Objects.isNull(lineageHelper)) {
            this.lineageHelper = new GenericLineageHelper();
        }
        return lineageHelper;
    }

    public ResolverHelper resolverHelper(Map<String, Object> enrichedKafkaConfigs) {
        // Once the resolver reports itself initialized, the map passed here is not used.
        if (!resolverHelper.isInitialized()) {
            resolverHelper.configure(enrichedKafkaConfigs);
        }
        return resolverHelper;
    }

    public Map<String, Object> getEnrichedConfigs(CloseableHttpClient httpClient) {
        return discoveryHelper(httpClient).getEnrichedKafkaConfigs();
    }

    void addDravefenDefaultConfigs(Map<String, Object> config) {
        config.putIfAbsent(CommonConfig.RESOLVING_TOGGLE, CommonConfig.RESOLVING_TOGGLE_DEFAULT);
    }

}
