package io.dravefen.helper.discovery;

import io.dravefen.helper.config.DravefenConfig;
import io.dravefen.helper.discovery.exception.DiscoveryException;
import io.dravefen.helper.discovery.internals.DiscoveryFetcher;
import io.dravefen.helper.discovery.internals.KafkaPropertyBasedHttpClientFactory;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Based on a Kafka property map, a DiscoveryResult can be fetched from a discovery API.
 * The DiscoveryResult will contain application related configuration values.
 */
public class KafkaDiscoveryHelper implements DiscoveryHelper {

    private static final Logger log = LoggerFactory.getLogger(KafkaDiscoveryHelper.class);

    private final DravefenConfig dravefenConfig;
    private final CloseableHttpClient client;
    private final Map<String, Object> originalKafkaConfig = new HashMap<>();
    private final Map<String, Object> enrichedKafkaConfig = new HashMap<>();
    private final AtomicBoolean isInitialized = new AtomicBoolean(false);

    /**
     * Instantiates a new Kafka discovery helper.
     *
     * @param originalKafkaConfig Properties map which will be converted to configuration values in the Admin/Discovery API HTTP Client
     * @param dravefenConfig DravefenConfig object, which will be converted to Discovery URL and Application details for filtering the result configs
     */
    public KafkaDiscoveryHelper(final Map<String, Object> originalKafkaConfig, final DravefenConfig dravefenConfig) {
        this.dravefenConfig = dravefenConfig;
        // Entries are copied, so later changes to the caller's map do not affect the merge below.
        this.originalKafkaConfig.putAll(originalKafkaConfig);
        this.client = KafkaPropertyBasedHttpClientFactory.instance().createClient(originalKafkaConfig, dravefenConfig);
    }

    @Override
    public final synchronized Map<String, Object> getEnrichedKafkaConfigs() {
        // Checking and fetching under the lock means concurrent callers start at most one fetch.
        // After a success, every call returns this same internal map without a new request.
        if (!isInitialized.get()) {
            fetchDiscoveryResult();
        }
        return enrichedKafkaConfig;
    }

    public CloseableHttpClient getClient() {
        return this.client;
    }

    private void fetchDiscoveryResult() {
        log.info("Initializing DiscoveryResult");
        // The client stays open: getClient hands it on, and a retry after a failure reuses it.
        try {
            final DiscoveryFetcher discoveryFetcher = new DiscoveryFetcher(dravefenConfig, this.client);
            // An empty result throws NoSuchElementException. It is not caught below and leaves
            // isInitialized false.
            final DiscoveryResult discoveryResult = discoveryFetcher.executeRequest().orElseThrow();

            // Originals go in first, so any key that discovery also returns takes the discovery
            // value.
            this.enrichedKafkaConfig.putAll(originalKafkaConfig);
            this.enrichedKafkaConfig.putAll(discoveryResult.getConfigs());
            // Set last, only after both merges have completed.
            this.isInitialized.set(true);
        } catch (IOException e) {
            throw new DiscoveryException("Error during HttpClient initialization", e);
        }
    }
}
