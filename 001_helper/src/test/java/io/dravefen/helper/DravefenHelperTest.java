/*
 * Tests DravefenHelper's parsing of the client configuration, its discovery call over HTTP, and
 * its lineage headers. A local JDK HttpServer stands in for the discovery service. Its handler
 * answers with the status and body that discover stores in static fields just before each request,
 * and it records the request URI and headers in other static fields for the assertions that
 * follow. Because the tests share these fields, each discovery call must set the answer right
 * before it runs.
 */
package io.dravefen.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import io.dravefen.helper.config.DravefenConfig;
import io.dravefen.helper.config.parser.DravefenGenericConfigParser;
import io.dravefen.helper.discovery.exception.ConfigurationFetchFailedException;
import io.dravefen.helper.resolver.exception.PropertyNotSetException;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;

import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DravefenHelperTest {

    /**
     * Shared with the handler thread: status and body are read when a request arrives, and
     * requestUri and requestHeaders are written then.
     */
    private static HttpServer server;
    private static int status;
    private static String body;
    private static URI requestUri;
    private static Headers requestHeaders;

    @BeforeAll
    static void startDiscoveryServer() throws IOException {
        // Port 0 lets the system pick a free port, which serverEndpoint reads back; a backlog of 0
        // means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requestUri = exchange.getRequestURI();
            requestHeaders = exchange.getRequestHeaders();
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // A length of -1 sends no body, so every answer other than 200 is empty whatever body
            // holds.
            exchange.sendResponseHeaders(status, status == 200 ? bytes.length : -1);
            if (status == 200) {
                exchange.getResponseBody().write(bytes);
            }
            // Closing the exchange ends the response so the client call can return.
            exchange.close();
        });
        server.start();
    }

    @AfterAll
    static void stopDiscoveryServer() {
        server.stop(0);
    }

    /**
     * A fresh mutable map for each call, since several tests add or remove keys.
     */
    private static Map<String, Object> clientConfig(String endpoint) {
        Map<String, Object> config = new HashMap<>();
        config.put("tenant", "acme");
        config.put("environment", "prod");
        config.put("app.id", "orders-app");
        config.put("endpoint", endpoint);
        return config;
    }

    private static Map<String, Object> discover(int answerStatus, String answer, String endpoint) {
        status = answerStatus;
        body = answer;
        // A new default Apache client is passed for each call, so no connection state carries over
        // between discoveries.
        return new DravefenHelper(clientConfig(endpoint)).getEnrichedConfigs(HttpClients.createDefault());
    }

    private static String serverEndpoint() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Test
    void parsesTheClientConfigurationWithItsDefaults() {
        Map<String, Object> config = clientConfig("http://discovery/");
        config.remove("environment");
        // Only environment is removed, to show defaults for the rest and discovery parameters
        // reduced to the tenant.
        DravefenConfig parsed = new DravefenHelper(config).getDravefenConfig();

        assertEquals("acme", parsed.getTenant());
        assertEquals("orders-app", parsed.getApplicationId());
        // The application version falls back to unknown when none is configured.
        assertEquals("unknown", parsed.getApplicationVersion());
        // A trailing slash on the endpoint is not doubled when /v2 is appended.
        assertEquals("http://discovery/v2", parsed.getEndpoint());
        assertTrue(parsed.isResolvingEnabled());
        // Parsing writes the resolving toggle back into the caller's map.
        assertEquals(Boolean.TRUE, config.get("dravefen.resolving.toggle"));
        assertEquals(Map.of("tenant", "acme"), parsed.getDiscoveryParameters());
    }

    @Test
    void endpointGetsOneV2SuffixAndTenantAndAppIdAreRequired() {
        DravefenGenericConfigParser parser = new DravefenGenericConfigParser();
        Map<String, Object> config = clientConfig("http://discovery");
        assertEquals("http://discovery/v2", parser.parse(config).getEndpoint());
        config.put("endpoint", "http://discovery/v2/");
        // An endpoint already ending in /v2/ is kept unchanged.
        assertEquals("http://discovery/v2/", parser.parse(config).getEndpoint());
        config.remove("endpoint");
        // An absent endpoint still gets the suffix, which gives unknown/v2.
        assertEquals("unknown/v2", parser.parse(config).getEndpoint());

        config.remove("app.id");
        // This map lacks both endpoint and app.id at this point; the missing app.id is what the
        // test targets.
        assertThrows(PropertyNotSetException.class, () -> parser.parse(config));
        Map<String, Object> noTenant = clientConfig("http://discovery");
        noTenant.remove("tenant");
        assertThrows(PropertyNotSetException.class, () -> parser.parse(noTenant));
    }

    @Test
    void discoversOverHttpAndMergesTheAnswerOverTheClientConfiguration() {
        // The answer sets environment to live over the client's prod, while app.id, absent from
        // the answer, survives from the client configuration.
        Map<String, Object> enriched = discover(200, "{\"bootstrap.servers\": \"broker:9093\", \"environment\": \"live\", \"cluster\": \"c1\"}", serverEndpoint());

        assertEquals("broker:9093", enriched.get("bootstrap.servers"));
        assertEquals("live", enriched.get("environment"));
        assertEquals("c1", enriched.get("cluster"));
        assertEquals("orders-app", enriched.get("app.id"));
        // serverEndpoint has no trailing slash, yet the request reaches /v2/.
        assertEquals("/v2/", requestUri.getPath());
        String query = requestUri.getQuery();
        // applicationId comes first in the query; the discovery parameters tenant and environment
        // follow in no fixed order.
        assertTrue(query.startsWith("applicationId=orders-app&"), query);
        assertTrue(query.contains("tenant=acme") && query.contains("environment=prod"), query);
        assertEquals("orders-app", requestHeaders.getFirst("X-Application-Id"));
        assertEquals("unknown", requestHeaders.getFirst("X-Application-Version"));
        assertEquals("no-cache", requestHeaders.getFirst("Cache-Control"));
        assertTrue(requestHeaders.containsKey("X-Client-Library-Version"));
    }

    @Test
    void discoveryFailsOnEmptyForbiddenAndUnexpectedAnswersAndOnANonHttpEndpoint() {
        // A 204 answer has no configuration to return and surfaces as NoSuchElementException.
        assertThrows(NoSuchElementException.class, () -> discover(204, "", serverEndpoint()));
        ConfigurationFetchFailedException forbidden = assertThrows(ConfigurationFetchFailedException.class, () -> discover(403, "", serverEndpoint()));
        assertTrue(forbidden.getMessage().startsWith("Forbidden"));
        ConfigurationFetchFailedException unexpected = assertThrows(ConfigurationFetchFailedException.class, () -> discover(500, "", serverEndpoint()));
        // For an unexpected status the message ends with the status code itself.
        assertTrue(unexpected.getMessage().endsWith("500"));
        // The ftp scheme fails with IllegalArgumentException, whatever the server would answer.
        assertThrows(IllegalArgumentException.class, () -> discover(200, "{}", "ftp://127.0.0.1"));
    }

    @Test
    void lineageHeadersComeFromTheConfiguration() {
        Map<String, Object> config = clientConfig("http://discovery");
        config.put("instance", "eu");
        config.put("system", "billing");
        config.put("cluster", "c1");

        // Each header takes its value from the configuration key of the same context name.
        assertEquals(Map.of("Dravefen-Tenant", "acme", "Dravefen-Instance", "eu", "Dravefen-Environment", "prod",
                        "Dravefen-System", "billing", "Dravefen-Cluster", "c1"),
                new DravefenHelper(config).lineageHelper().getDravefenHeaders(config));
        config.remove("cluster");
        // Without cluster the header map cannot be built, so cluster is required here.
        assertThrows(PropertyNotSetException.class, () -> new DravefenHelper(config).lineageHelper().getDravefenHeaders(config));
    }
}
