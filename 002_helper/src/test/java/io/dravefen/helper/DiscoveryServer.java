package io.dravefen.helper;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;

/**
 * The tests' discovery service on 127.0.0.1: answers every GET with one JSON object, over HTTP, or
 * over HTTPS with client certificates required when given a TLS context.
 */
final class DiscoveryServer implements AutoCloseable {

    /**
     * Fixed discovery reply. Tests read bootstrap.servers, cluster, system and environment from
     * it, and the patterns drive resolution: topic orders for tenant acme in prod becomes
     * acme.prod.orders.
     */
    static final String ANSWER = "{\"bootstrap.servers\": \"broker:9093\", \"tenant\": \"acme\", \"environment\": \"prod\","
            + " \"instance\": \"eu\", \"system\": \"billing\", \"cluster\": \"c1\","
            + " \"default.topic.pattern\": \"{tenant}.{environment}.{name}\", \"default.group.pattern\": \"{tenant}.{name}\","
            + " \"default.transactional.id.pattern\": \"{tenant}.tx.{name}\"}";

    private final HttpServer server;

    DiscoveryServer(SSLContext tls) throws IOException {
        // Port 0 lets the operating system pick a free port, so runs do not clash; endpoint reads
        // the real port back.
        InetSocketAddress address = new InetSocketAddress("127.0.0.1", 0);
        if (Objects.isNull(tls)) {
            server = HttpServer.create(address, 0);
        } else {
            HttpsServer httpsServer = HttpsServer.create(address, 0);
            httpsServer.setHttpsConfigurator(new HttpsConfigurator(tls) {
                @Override
                public void configure(HttpsParameters params) {
                    SSLParameters parameters = tls.getDefaultSSLParameters();
                    // Applied on each handshake, so a client that offers no certificate fails the
                    // handshake.
                    parameters.setNeedClientAuth(true);
                    params.setSSLParameters(parameters);
                }
            });
            server = httpsServer;
        }
        // Context "/" matches every request path, and the handler ignores method and body, so any
        // request receives ANSWER.
        server.createContext("/", exchange -> {
            byte[] bytes = ANSWER.getBytes(StandardCharsets.UTF_8);
            // The length is counted in bytes, not chars, so Content-Length matches the UTF-8 body.
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
    }

    String endpoint(String host) {
        return (server instanceof HttpsServer ? "https://" : "http://") + host + ":" + server.getAddress().getPort();
    }

    @Override
    public void close() {
        // A delay of 0 stops at once, without waiting for exchanges still in flight.
        server.stop(0);
    }
}
