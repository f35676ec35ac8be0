/*
 * Fetches Discovery API properties over HTTP and wraps them in a DiscoveryResult. The constructor
 * builds the request URL once from the config: it checks the scheme, then appends the application
 * id and any discovery parameters as a query string. executeRequest sends a GET with fixed headers
 * through the injected client. It then turns the status code into parsed properties, an empty set
 * or an exception, and returns an empty Optional when no properties came back. The caller supplies
 * the HTTP client, and this class never closes it.
 */
package io.dravefen.helper.discovery.internals;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.dravefen.helper.config.DravefenConfig;
import io.dravefen.helper.discovery.DiscoveryResult;
import io.dravefen.helper.discovery.exception.ConfigurationFetchFailedException;
import io.dravefen.helper.discovery.util.VersionUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.stream.Collectors;

import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.core5.http.Header;
import org.apache.hc.core5.http.HttpStatus;
import org.apache.hc.core5.http.message.BasicHeader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DiscoveryFetcher {

    private static final Logger log = LoggerFactory.getLogger(DiscoveryFetcher.class);
    private static final String HTTP_SCHEME = "http://";
    public static final String HTTPS_SCHEME = "https://";

    /**
     * The anonymous subclass keeps the generic type at runtime, so Jackson knows to build a
     * Properties object from the JSON.
     */
    private final TypeReference<Properties> propertiesTypeReference = new TypeReference<>() {
    };
    private final ObjectMapper objectMapper = new ObjectMapper();
    private final String url;
    private final DravefenConfig config;
    private final CloseableHttpClient httpClient;

    public DiscoveryFetcher(DravefenConfig config, CloseableHttpClient httpClient) {
        // createUrl works on the parameter, not on this.config. A bad endpoint scheme throws
        // IllegalArgumentException out of the constructor.
        this.url = createUrl(config);
        this.config = config;
        this.httpClient = httpClient;
    }


    public Optional<DiscoveryResult> executeRequest() throws IOException {
        log.info("Fetching Discovery API properties from {}", this.url);
        Properties properties = execute(this.url);
        log.info("Fetched Discovery API properties: {}", properties);
        // A 204 reply yields empty Properties, so it ends here as Optional.empty() rather than as
        // a result.
        return properties == null || properties.isEmpty() ? Optional.empty() : Optional.of(new DiscoveryResult(properties));
    }

    private String createUrl(DravefenConfig config) {
        var endpoint = config.getEndpoint();
        // A null endpoint fails inside startsWith with NullPointerException before any URL is
        // built.
        validateUrl(endpoint);

        StringBuilder sb = new StringBuilder(endpoint);
        if (!endpoint.endsWith("/")) {
            sb.append("/");
        }
        sb.append("?applicationId=");
        sb.append(config.getApplicationId());

        // Each parameter entry becomes key=value, joined by '&'. For example, {env=prod} extends
        // the example above with &env=prod.
        if (!Objects.isNull(config.getDiscoveryParameters())) {
            sb.append("&");
            var queryParameters = config.getDiscoveryParameters()
                    .entrySet()
                    .stream()
                    .map(e -> e.getKey() + "=" + e.getValue())
                    .collect(Collectors.joining("&"));
            sb.append(queryParameters);
        }
        return sb.toString();
    }

    private void validateUrl(String url) {
        if (!isHyperTextUrl(url)) {
            String message = String.format("Provided URL %s needs to start with %s or %s", url, HTTPS_SCHEME, HTTP_SCHEME);
            throw new IllegalArgumentException(message);
        }
    }

    /**
     * Checks if the url starts with http:// or https://
     */
    private boolean isHyperTextUrl(String url) {
        return url.startsWith(HTTPS_SCHEME) || url.startsWith(HTTP_SCHEME);
    }

    private Properties execute(String url) throws IOException, ConfigurationFetchFailedException {

        var request = new HttpGet(url);
        // The headers are rebuilt for every request, so the version lookup in createHeaders runs
        // on each call.
        createHeaders().forEach(request::setHeader);
        // Closing the response releases its pooled connection, whatever the status.
        try (var response = httpClient.execute(request)) {
            int responseCode = response.getCode();
            // Only 200 is parsed. 403 and every other status except 204 throw
            // ConfigurationFetchFailedException, which propagates once the response has been
            // closed.
            if (responseCode == HttpStatus.SC_OK) {
                return parsePropertiesFromResponse(response);
            } else if (responseCode == HttpStatus.SC_NO_CONTENT) {
                log.info("Empty response from Discovery API, no active clusters found");
                return new Properties();
            } else if (responseCode == HttpStatus.SC_FORBIDDEN) {
                log.warn("Forbidden to query Discovery API");
                throw new ConfigurationFetchFailedException("Forbidden to query Discovery Service, check your configuration");
            } else {
                throw new ConfigurationFetchFailedException("Unexpected response code from Discovery API: " + responseCode);
            }
        }
    }


    private Properties parsePropertiesFromResponse(CloseableHttpResponse response) throws IOException {
        // Malformed JSON surfaces as an IOException from Jackson. The entity stream is closed
        // before the enclosing response.
        try (InputStream is = response.getEntity().getContent()) {
            return objectMapper.readValue(is, propertiesTypeReference);
        }
    }

    /**
     * Arrays.asList returns a fixed-size list, which execute only iterates to set each header on
     * the request.
     */
    private List<Header> createHeaders() {
        return Arrays.asList(
                new BasicHeader("Cache-Control", "no-cache"),
                new BasicHeader("X-Application-Id", config.getApplicationId()),
                new BasicHeader("X-Application-Version", config.getApplicationVersion()),
                new BasicHeader("X-Client-Library-Version", VersionUtil.getProjectVersion(DiscoveryFetcher.class))
        );
    }
}
