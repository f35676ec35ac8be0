/*
 * Builds the CloseableHttpClient used for discovery requests from a Kafka-style config map plus
 * the endpoint and application details in DravefenConfig. For an https endpoint, it builds a TLS
 * SSLContext from key store and trust store settings. Each setting is read under a DISCOVERY_
 * prefixed key and under the plain Kafka key. Every client carries fixed default headers. One
 * shared instance holds the CertLoader that loads every store.
 */
package io.dravefen.helper.discovery.internals;

import io.dravefen.helper.config.DravefenConfig;
import io.dravefen.helper.config.parser.ConfigParser;
import io.dravefen.helper.config.parser.KafkaConfigParser;
import io.dravefen.helper.discovery.KafkaSslConfigurer;
import io.dravefen.helper.discovery.util.VersionUtil;
import io.dravefen.helper.resolver.exception.ConfigurationException;
import io.dravefen.helper.util.keystore.CertLoader;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManagerBuilder;
import org.apache.hc.client5.http.ssl.NoopHostnameVerifier;
import org.apache.hc.client5.http.ssl.SSLConnectionSocketFactoryBuilder;
import org.apache.hc.core5.http.Header;
import org.apache.hc.core5.http.message.BasicHeader;
import org.apache.kafka.common.config.types.Password;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Filter the Kafka properties for SSL properties, password properties and prepare those for the internal HttpClient
 */
public class KafkaPropertyBasedHttpClientFactory {
    private static final Logger log = LoggerFactory.getLogger(KafkaPropertyBasedHttpClientFactory.class);
    /**
     * Package-visible and not final, so code in the same package can swap the shared instance.
     */
    static KafkaPropertyBasedHttpClientFactory instance = new KafkaPropertyBasedHttpClientFactory();
    private final CertLoader certLoader;

    private KafkaPropertyBasedHttpClientFactory() {
        certLoader = new CertLoader();
    }

    public static KafkaPropertyBasedHttpClientFactory instance() {
        return instance;
    }

    public CloseableHttpClient createClient(final Map<String, Object> configMap, final DravefenConfig dravefenConfig) {
        final SSLConnectionSocketFactoryBuilder sslSocketFactory = SSLConnectionSocketFactoryBuilder.create();
        final PoolingHttpClientConnectionManagerBuilder connectionManagerBuilder = PoolingHttpClientConnectionManagerBuilder.create();

        if (dravefenConfig.getEndpoint().startsWith("https://")) {
            if (!KafkaSslConfigurer.enableHostNameVerification(configMap)) {
                sslSocketFactory.setHostnameVerifier(new NoopHostnameVerifier());
            }
            sslSocketFactory.setSslContext(createSSLContext(configMap));
            connectionManagerBuilder.setSSLSocketFactory(sslSocketFactory.build());
        }

        // evictExpiredConnections has the client close expired pooled connections in the
        // background. This matters because KafkaDiscoveryHelper keeps one client open for reuse.
        return HttpClients.custom()
                .setDefaultHeaders(getHttpHeaders(dravefenConfig))
                .setConnectionManager(connectionManagerBuilder.build())
                .evictExpiredConnections()
                .build();
    }

    /**
     * Both stores are loaded before init, so a bad keystore or truststore fails here. The failure
     * is rethrown as ConfigurationException with only the original message.
     */
    private SSLContext createSSLContext(final Map<String, Object> configs) {
        try {
            final SSLContext sslContext = SSLContext.getInstance("TLS");
            final KeyManagerFactory keyManagerFactory = createKeyManager(configs);
            final TrustManagerFactory trustManagerFactory = createTrustManager(configs);
            sslContext.init(keyManagerFactory.getKeyManagers(), trustManagerFactory.getTrustManagers(), new SecureRandom());

            return sslContext;
        } catch (GeneralSecurityException | IOException e) {
            throw new ConfigurationException(e.getMessage());
        }
    }

