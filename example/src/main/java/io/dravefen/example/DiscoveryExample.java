/*
 * Shows the client flow in one run. It reads a properties file, builds a DravefenKafkaHelper,
 * prints the enriched configuration, builds a record for a logical topic and polls it back through
 * a MockConsumer. No broker is used, but the helper still calls discovery, so the endpoint in the
 * file must be reachable. The producer record's topic and headers are handed to the consumer, so
 * the output shows lineage added on both sides.
 */
package io.dravefen.example;

import io.dravefen.helper.DravefenKafkaHelper;
import io.dravefen.helper.config.DravefenKafkaConfig;
import io.dravefen.helper.config.KafkaCommonConfig;
import io.dravefen.helper.producer.ProducerHelper;
import io.dravefen.helper.util.MapUtil;

import java.io.IOException;
import java.io.Reader;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.TreeMap;
import java.util.UUID;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.MockConsumer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.header.Header;
import org.apache.kafka.common.header.Headers;
import org.apache.kafka.common.record.RecordBatch;
import org.apache.kafka.common.record.TimestampType;

/**
 * What a caller does: loads its client configuration from the properties file named on the command
 * line, enriches it through discovery, builds a producer record for a logical topic and consumes it
 * through a MockConsumer (no broker is needed), printing what the helpers gave at each step.
 */
public class DiscoveryExample {

    public static void main(String[] args) throws IOException {
        Properties properties = new Properties();
        // args[0] must name the file; run without an argument, the array access throws.
        try (Reader reader = Files.newBufferedReader(Path.of(args[0]))) {
            properties.load(reader);
        }
        Map<String, Object> config = MapUtil.objectToStringMap(properties);
        DravefenKafkaHelper helper = new DravefenKafkaHelper(config);

        Map<String, Object> enriched = helper.getEnrichedConfigs();
        System.out.println("Enriched configuration:");
        // A TreeMap copy prints the keys in sorted order.
        new TreeMap<>(enriched).forEach((key, value) -> System.out.println("  " + key + " = " + value));
        System.out.println("Resolved group.id: " + enriched.get("group.id"));

        // Unboxes the lineage toggle from the same map after the helper's constructor has run; it
        // becomes the lineage flag of the producer's DravefenKafkaConfig.
        boolean lineageEnabled = (Boolean) config.get(KafkaCommonConfig.LINEAGE_TOGGLE);
        ProducerHelper<String, String> producerHelper = new ProducerHelper<>(new DravefenKafkaConfig(helper.getDravefenConfig(), lineageEnabled),
                helper.resolverHelper(enriched), helper.lineageHelper());
        ProducerRecord<String, String> record = producerHelper.createProducerRecord("orders", "order-1", "{\"amount\": 42}");
        System.out.println("Producer record for the logical topic 'orders': topic " + record.topic());
        print(record.headers());

        // The consumer reads the resolved topic, such as acme.prod.orders, not the logical name
        // orders.
        TopicPartition partition = new TopicPartition(record.topic(), 0);
        MockConsumer<String, String> consumer = new MockConsumer<>("earliest");
        consumer.assign(List.of(partition));
        consumer.updateBeginningOffsets(Map.of(partition, 0L));
        // Sizes of -1 and NO_TIMESTAMP mark unknown values; passing record.headers() hands the
        // producer's lineage on to poll.
        consumer.addRecord(new ConsumerRecord<>(record.topic(), 0, 0L, RecordBatch.NO_TIMESTAMP, TimestampType.NO_TIMESTAMP_TYPE,
                -1, -1, record.key(), record.value(), record.headers(), Optional.empty()));
        // poll adds the consumer-side lineage before the records are returned.
        for (ConsumerRecord<String, String> consumed : helper.consumerHelper(enriched).poll(consumer, Duration.ofMillis(100))) {
            System.out.println("Consumed from " + consumed.topic() + " with the lineage that poll added:");
            print(consumed.headers());
        }
    }

    private static void print(Headers headers) {
        for (Header header : headers) {
            System.out.println("  " + header.key() + ": " + show(header));
        }
    }

    /**
     * Times are 8-byte epoch milliseconds, the message id a 16-byte UUID, the rest UTF-8 text.
     */
    private static String show(Header header) {
        if (header.value() == null) {
            return "null";
        }
        // A -Time value shorter than 8 bytes, or a message id shorter than 16, throws
        // BufferUnderflowException.
        ByteBuffer value = ByteBuffer.wrap(header.value());
        if (header.key().endsWith("-Time")) {
            return Instant.ofEpochMilli(value.getLong()).toString();
        }
        if (header.key().endsWith("-Message-Id")) {
            // Java evaluates arguments left to right, so the first long read becomes the most
            // significant half.
            return new UUID(value.getLong(), value.getLong()).toString();
        }
        return new String(header.value(), StandardCharsets.UTF_8);
    }
}
