/*
 * Holds the string keys and default values for Kafka client settings; the private constructor
 * leaves the class as a holder of static constants only.
 */
package io.dravefen.helper.config;

/**
 * Constants that are specific to the Kafka protocol
 */
public class KafkaConfig {

    /**
     * Configuration for automatic schema registration. Confluent.
     */
    public static final String AUTO_REGISTER_SCHEMAS = "auto.register.schemas";
    /**
     * A Boolean object rather than a string, put under auto.register.schemas when the map lacks
     * that key, so schemas are not registered automatically by default.
     */
    public static final Boolean AUTO_REGISTER_SCHEMAS_DEFAULT = Boolean.FALSE;

    /**
     * Written to security.protocol only when that key is absent, so an explicit protocol in the
     * config map still wins.
     */
    public static final String DEFAULT_SECURITY_PROTOCOL = "SSL";

    public static final String SSL_ENDPOINT_IDENTIFICATION_ALGORITHM_DEFAULT = "";

    private KafkaConfig() {
        // Constants only class
    }

    /**
     * Each key below is a standard Kafka SSL key with this prefix; for example,
     * DISCOVERY_SSL_KEYSTORE_TYPE_CONFIG is "DISCOVERY_ssl.keystore.type". This lets a second set
     * of SSL settings live in the same map as the plain ssl.* keys without clashing.
     */
    public static final String DISCOVERY_PREFIX = "DISCOVERY_";
    public static final String DISCOVERY_SSL_KEYSTORE_TYPE_CONFIG = DISCOVERY_PREFIX + "ssl.keystore.type";
    public static final String DISCOVERY_SSL_KEYSTORE_LOCATION_CONFIG = DISCOVERY_PREFIX + "ssl.keystore.location";
    public static final String DISCOVERY_SSL_KEYSTORE_PASSWORD_CONFIG = DISCOVERY_PREFIX + "ssl.keystore.password";
    public static final String DISCOVERY_SSL_KEY_PASSWORD_CONFIG = DISCOVERY_PREFIX + "ssl.key.password";
    public static final String DISCOVERY_SSL_KEYSTORE_KEY_CONFIG = DISCOVERY_PREFIX + "ssl.keystore.key";
    public static final String DISCOVERY_SSL_KEYSTORE_CERTIFICATE_CHAIN_CONFIG = DISCOVERY_PREFIX + "ssl.keystore.certificate.chain";
    public static final String DISCOVERY_SSL_ENDPOINT_IDENTIFICATION_ALGORITHM_CONFIG = DISCOVERY_PREFIX + "ssl.endpoint.identification.algorithm";
    public static final String DISCOVERY_SSL_TRUSTSTORE_TYPE_CONFIG = DISCOVERY_PREFIX + "ssl.truststore.type";
    public static final String DISCOVERY_SSL_TRUSTSTORE_LOCATION_CONFIG = DISCOVERY_PREFIX + "ssl.truststore.location";
    public static final String DISCOVERY_SSL_TRUSTMANAGER_ALGORITHM_CONFIG = DISCOVERY_PREFIX + "ssl.trustmanager.algorithm";
    public static final String DISCOVERY_SSL_TRUSTSTORE_PASSWORD_CONFIG = DISCOVERY_PREFIX + "ssl.truststore.password";
    public static final String DISCOVERY_SSL_TRUSTSTORE_CERTIFICATES_CONFIG = DISCOVERY_PREFIX + "ssl.truststore.certificates";

}
