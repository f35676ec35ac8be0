package io.dravefen.helper.config.parser;

import io.dravefen.helper.config.DravefenConfig;
import io.dravefen.helper.config.DravefenKafkaConfig;
import io.dravefen.helper.config.KafkaCommonConfig;

import java.util.Map;

/**
 * Parser for dravefen Kafka configuration a map and returns a {@link DravefenKafkaConfig} object.
 */
public class DravefenKafkaConfigParser implements DravefenConfigParser {


    @Override
    public DravefenConfig parse(final Map<String, Object> config) {
        // The interface default parse fills the shared fields; only the lineage flag is added on
        // top.
        final DravefenConfig defaultParsed = DravefenConfigParser.super.parse(config);
        // Read from dravefen.lineage.toggle with LINEAGE_TOGGLE_DEFAULT as its default.
        final Boolean lineageEnabled = ConfigParser.parseBooleanConfig(config, KafkaCommonConfig.LINEAGE_TOGGLE, false, KafkaCommonConfig.LINEAGE_TOGGLE_DEFAULT);
        return new DravefenKafkaConfig(defaultParsed, lineageEnabled);
    }

}
