/*
 * Static helpers over a Kafka-style config map for the discovery client's SSL setup: one decides
 * whether host names are checked, the other turns password-typed SSL entries into plain strings.
 */
package io.dravefen.helper.discovery;

import io.dravefen.helper.config.parser.ConfigParser;
import io.dravefen.helper.config.parser.KafkaConfigParser;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class KafkaSslConfigurer {
    private KafkaSslConfigurer() {
        //No code needed.
    }

    public static boolean enableHostNameVerification(final Map<String, Object> configMap) {
        // The algorithm is looked up under the DISCOVERY_ key and the plain Kafka key, with
        // "https" as the default. It returns false only for an empty string, which follows Kafka's
        // rule that an empty algorithm turns host name checks off.
        String algorithm = ConfigParser.parseStringConfig(configMap, "DISCOVERY_ssl.endpoint.identification.algorithm", "ssl.endpoint.identification.algorithm", false, "https");
        return !algorithm.isEmpty();
    }

    public static Map<String, Object> convertPasswordConfigs(final Map<String, Object> originals) {
        Map<String, Object> converted = new HashMap<>(originals);
        List<String> passwordConfigs = List.of("ssl.keystore.password", "ssl.key.password", "ssl.keystore.key", "ssl.keystore.certificate.chain",
                "ssl.truststore.password", "ssl.truststore.certificates",
                "DISCOVERY_ssl.keystore.password", "DISCOVERY_ssl.key.password", "DISCOVERY_ssl.keystore.key", "DISCOVERY_ssl.keystore.certificate.chain",
                "DISCOVERY_ssl.truststore.password", "DISCOVERY_ssl.truststore.certificates");
        for (String passwordKey : passwordConfigs) {
            // computeIfPresent leaves absent keys absent. Each present value becomes the parsed
            // Password's string, read from originals.
            converted.computeIfPresent(passwordKey, (key, value) -> KafkaConfigParser.parsePasswordConfig(originals, passwordKey, null, false, "").get().value());
        }
        return converted;
    }
}
