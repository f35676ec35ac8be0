/*
 * Merges the caller's Kafka config with properties fetched from discovery, fetching once on first
 * request. The original config is copied at construction, so later changes to the caller's map are
 * not seen. The initialized flag is set only after a successful merge, so a failed fetch leaves
 * the enriched map empty and the next call tries again.
 */
package io.dravefen.helper.discovery;

import io.dravefen.helper.config.DravefenConfig;
import io.dravefen.helper.discovery.exception.DiscoveryException;
import io.dravefen.helper.discovery.internals.DiscoveryFetcher;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GenericDiscoveryHelper implements DiscoveryHelper {

    private static final Logger log = LoggerFactory.getLogger(GenericDiscoveryHelper.class);

    private final DravefenConfig dravefenConfig;
    private final Map<String, Object> originalKafkaConfig = new HashMap<>();
    private final Map<String, Object> enrichedKafkaConfig = new HashMap<>();

    private final AtomicBoolean isInitialized = new AtomicBoolean(false);
    private final CloseableHttpClient client;

    public GenericDiscoveryHelper(Map<String, Object> originalKafkaConfig, DravefenConfig dravefenConfig, CloseableHttpClient client) {
        this.dravefenConfig = dravefenConfig;
        this.client = client;
        this.originalKafkaConfig.putAll(originalKafkaConfig);
    }

    @Override
    public final synchronized Map<String, Object> getEnrichedKafkaConfigs() {
        if (!isInitialized.get()) {
            fetchDiscoveryResult();
        }

        // The same mutable map instance is returned every time, so changes one caller makes to it
        // are seen by later callers.
        return enrichedKafkaConfig;
    }


    private void fetchDiscoveryResult() {
        log.info("Initializing DiscoveryResult");
        // The supplied client stays open, so a retry after a failure can reuse it.
        try {
            DiscoveryResult discoveryResult = new DiscoveryFetcher(dravefenConfig, client)
                    .executeRequest()
                    .orElseThrow();

            enrichedKafkaConfig.putAll(originalKafkaConfig);
            // Put second, so a discovery value replaces an original entry with the same key.
            enrichedKafkaConfig.putAll(discoveryResult.getConfigs());
            isInitialized.set(true);
        } catch (IOException e) {
            throw new DiscoveryException("Error during HttpClient initialization", e);
        }
    }

}
