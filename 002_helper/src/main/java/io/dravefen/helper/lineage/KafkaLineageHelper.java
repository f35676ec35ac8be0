package io.dravefen.helper.lineage;

import io.dravefen.helper.lineage.internals.LineageAppender;
import io.dravefen.helper.lineage.internals.LineageConfig;

import java.util.Map;

import org.apache.kafka.common.header.Headers;

/**
 * KafkaLineageHelper class is used for appending lineage headers for serialisation and deserialisation
 */
public class KafkaLineageHelper implements LineageHelper {
    private final LineageConfig lineageConfig;
    private final LineageAppender appender = new LineageAppender();

    /**
     * Constructor which takes Map of properties as an argument.
     *
     * @param enrichedConfigs configurations related to lineage headers
     */
    public KafkaLineageHelper(Map<String, Object> enrichedConfigs) {
        // Config is parsed once here and reused for every record this helper handles.
        this.lineageConfig = new LineageConfig(enrichedConfigs);
    }

    /**
     * {@inheritDoc}
     */
    public Headers appendDravefenHeaders(Headers originalHeaders) {
        // The appender edits the given headers in place, so the same instance comes back; for null
        // headers nothing is added and null is returned.
        appender.appendLineageForSerialization(originalHeaders, this.lineageConfig);
        return originalHeaders;
    }

    /**
     * {@inheritDoc}
     */
    public Headers appendDravefenDeserializationHeaders(Headers originalHeaders) {
        appender.appendLineageForDeserialization(originalHeaders, this.lineageConfig);
        return originalHeaders;
    }
}
