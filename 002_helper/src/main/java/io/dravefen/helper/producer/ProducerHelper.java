package io.dravefen.helper.producer;

import io.dravefen.helper.config.DravefenKafkaConfig;
import io.dravefen.helper.lineage.KafkaLineageHelper;
import io.dravefen.helper.lineage.producer.ExtendedProducerRecord;
import io.dravefen.helper.resolver.ResolverHelper;

import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.header.Header;
import org.apache.kafka.common.header.Headers;

/**
 * ProducerHelper class is used to construct a ProducerRecord for a Kafka producer. It suggests to resolve a custom topic name and/or to append lineage headers. These functions can be disabled by the client, if needed.
 */
public class ProducerHelper<K, V> {
    /**
     * The config flags are checked for every record built, so resolving and lineage are decided
     * per call.
     */
    private final DravefenKafkaConfig dravefenConfig;
    private final ResolverHelper resolverHelper;
    private final KafkaLineageHelper lineageHelper;

    /**
     * Constructor which needs to get a DravefenKafkaConfig, ResolverHelper and KafkaLineageHelper objects as arguments.
     * @see DravefenKafkaConfig
     */
    public ProducerHelper(DravefenKafkaConfig dravefenConfig, ResolverHelper resolverHelper, KafkaLineageHelper lineageHelper) {
        this.dravefenConfig = dravefenConfig;
        this.resolverHelper = resolverHelper;
        this.lineageHelper = lineageHelper;
    }

    /**
     * Method for constructing a Kafka ProducerRecord object based on topic name(expected logical topic name), partition, timestamp, a key, a value and headers (original headers and Kafka lineage headers if enabled).
     *
     * @param topic        String value of a logical topic name.
     * @param partition    Integer value of the partition.
     * @param timestamp    Long value of a timestamp.
     * @param key          Generic key formatted according to the provided serializer.
     * @param value        Generic value formatted according to the provided serializer.
     * @param headers      An Iterable of headers.
     * @return A ProducerRecord object.
     */
    public ProducerRecord<K, V> createProducerRecord(String topic, Integer partition, Long timestamp, K key, V value, Iterable<Header> headers) {
        // The topic is resolved before the record exists, so the record carries the resolved name.
        // Headers passed in become part of the record before lineage is added to them.
        ExtendedProducerRecord<K, V> extendedProducerRecord = new ExtendedProducerRecord<>(getResolvedTopic(topic), partition, timestamp, key, value, headers);
        // Lineage runs on the record's own Headers. The result is set back so the record holds
        // whatever the lineage helper returns, which may be the same instance.
        extendedProducerRecord.setHeaders(appendHeaders(extendedProducerRecord.headers()));
        return extendedProducerRecord;
    }

    /**
     * Method for constructing a Kafka ProducerRecord object based on topic name(expected logical topic name), partition, timestamp, a key, a value and headers (original headers and Kafka lineage headers if enabled).
     *
     * @param topic        String value of a logical topic name.
     * @param partition    Integer value of the partition.
     * @param timestamp    Long value of a timestamp.
     * @param key          Generic key formatted according to the provided serializer.
     * @param value        Generic value formatted according to the provided serializer.
     * @return A ProducerRecord object.
     */
    public ProducerRecord<K, V> createProducerRecord(String topic, Integer partition, Long timestamp, K key, V value) {
        // Overloads fill missing arguments with null. In Kafka's ProducerRecord, a null partition
        // leaves the choice to the partitioner, and a null timestamp lets the producer stamp the
        // record.
        return createProducerRecord(topic, partition, timestamp, key, value, null);
    }

    /**
     * Method for constructing a Kafka ProducerRecord object based on topic name(expected logical topic name), partition, a key, a value and headers (original headers and Kafka lineage headers if enabled).
     *
     * @param topic        String value of a logical topic name.
     * @param partition    Integer value of the partition.
     * @param key          Generic key formatted according to the provided serializer.
     * @param value        Generic value formatted according to the provided serializer.
     * @param headers      An Iterable of headers.
     * @return A ProducerRecord object.
     */
    public ProducerRecord<K, V> createProducerRecord(String topic, Integer partition, K key, V value, Iterable<Header> headers) {
        return createProducerRecord(topic, partition, null, key, value, headers);
    }

    /**
     * Method for constructing a Kafka ProducerRecord object based on topic name(expected logical topic name), partition, a key and a value.
     *
     * @param topic        String value of a logical topic name.
     * @param partition    Integer value of the partition.
     * @param key          Generic key formatted according to the provided serializer.
     * @param value        Generic value formatted according to the provided serializer.
     * @return A ProducerRecord object.
     */
    public ProducerRecord<K, V> createProducerRecord(String topic, Integer partition, K key, V value) {
        return createProducerRecord(topic, partition, null, key, value, null);
    }


    /**
     * Method for constructing a Kafka ProducerRecord object based on topic name(expected logical topic name), a key and a value.
     *
     * @param topic        String value of a logical topic name.
     * @param key          Generic key formatted according to the provided serializer.
     * @param value        Generic value formatted according to the provided serializer.
     * @return A ProducerRecord object.
     */
    public ProducerRecord<K, V> createProducerRecord(String topic, K key, V value) {
        return createProducerRecord(topic, null, null, key, value, null);
    }

    /**
     * Method for constructing a Kafka ProducerRecord object based on topic name(expected logical topic name) and a value.
     *
     * @param topic        String value of a logical topic name.
     * @param value        Generic value formatted according to the provided serializer.
     * @return A ProducerRecord object.
     */
    public ProducerRecord<K, V> createProducerRecord(String topic, V value) {
        // Without a key, the record is built with a null key and no headers beyond lineage.
        return createProducerRecord(topic, null, null, null, value, null);
    }

    /**
     * When resolving is off, the topic is used exactly as given, so callers must then pass the
     * name to produce to.
     */
    private String getResolvedTopic(String topic) {
        return dravefenConfig.isResolvingEnabled()
                ? resolverHelper.resolveTopic(topic)
                : topic;
    }

    /**
     * With lineage off, the headers pass through unchanged and no Dravefen headers are written.
     */
    private Headers appendHeaders(Headers originalHeaders) {
        return dravefenConfig.isLineageEnabled()
                ? lineageHelper.appendDravefenHeaders(originalHeaders)
                : originalHeaders;
    }
}
