/*
 * Writes lineage metadata into Kafka record headers in place, with one pass for the produce side
 * and one for the consume side, and can also copy headers with every lineage key stripped. Both
 * append passes read their values from a LineageConfig and route single-key writes through the two
 * private append overloads, which either replace a key or keep whatever value is already there. On
 * serialization the pass drops the read timestamp, keeps or mints a message id, records the first
 * producer only once, and rewrites the intermediate, timestamp and context keys. On
 * deserialization it stamps the read time and fills in only the missing context keys.
 */
package io.dravefen.helper.lineage.internals;

import java.util.Set;
import java.util.UUID;

import org.apache.kafka.common.header.Header;
import org.apache.kafka.common.header.Headers;
import org.apache.kafka.common.header.internals.RecordHeaders;

/**
 * Writes Dravefen lineage headers into Kafka Headers in place. Every method that adds headers returns
 * without effect when the Headers are null.
 */
public class LineageAppender {

    private static final String DRAVEFEN_MESSAGE_ID_HEADER = "Dravefen-Message-Id";
    private static final String DRAVEFEN_SERIALIZATION_TIME_HEADER = "Dravefen-Serialization-Time";
    private static final String DRAVEFEN_DESERIALIZATION_TIME_HEADER = "Dravefen-Deserialization-Time";
    private static final String DRAVEFEN_COPY_FLAGS_HEADER = "Dravefen-Copy-Flags";
    private static final String DRAVEFEN_PRODUCER_ID_HEADER = "Dravefen-Producer-Id";
    private static final String DRAVEFEN_PRODUCER_VERSION_HEADER = "Dravefen-Producer-Version";
    private static final String DRAVEFEN_INTERMEDIATE_ID_HEADER = "Dravefen-Intermediate-Id";
    private static final String DRAVEFEN_INTERMEDIATE_VERSION_HEADER = "Dravefen-Intermediate-Version";
    private static final String DRAVEFEN_SYSTEM_HEADER = "Dravefen-System";
    private static final String DRAVEFEN_INSTANCE_HEADER = "Dravefen-Instance";
    private static final String DRAVEFEN_CLUSTER_HEADER = "Dravefen-Cluster";
    private static final String DRAVEFEN_TENANT_HEADER = "Dravefen-Tenant";
    private static final String DRAVEFEN_ENVIRONMENT_HEADER = "Dravefen-Environment";

    /**
     * The key set that clearLineageHeaders filters on; a new header constant left out of this set
     * stays in the filtered copy.
     */
    private static final Set<String> LINEAGE_HEADERS = Set.of(
            DRAVEFEN_MESSAGE_ID_HEADER,
            DRAVEFEN_SERIALIZATION_TIME_HEADER,
            DRAVEFEN_DESERIALIZATION_TIME_HEADER,
            DRAVEFEN_COPY_FLAGS_HEADER,
            DRAVEFEN_PRODUCER_ID_HEADER,
            DRAVEFEN_PRODUCER_VERSION_HEADER,
            DRAVEFEN_INTERMEDIATE_ID_HEADER,
            DRAVEFEN_INTERMEDIATE_VERSION_HEADER,
            DRAVEFEN_SYSTEM_HEADER,
            DRAVEFEN_INSTANCE_HEADER,
            DRAVEFEN_CLUSTER_HEADER,
            DRAVEFEN_TENANT_HEADER,
            DRAVEFEN_ENVIRONMENT_HEADER
    );

    /**
     * Builds a new RecordHeaders and leaves the input unchanged, copying non-lineage headers in
     * their original order, duplicates included; it has no null check, so a null argument throws
     * NullPointerException at the loop.
     */
    public Headers clearLineageHeaders(Headers headers) {
        var filteredHeaders = new RecordHeaders();
        for (final Header header : headers) {
            if (!LINEAGE_HEADERS.contains(header.key())) {
                filteredHeaders.add(header.key(), header.value());
            }
        }
        return filteredHeaders;
    }

    public void appendLineageForDeserialization(Headers headers, LineageConfig lineageConfig) {
        if (headers == null) {
            return;
        }
        // Override is true, so each read restamps the time and replaces any earlier value.
        append(headers, DRAVEFEN_DESERIALIZATION_TIME_HEADER, System.currentTimeMillis(), true);
        // Context keys use override false, so a producer's value wins and config only fills gaps:
        // an incoming tenant "a" with a configured tenant "b" stays "a".
        append(headers, DRAVEFEN_TENANT_HEADER, lineageConfig.getTenant(), false);
        append(headers, DRAVEFEN_ENVIRONMENT_HEADER, lineageConfig.getEnvironment(), false);
        // The reader overwrites the intermediate id and version, so the latest hop is this
        // application.
        append(headers, DRAVEFEN_INTERMEDIATE_ID_HEADER, lineageConfig.getApplicationId(), true);
        append(headers, DRAVEFEN_INTERMEDIATE_VERSION_HEADER, lineageConfig.getApplicationVersion(), true);
        append(headers, DRAVEFEN_SYSTEM_HEADER, lineageConfig.getSystem(), false);
        append(headers, DRAVEFEN_INSTANCE_HEADER, lineageConfig.getInstance(), false);
        append(headers, DRAVEFEN_CLUSTER_HEADER, lineageConfig.getCluster(), false);
    }

