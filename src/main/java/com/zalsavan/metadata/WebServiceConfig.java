package com.zalsavan.metadata;

import com.zalsavan.annotations.Header;
import com.zalsavan.annotations.WebService;
import com.zalsavan.enums.AuthType;
import com.zalsavan.enums.HttpMethod;
import com.zalsavan.enums.role.ParamType;

/**
 * Web service configuration for agents that call remote APIs.
 *
 * @param endpoint URL of the web service endpoint
 * @param httpMethod HTTP method to use (GET, POST, etc.)
 * @param paramType Where input parameters should be placed
 * @param timeout Request timeout in milliseconds
 * @param contentType Request Content-Type header
 * @param accept Request Accept header (for response type)
 * @param followRedirects Whether to automatically follow redirects
 * @param retryCount Number of retry attempts on failure
 * @param retryBackoffMs Milliseconds to wait between retries
 * @param auth Authentication method to use
 * @param authToken Bearer token value (for BEARER auth)
 * @param authUsername Username (for BASIC auth)
 * @param authPassword Password (for BASIC auth)
 * @param apiKeyHeader Header name for API key (for API_KEY auth)
 * @param headers Custom HTTP headers to include in every request
 */
public record WebServiceConfig(
    String endpoint,
    HttpMethod httpMethod,
    ParamType paramType,
    int timeout,
    String contentType,
    String accept,
    boolean followRedirects,
    int retryCount,
    int retryBackoffMs,
    AuthType auth,
    String authToken,
    String authUsername,
    String authPassword,
    String apiKeyHeader,
    Header[] headers
) {

    /**
     * Returns a default WebServiceConfig with sensible defaults.
     */
    public static final WebServiceConfig DEFAULT = new WebServiceConfig(
        "",
        HttpMethod.GET,
        ParamType.BODY,
        30000,
        "application/json",
        "application/json",
        true,
        0,
        1000,
        AuthType.NO_AUTH,
        "",
        "",
        "",
        "X-API-Key",
        new Header[0]
    );

    /**
     * The settings of a {@code @WebService}.
     */
    public static WebServiceConfig from(WebService w) {
        return new WebServiceConfig(w.endpoint(), w.httpMethod(), w.paramType(), w.timeout(), w.contentType(),
                w.accept(), w.followRedirects(), w.retryCount(), w.retryBackoffMs(), w.auth(), w.authToken(),
                w.authUsername(), w.authPassword(), w.apiKeyHeader(), w.headers());
    }

    /**
     * Checks if this service has an endpoint configured.
     */
    public boolean hasEndpoint() {
        // A null endpoint counts as unset, and so does a blank one. DEFAULT carries an empty
        // endpoint, so it reports false until a real URL is supplied.
        return endpoint != null && !endpoint.isBlank();
    }

    /**
     * Checks if authentication is configured.
     */
    public boolean hasAuth() {
        // A null auth is treated the same as NO_AUTH, so callers need no separate null check
        // before reading credentials.
        return auth != null && auth != AuthType.NO_AUTH;
    }

    /**
     * Checks if custom headers are configured.
     */
    public boolean hasHeaders() {
        // A null array and an empty array both mean there are no custom headers.
        return headers != null && headers.length > 0;
    }

    /**
     * Checks if retry is enabled.
     */
    public boolean hasRetry() {
        // Any count of zero or less, including a negative one, disables retry. DEFAULT uses 0, so
        // its retryBackoffMs of 1000 is never waited on.
        return retryCount > 0;
    }
}