    /**
     * The branches are tried in order. If the type is "PEM" in any case and a private key string
     * is present, the key store is built from strings, even when a location is also set. Otherwise
     * "PEM" with a non-null location reads a PEM file. Anything else opens a typed store file.
     */
    private KeyManagerFactory createKeyManager(final Map<String, Object> configs) throws IOException, GeneralSecurityException {
        final String type = ConfigParser.parseStringConfig(configs, "DISCOVERY_ssl.keystore.type", "ssl.keystore.type", true, "JKS");
        final String location = ConfigParser.parseStringConfig(configs, "DISCOVERY_ssl.keystore.location", "ssl.keystore.location", false, "");
        final Optional<Password> password = KafkaConfigParser.parsePasswordConfig(configs, "DISCOVERY_ssl.keystore.password", "ssl.keystore.password", false);
        final Optional<Password> keyPassword = KafkaConfigParser.parsePasswordConfig(configs, "DISCOVERY_ssl.key.password", "ssl.key.password", false, "");
        final Optional<Password> privateKey = KafkaConfigParser.parsePasswordConfig(configs, "DISCOVERY_ssl.keystore.key", "ssl.keystore.key", false);
        final Optional<Password> chain = KafkaConfigParser.parsePasswordConfig(configs, "DISCOVERY_ssl.keystore.certificate.chain", "ssl.keystore.certificate.chain", false);
        final KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        final KeyStore keyStore;

        if (isPemStringBased(type, privateKey.isPresent())) {
            // A string-based PEM store needs the certificate chain, the key and the key password
            // all present.
            if (chain.isEmpty() || keyPassword.isEmpty() || privateKey.isEmpty()) {
                throw new ConfigurationException("");
            }
            // An empty key password is handed to the loader as null rather than as an empty array.
            final char[] keyPasswordChars = !keyPassword.get().value().isEmpty() ? keyPassword.get().value().toCharArray() : null;
            keyStore = certLoader.loadStringBasedPemKeyStore(chain.get().value(), privateKey.get().value(), keyPasswordChars);
        } else if (isPemFileBased(type, location)) {
            if (keyPassword.isEmpty()) {
                throw new ConfigurationException("");
            }
            final char[] keyPasswordChars = !keyPassword.get().value().isEmpty() ? keyPassword.get().value().toCharArray() : null;
            keyStore = certLoader.getFileBasedPemKeyStore(location, keyPasswordChars);
        } else {
            if (password.isEmpty() || keyPassword.isEmpty()) {
                throw new ConfigurationException("");
            }
            final char[] passwordChars = !password.get().value().isEmpty() ? password.get().value().toCharArray() : null;
            keyStore = certLoader.createKeystoreFromFile(type, location, passwordChars);
        }
        // Every branch above has already required keyPassword, so get() returns a value here. An
        // empty key password reaches init as an empty array, even though the loader received null.
        factory.init(keyStore, keyPassword.get().value().toCharArray());
        return factory;
    }

    private TrustManagerFactory createTrustManager(final Map<String, Object> configs) throws IOException, GeneralSecurityException {
        final String type;
        final String location;
        final String algorithm;
        final TrustManagerFactory factory;
        final Optional<Password> password;
        final Optional<Password> certs;

        type = ConfigParser.parseStringConfig(configs, "DISCOVERY_ssl.truststore.type", "ssl.truststore.type", true, "JKS");
        location = ConfigParser.parseStringConfig(configs, "DISCOVERY_ssl.truststore.location", "ssl.truststore.location", false, null);
        // SunX509 is passed as the trust manager algorithm default. The null location default
        // makes isPemFileBased return false whenever that default is used.
        algorithm = ConfigParser.parseStringConfig(configs, "DISCOVERY_ssl.trustmanager.algorithm", "ssl.trustmanager.algorithm", false, "SunX509");
        password = KafkaConfigParser.parsePasswordConfig(configs, "DISCOVERY_ssl.truststore.password", "ssl.truststore.password", false);
        certs = KafkaConfigParser.parsePasswordConfig(configs, "DISCOVERY_ssl.truststore.certificates", "ssl.truststore.certificates", false);

        factory = TrustManagerFactory.getInstance(algorithm);
        final KeyStore truststore;

        // Inline PEM certificates take priority over any location. Without them, a "PEM" type with
        // a location reads a PEM file. Otherwise a typed store file is opened, and its password
        // must be present.
        if (certs.isPresent()) {
            truststore = certLoader.loadStringBasedPemTrustStore(certs.get().value());
        } else if (isPemFileBased(type, location)) {
            truststore = certLoader.getFileBasedPemTrustStore(location);
        } else {
            if (password.isEmpty()) {
                throw new ConfigurationException("");
            }
            final char[] passwordChars = !password.get().value().isEmpty() ? password.get().value().toCharArray() : null;
            truststore = certLoader.createKeystoreFromFile(type, location, passwordChars);
        }

        factory.init(truststore);
        return factory;
    }

    /**
     * Arrays.asList returns a fixed-size list. These four headers go on every request the client
     * sends.
     */
    List<Header> getHttpHeaders(final DravefenConfig dravefenConfig) {
        return Arrays.asList(
                new BasicHeader("Cache-Control", "no-cache"),
                new BasicHeader("X-Application-Id", dravefenConfig.getApplicationId()),
                new BasicHeader("X-Application-Version", dravefenConfig.getApplicationVersion()),
                new BasicHeader("X-Client-Library-Version", VersionUtil.getProjectVersion(KafkaPropertyBasedHttpClientFactory.class))
        );
    }

    boolean isPemFileBased(final String type, final String location) {
        // Both a "PEM" type, matched ignoring case, and a non-null location are needed. An empty
        // location string still counts.
        return "PEM".equalsIgnoreCase(type) && Objects.nonNull(location);
    }

    boolean isPemStringBased(final String type, boolean isPrivateKeyPresent) {
        // The key argument is only a presence flag, since the key itself is checked later in
        // createKeyManager.
        return "PEM".equalsIgnoreCase(type) && isPrivateKeyPresent;
    }
}