    public void appendLineageForSerialization(Headers headers, LineageConfig lineageConfig) {
        if (headers == null) {
            return;
        }

        // Removing this stops a record that was read and produced again from carrying the
        // consumer's read timestamp forward.
        headers.remove(DRAVEFEN_DESERIALIZATION_TIME_HEADER);

        // With system produce off, the incoming message id is dropped and a new one is minted
        // below; with it on, an existing id survives.
        if (!lineageConfig.isSystemProduceEnabled()) {
            headers.remove(DRAVEFEN_COPY_FLAGS_HEADER);
            headers.remove(DRAVEFEN_MESSAGE_ID_HEADER);
        }

        if (headers.lastHeader(DRAVEFEN_MESSAGE_ID_HEADER) == null) {
            HeaderSerDe.addUuidHeader(headers, DRAVEFEN_MESSAGE_ID_HEADER, UUID.randomUUID());
        }

        // The producer id is written only by the first producer that has an application id; the
        // old version is removed first so the version stays paired with the id just written.
        if (headers.lastHeader(DRAVEFEN_PRODUCER_ID_HEADER) == null && lineageConfig.getApplicationId() != null) {
            headers.remove(DRAVEFEN_PRODUCER_VERSION_HEADER);
            HeaderSerDe.addStringHeader(headers, DRAVEFEN_PRODUCER_ID_HEADER, lineageConfig.getApplicationId());
            HeaderSerDe.addStringHeader(headers, DRAVEFEN_PRODUCER_VERSION_HEADER, lineageConfig.getApplicationVersion());
        }

        headers.remove(DRAVEFEN_INTERMEDIATE_ID_HEADER);
        headers.remove(DRAVEFEN_INTERMEDIATE_VERSION_HEADER);
        HeaderSerDe.addStringHeader(headers, DRAVEFEN_INTERMEDIATE_ID_HEADER, lineageConfig.getApplicationId());
        HeaderSerDe.addStringHeader(headers, DRAVEFEN_INTERMEDIATE_VERSION_HEADER, lineageConfig.getApplicationVersion());
        // The serialization time is always replaced with the current clock.
        headers.remove(DRAVEFEN_SERIALIZATION_TIME_HEADER);
        HeaderSerDe.addLongHeader(headers, DRAVEFEN_SERIALIZATION_TIME_HEADER, System.currentTimeMillis());
        // Unlike the deserialization pass, override is true here, so the configured values replace
        // whatever the record arrived with.
        append(headers, DRAVEFEN_TENANT_HEADER, lineageConfig.getTenant(), true);
        append(headers, DRAVEFEN_ENVIRONMENT_HEADER, lineageConfig.getEnvironment(), true);
        append(headers, DRAVEFEN_INTERMEDIATE_ID_HEADER, lineageConfig.getApplicationId(), true);
        append(headers, DRAVEFEN_INTERMEDIATE_VERSION_HEADER, lineageConfig.getApplicationVersion(), true);
        append(headers, DRAVEFEN_SYSTEM_HEADER, lineageConfig.getSystem(), true);
        append(headers, DRAVEFEN_INSTANCE_HEADER, lineageConfig.getInstance(), true);
        append(headers, DRAVEFEN_CLUSTER_HEADER, lineageConfig.getCluster(), true);
    }

    /**
     * Headers.remove deletes every header with this key, so after an override the key holds
     * exactly one value; without an override, any existing value blocks the write.
     */
    private void append(Headers headers, String headerKey, String headerValue, boolean override) {
        if (headers == null) {
            return;
        }
        if (override) {
            headers.remove(headerKey);
        }
        if (headers.lastHeader(headerKey) == null) {
            HeaderSerDe.addStringHeader(headers, headerKey, headerValue);
        }
    }

    /**
     * This Long overload follows the same replace-or-keep rule and is used for the timestamp
     * headers.
     */
    private void append(Headers headers, String headerKey, Long headerValue, boolean override) {
        if (headers == null) {
            return;
        }
        if (override) {
            headers.remove(headerKey);
        }
        if (headers.lastHeader(headerKey) == null) {
            HeaderSerDe.addLongHeader(headers, headerKey, headerValue);
        }
    }
}
