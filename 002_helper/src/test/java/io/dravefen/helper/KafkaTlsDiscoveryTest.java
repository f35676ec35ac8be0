/*
 * Checks discovery over mutual TLS against one HTTPS DiscoveryServer, built once from PKCS12
 * stores in the test resources. Client key material is given in each supported form: PEM text, PEM
 * files or PKCS12 files, with or without the DISCOVERY_ prefix that limits the settings to
 * discovery. The failure cases expect a hostname mismatch to surface as a DiscoveryException
 * caused by SSLPeerUnverifiedException. They also expect incomplete PEM input to be refused with a
 * KeyStoreException that names what is missing.
 */
package io.dravefen.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.dravefen.helper.discovery.exception.DiscoveryException;
import io.dravefen.helper.util.keystore.exception.KeyStoreException;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.TrustManagerFactory;

import org.apache.kafka.common.config.types.Password;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The client key and certificate and the CA are test data under src/test/resources; the server's
 * certificate names localhost only, so calls to 127.0.0.1 pass only with the hostname check off.
 */
class KafkaTlsDiscoveryTest {

    /**
     * One password opens every test store and the encrypted PEM key.
     */
    private static final String PASSWORD = "changeit";
    private static DiscoveryServer discovery;

    @BeforeAll
    static void startDiscoveryServer() throws Exception {
        // The server presents its key from server.p12 and trusts the certificates in
        // truststore.p12, which it also uses to verify client certificates.
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(store("server.p12"), PASSWORD.toCharArray());
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(store("truststore.p12"));
        SSLContext tls = SSLContext.getInstance("TLS");
        // A null SecureRandom makes the JSSE use its default source.
        tls.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
        discovery = new DiscoveryServer(tls);
    }

    @AfterAll
    static void stopDiscoveryServer() {
        discovery.close();
    }

    private static KeyStore store(String name) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        // The stream is closed after loading; a wrong password or a damaged file fails setup with
        // an exception.
        try (InputStream in = Files.newInputStream(resource(name))) {
            store.load(in, PASSWORD.toCharArray());
        }
        return store;
    }

    private static Path resource(String name) throws Exception {
        // Turning the classpath URL into a Path needs the resources as plain files, not entries in
        // a jar; a missing resource throws NullPointerException.
        return Path.of(KafkaTlsDiscoveryTest.class.getResource("/" + name).toURI());
    }

    /**
     * host decides whether the URL matches the certificate's localhost name.
     */
    private static Map<String, Object> clientConfig(String host) {
        Map<String, Object> config = new HashMap<>();
        config.put("tenant", "acme");
        config.put("app.id", "orders-app");
        config.put("endpoint", discovery.endpoint(host));
        return config;
    }

    /**
     * prefix is empty for the shared Kafka ssl settings, or DISCOVERY_ for settings used only by
     * discovery.
     */
    private static Map<String, Object> pemFiles(String prefix, String host) throws Exception {
        Map<String, Object> config = clientConfig(host);
        config.put(prefix + "ssl.keystore.type", "PEM");
        config.put(prefix + "ssl.keystore.location", resource("client-keystore.pem").toString());
        config.put(prefix + "ssl.key.password", PASSWORD);
        config.put(prefix + "ssl.truststore.type", "PEM");
        config.put(prefix + "ssl.truststore.location", resource("ca.pem").toString());
        return config;
    }

    private static Map<String, Object> discover(Map<String, Object> config) {
        return new DravefenKafkaHelper(config).discoveryHelper().getEnrichedKafkaConfigs();
    }

    @Test
    void discoversOverHttpsWithAnEncryptedPemKeyAndTrustGivenAsText() throws Exception {
        Map<String, Object> config = clientConfig("127.0.0.1");
        // The same PEM text holds both the key and its certificate chain, so it fills both
        // settings.
        String keystore = Files.readString(resource("client-keystore.pem"));
        config.put("ssl.keystore.type", "PEM");
        config.put("ssl.keystore.key", new Password(keystore));
        config.put("ssl.keystore.certificate.chain", keystore);
        config.put("ssl.key.password", new Password(PASSWORD));
        config.put("ssl.truststore.certificates", Files.readString(resource("ca.pem")));
        // An empty identification algorithm turns the hostname check off, which is needed because
        // the URL uses 127.0.0.1.
        config.put("ssl.endpoint.identification.algorithm", "");

        Map<String, Object> enriched = discover(config);

        assertEquals("broker:9093", enriched.get("bootstrap.servers"));
        assertEquals("c1", enriched.get("cluster"));
    }

    @Test
    void discoversWithKeystoreFilesOrPemFilesUnderTheDiscoveryPrefix() throws Exception {
        Map<String, Object> config = clientConfig("localhost");
        // PKCS12 stores need store passwords as well as the key password, which the PEM variant
        // does without.
        config.put("DISCOVERY_ssl.keystore.type", "PKCS12");
        config.put("DISCOVERY_ssl.keystore.location", resource("client.p12").toString());
        config.put("DISCOVERY_ssl.keystore.password", PASSWORD);
        config.put("DISCOVERY_ssl.key.password", PASSWORD);
        config.put("DISCOVERY_ssl.truststore.type", "PKCS12");
        config.put("DISCOVERY_ssl.truststore.location", resource("truststore.p12").toString());
        config.put("DISCOVERY_ssl.truststore.password", PASSWORD);
        assertEquals("c1", discover(config).get("cluster"));

        assertEquals("c1", discover(pemFiles("DISCOVERY_", "localhost")).get("cluster"));
    }

    @Test
    void hostnameIsCheckedByDefaultAndIncompletePemIsRefused() throws Exception {
        DiscoveryException mismatch = assertThrows(DiscoveryException.class, () -> discover(pemFiles("", "127.0.0.1")));
        assertInstanceOf(SSLPeerUnverifiedException.class, mismatch.getCause());

        Map<String, Object> noCertificate = pemFiles("", "localhost");
        noCertificate.remove("ssl.keystore.location");
        noCertificate.put("ssl.keystore.key", Files.readString(resource("client-keystore.pem")));
        // An empty chain next to the key text must be refused with a message naming the
        // certificate.
        noCertificate.put("ssl.keystore.certificate.chain", "");
        assertTrue(assertThrows(KeyStoreException.class, () -> discover(noCertificate)).getMessage().contains("certificate"));

        Map<String, Object> noKey = pemFiles("", "localhost");
        // ca.pem holds certificates only, so the keystore has no private key, and the message must
        // say so.
        noKey.put("ssl.keystore.location", resource("ca.pem").toString());
        assertTrue(assertThrows(KeyStoreException.class, () -> discover(noKey)).getMessage().contains("private key"));
    }
}
