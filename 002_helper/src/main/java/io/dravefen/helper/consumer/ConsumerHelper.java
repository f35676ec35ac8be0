package io.dravefen.helper.consumer;

import io.dravefen.helper.config.DravefenKafkaConfig;
import io.dravefen.helper.lineage.KafkaLineageHelper;
import io.dravefen.helper.resolver.ResolverHelper;
import io.dravefen.helper.resolver.exception.AlreadyResolvedException;
import io.dravefen.helper.resolver.exception.ConfigurationException;

import java.time.Duration;
import java.util.Map;
import java.util.Objects;

import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class that helps consumers with group id resolution and lineage headers
 */
public class ConsumerHelper {

    private static final Logger log = LoggerFactory.getLogger(ConsumerHelper.class);

    private final DravefenKafkaConfig dravefenConfig;
    private final ResolverHelper resolverHelper;
    private final KafkaLineageHelper lineageHelper;


    /**
     * lineageHelper is used only when lineage is enabled in dravefenConfig.
     */
    public ConsumerHelper(DravefenKafkaConfig dravefenConfig,
                          ResolverHelper resolverHelper,
                          KafkaLineageHelper lineageHelper) {
        this.dravefenConfig = dravefenConfig;
        this.resolverHelper = resolverHelper;
        this.lineageHelper = lineageHelper;
    }

    /**
     * Resolve the group.id, taking the app.id when no group.id is provided
     *
     * @param enrichedKafkaConfigs the Kafka discovery SDK enriched configs
     */
    public void resolveGroupId(Map<String, Object> enrichedKafkaConfigs) {
        String unresolvedGroupId;
        // group.id wins over app.id. A group.id key mapped to null is not replaced by app.id; it
        // reaches the null check and throws.
        if (enrichedKafkaConfigs.containsKey(ConsumerConfig.GROUP_ID_CONFIG)) {
            unresolvedGroupId = (String) enrichedKafkaConfigs.get(ConsumerConfig.GROUP_ID_CONFIG);
        } else {
            unresolvedGroupId = (String) enrichedKafkaConfigs.get("app.id");
        }

        // Neither key yields a value, so the consumer cannot be configured.
        if (Objects.isNull(unresolvedGroupId)) {
            throw new ConfigurationException("Consumer requires `" + ConsumerConfig.GROUP_ID_CONFIG + "` or `app.id`");
        }
        try {
            // The resolved name is written only when resolving is enabled; otherwise the raw value
            // is put back unchanged.
            enrichedKafkaConfigs.put(ConsumerConfig.GROUP_ID_CONFIG, dravefenConfig.isResolvingEnabled() ?
                    resolverHelper.resolveGroup(unresolvedGroupId) :
                    unresolvedGroupId);
        } catch (AlreadyResolvedException e) {
            // must for idempotency
            log.info(ConsumerConfig.GROUP_ID_CONFIG + " is already resolved");
        }
    }

    /**
     * Override of {@link Consumer#poll(Duration duration)} method with lineage added
     *
     * @param consumer the consumer or stream
     * @param duration the duration of the poll
     * @param <K>      The key type
     * @param <V>      The value type
     * @return the consumer records
     */
    public <K, V> ConsumerRecords<K, V> poll(Consumer<K, V> consumer, Duration duration) {
        // Lineage headers are attached after the poll returns, so callers using this method get
        // them without calling attachLineage.
        return attachLineage(consumer.poll(duration));
    }

    /**
     * Method to attach deserialization headers to ConsumerRecords
     *
     * @param records ConsumerRecords
     * @param <K>     consumer key
     * @param <V>     consumer value
     * @return ConsumerRecords with deserialization headers attached if lineage is enabled
     */
    public <K, V> ConsumerRecords<K, V> attachLineage(ConsumerRecords<K, V> records) {
        // When lineage is disabled, records pass through untouched. Otherwise each record's
        // headers are changed in place, so the returned object is the same one passed in.
        if (dravefenConfig.isLineageEnabled()) {
            for (ConsumerRecord<K, V> consumerRecord : records) {
                lineageHelper.appendDravefenDeserializationHeaders(consumerRecord.headers());
            }
        }
        return records;
    }

}
