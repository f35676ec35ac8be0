/*
 * Declares one method that returns the enriched Kafka config map.
 */
package io.dravefen.helper.discovery;

import java.util.Map;

public interface DiscoveryHelper {

    Map<String, Object> getEnrichedKafkaConfigs();

}
