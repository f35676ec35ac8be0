/*
 * Exercises DravefenKafkaHelper against one plain-HTTP DiscoveryServer, started before all tests
 * and stopped after them. Each test builds a fresh map with clientConfig and lets the helper merge
 * in the discovery answer. It then checks config defaults, group id and topic resolution, and the
 * lineage headers added when records are produced, polled or serialized again. Toggles switch
 * resolving, lineage and system produce per helper, so a test that changes one builds a new
 * helper.
 */
package io.dravefen.helper;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.dravefen.helper.config.DravefenKafkaConfig;
import io.dravefen.helper.config.parser.DravefenKafkaConfigParser;
import io.dravefen.helper.consumer.ConsumerHelper;
import io.dravefen.helper.lineage.KafkaLineageHelper;
import io.dravefen.helper.lineage.internals.LineageAppender;
import io.dravefen.helper.producer.ProducerHelper;
import io.dravefen.helper.resolver.exception.ConfigurationException;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.MockConsumer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.config.types.Password;
import org.apache.kafka.common.header.Headers;
import org.apache.kafka.common.header.internals.RecordHeader;
import org.apache.kafka.common.header.internals.RecordHeaders;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DravefenKafkaHelperTest {

    private static DiscoveryServer discovery;

    @BeforeAll
    static void startDiscoveryServer() throws Exception {
        discovery = new DiscoveryServer(null);
    }

    @AfterAll
    static void stopDiscoveryServer() {
        discovery.close();
    }

    private static Map<String, Object> clientConfig() {
        Map<String, Object> config = new HashMap<>();
        config.put("tenant", "acme");
        config.put("app.id", "orders-app");
        config.put("app.version", "1.2");
        // The endpoint is the server root; the first test expects the parser to append /v2 to it.
        config.put("endpoint", discovery.endpoint("127.0.0.1"));
        return config;
    }

    /**
     * Reads the last header under key as UTF-8; an absent header throws NullPointerException,
     * which fails the test.
     */
    private static String text(Headers headers, String key) {
        return new String(headers.lastHeader(key).value(), StandardCharsets.UTF_8);
    }

    @Test
    void parsesTheKafkaClientConfigurationWithItsDefaults() {
        Map<String, Object> config = clientConfig();
        // The constructor's result is discarded because the check is that it writes its defaults
        // into the caller's own map.
        new DravefenKafkaHelper(config);

        assertEquals("JKS", config.get("ssl.keystore.type"));
        assertEquals("JKS", config.get("ssl.truststore.type"));
        assertEquals("SSL", config.get("security.protocol"));
        assertEquals(Boolean.FALSE, config.get("auto.register.schemas"));
        // Parsing the same map again shows that lineage and resolving both default to on.
        DravefenKafkaConfig parsed = (DravefenKafkaConfig) new DravefenKafkaConfigParser().parse(config);
        assertTrue(parsed.isLineageEnabled());
        assertTrue(parsed.isResolvingEnabled());
        assertEquals(discovery.endpoint("127.0.0.1") + "/v2", parsed.getEndpoint());

        // Setting the lineage toggle in the map is enough for a new parse to report lineage off.
        config.put("dravefen.lineage.toggle", false);
        assertFalse(((DravefenKafkaConfig) new DravefenKafkaConfigParser().parse(config)).isLineageEnabled());
    }

    @Test
    void enrichedConfigsHoldTheResolvedGroupIdAndPlainPasswords() {
        Map<String, Object> config = clientConfig();
        // A Kafka Password is expected back as its plain string in the enriched map.
        config.put("ssl.keystore.password", new Password("secret"));
        DravefenKafkaHelper helper = new DravefenKafkaHelper(config);

        Map<String, Object> enriched = helper.getEnrichedConfigs();

        assertEquals("broker:9093", enriched.get("bootstrap.servers"));
        // group.id comes from app.id through default.group.pattern {tenant}.{name}: acme and
        // orders-app give acme.orders-app.
        assertEquals("acme.orders-app", enriched.get("group.id"));
        assertEquals("secret", enriched.get("ssl.keystore.password"));
        // A second call still yields acme.orders-app, so the tenant prefix is not applied twice.
        assertEquals("acme.orders-app", helper.getEnrichedConfigs().get("group.id"));

        // Calling discoveryHelper before getEnrichedConfigs gives the same group id, so the call
        // order does not matter.
        DravefenKafkaHelper discoveredFirst = new DravefenKafkaHelper(clientConfig());
        assertEquals("c1", discoveredFirst.discoveryHelper().getEnrichedKafkaConfigs().get("cluster"));
        assertEquals("acme.orders-app", discoveredFirst.getEnrichedConfigs().get("group.id"));
    }

    @Test
    void groupIdComesFromGroupIdElseAppIdAndStaysAsGivenWithResolvingOff() {
        DravefenKafkaHelper helper = new DravefenKafkaHelper(clientConfig());
        ConsumerHelper consumerHelper = helper.consumerHelper(helper.getEnrichedConfigs());
        Map<String, Object> consumerConfig = new HashMap<>(Map.of("group.id", "billing", "app.id", "orders-app"));
        // resolveGroupId edits the map in place, and an explicit group.id wins over app.id:
        // billing becomes acme.billing.
        consumerHelper.resolveGroupId(consumerConfig);
        assertEquals("acme.billing", consumerConfig.get("group.id"));
        // With neither group.id nor app.id present, a ConfigurationException is expected.
        assertThrows(ConfigurationException.class, () -> consumerHelper.resolveGroupId(new HashMap<>()));

        Map<String, Object> config = clientConfig();
        config.put("dravefen.resolving.toggle", false);
        // With resolving off, app.id is copied into group.id without the tenant prefix.
        assertEquals("orders-app", new DravefenKafkaHelper(config).getEnrichedConfigs().get("group.id"));
    }

    @Test
    void producerRecordsCarryTheResolvedTopicAndLineageHeadersEachAsItsToggleSays() {
        DravefenKafkaHelper helper = new DravefenKafkaHelper(clientConfig());
        Map<String, Object> enriched = helper.getEnrichedConfigs();
        // The true argument is this DravefenKafkaConfig's lineage flag; the resolver and lineage
        // helpers come from the same helper and enriched map.
        ProducerHelper<String, String> producerHelper = new ProducerHelper<>(new DravefenKafkaConfig(helper.getDravefenConfig(), true),
                helper.resolverHelper(enriched), helper.lineageHelper());

        ProducerRecord<String, String> record = producerHelper.createProducerRecord("orders", "key", "value");

        // default.topic.pattern {tenant}.{environment}.{name} with acme, prod and orders gives
        // acme.prod.orders.
        assertEquals("acme.prod.orders", record.topic());
        // Producer id and version come from app.id and app.version, and the system comes from the
        // discovery answer.
        assertEquals("orders-app", text(record.headers(), "Dravefen-Producer-Id"));
        assertEquals("1.2", text(record.headers(), "Dravefen-Producer-Version"));
        assertEquals("billing", text(record.headers(), "Dravefen-System"));
        // The message id must be 16 bytes and the serialization time 8 bytes, the sizes
        // DiscoveryExample decodes as a UUID and epoch milliseconds.
        assertEquals(16, record.headers().lastHeader("Dravefen-Message-Id").value().length);
        assertEquals(8, record.headers().lastHeader("Dravefen-Serialization-Time").value().length);

        Map<String, Object> config = clientConfig();
        config.put("dravefen.resolving.toggle", false);
        DravefenKafkaHelper plainHelper = new DravefenKafkaHelper(config);
        // Resolving is off in the helper and lineage is false in the config, so the topic must
        // stay orders and the record must carry only the caller's header.
        ProducerRecord<String, String> plain = new ProducerHelper<String, String>(new DravefenKafkaConfig(plainHelper.getDravefenConfig(), false),
                plainHelper.resolverHelper(plainHelper.getEnrichedConfigs()), plainHelper.lineageHelper())
                .createProducerRecord("orders", 0, "key", "value", List.of(new RecordHeader("trace", new byte[]{1})));
        assertEquals("orders", plain.topic());
        // Comparing the whole header array shows that no lineage header was added.
        assertEquals(List.of(new RecordHeader("trace", new byte[]{1})), List.of(plain.headers().toArray()));
    }

    @Test
    void pollAddsDeserializationLineageAndKeepsTheRecordsContext() {
        DravefenKafkaHelper helper = new DravefenKafkaHelper(clientConfig());
        ConsumerHelper consumerHelper = helper.consumerHelper(helper.getEnrichedConfigs());
        TopicPartition partition = new TopicPartition("acme.prod.orders", 0);
        // A MockConsumer stands in for a broker; a partition must be assigned and its beginning
        // offset set before records added to it can be polled.
        MockConsumer<String, String> consumer = new MockConsumer<>("earliest");
        consumer.assign(List.of(partition));
        consumer.updateBeginningOffsets(Map.of(partition, 0L));
        ConsumerRecord<String, String> record = new ConsumerRecord<>(partition.topic(), 0, 0L, "key", "value");
        // A tenant header that an upstream producer already set.
        record.headers().add("Dravefen-Tenant", "upstream".getBytes(StandardCharsets.UTF_8));
        consumer.addRecord(record);

        // poll returns the records with lineage headers added; only the first record is checked.
        Headers headers = consumerHelper.poll(consumer, Duration.ofMillis(10)).iterator().next().headers();

        // The last Dravefen-Tenant header is still upstream, so poll does not replace a tenant set
        // upstream.
        assertEquals("upstream", text(headers, "Dravefen-Tenant"));
        assertEquals("prod", text(headers, "Dravefen-Environment"));
        // The consuming app's app.id becomes the intermediate id; environment and cluster come
        // from discovery.
        assertEquals("orders-app", text(headers, "Dravefen-Intermediate-Id"));
        assertEquals("c1", text(headers, "Dravefen-Cluster"));
        assertEquals(8, headers.lastHeader("Dravefen-Deserialization-Time").value().length);
    }

    @Test
    void serializationRenewsTheMessageIdUnlessSystemProduceIsOnAndClearingKeepsOtherHeaders() {
        // Plays an id received from upstream; it is only compared, never decoded.
        byte[] incomingId = new byte[16];
        Map<String, Object> config = clientConfig();
        KafkaLineageHelper lineageHelper = new DravefenKafkaHelper(config).lineageHelper();
        Headers headers = new RecordHeaders().add("Dravefen-Message-Id", incomingId).add("Dravefen-Producer-Id", "upstream".getBytes(StandardCharsets.UTF_8))
                .add("Dravefen-Deserialization-Time", new byte[8]).add("trace", new byte[]{1});

        // The headers are changed in place.
        lineageHelper.appendDravefenHeaders(headers);

        // With system produce off, a new message id replaces the received one.
        assertFalse(Arrays.equals(incomingId, headers.lastHeader("Dravefen-Message-Id").value()));
        // The existing producer id is kept, while the deserialization time from the consuming side
        // is dropped.
        assertEquals("upstream", text(headers, "Dravefen-Producer-Id"));
        assertNull(headers.lastHeader("Dravefen-Deserialization-Time"));
        // clearLineageHeaders leaves only the non-lineage headers, here trace.
        assertEquals(List.of(new RecordHeader("trace", new byte[]{1})), List.of(new LineageAppender().clearLineageHeaders(headers).toArray()));

        // The same map with system produce on; a new helper is built so the toggle takes effect.
        config.put("dravefen.system.produce.toggle", true);
        Headers systemHeaders = new RecordHeaders().add("Dravefen-Message-Id", incomingId);
        new DravefenKafkaHelper(config).lineageHelper().appendDravefenHeaders(systemHeaders);
        // With system produce on, the received message id passes through unchanged.
        assertArrayEquals(incomingId, systemHeaders.lastHeader("Dravefen-Message-Id").value());
    }
}
