/*
 * Turns an action's metadata and parameter map into one HTTP call through OkHttp and returns the
 * decoded response. execute checks the action type and looks for an Idempotent annotation on the
 * action method or its declaring class. With no annotation, or with strategy NONE, it calls
 * doHttpCall directly; otherwise it derives a key and runs doHttpCall through IdempotencyResolver
 * with the store. doHttpCall builds the URL, adds auth headers resolved from environment
 * variables, custom headers and the key header, then sends the request. A successful body is
 * parsed as JSON, falling back to the raw text; failures become ActionExecutionException.
 */
package com.zalsavan.actions.executors;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zalsavan.annotations.Header;
import com.zalsavan.enums.ActionType;
import com.zalsavan.enums.AuthType;
import com.zalsavan.enums.HttpMethod;
import com.zalsavan.enums.role.ParamType;
import com.zalsavan.exceptions.ActionExecutionException;
import com.zalsavan.idempotency.IdempotencyKeySupplier;
import com.zalsavan.idempotency.IdempotencyResolver;
import com.zalsavan.idempotency.IdempotencyStore;
import com.zalsavan.idempotency.Idempotent;
import com.zalsavan.idempotency.InMemoryIdempotencyStore;
import com.zalsavan.idempotency.KeyStrategy;
import com.zalsavan.metadata.ActionMetadata;
import com.zalsavan.metadata.ParamSpec;
import com.zalsavan.roles.Role;
import com.zalsavan.utils.HttpClientFactory;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Executes WebService type actions (HTTP API calls).
 * Implements TypedActionExecutor interface.
 *
 * <p>Supports:</p>
 * <ul>
 *   <li>HTTP methods: GET, POST, PUT, DELETE, PATCH, HEAD, OPTIONS</li>
 *   <li>Authentication: Basic, Bearer Token, API Key</li>
 *   <li>Parameter passing: PATH, QUERY, BODY</li>
 *   <li>JSON serialization/deserialization</li>
 * </ul>
 *
 * <p>Action-level idempotency: when the action method is
 * annotated {@link Idempotent}, the executor resolves a stable key
 * (via {@link KeyStrategy}), consults an {@link IdempotencyStore}, and
 * returns the cached response on hit. The store
 * defaults to {@link InMemoryIdempotencyStore} and can be swapped.</p>
 */
public class WebServiceExecutor implements TypedActionExecutor {

    private static final Logger logger = LoggerFactory.getLogger(WebServiceExecutor.class);
    /**
     * Sent only for POST, PUT, PATCH and DELETE, and only when a key was derived.
     */
    private static final String IDEMPOTENCY_KEY_HEADER = "Idempotency-Key";

    /**
     * Shared client from the factory; a per-action timeout derives a separate client from it
     * instead of changing it.
     */
    private final OkHttpClient httpClient;
    private final ObjectMapper objectMapper;
    private final IdempotencyStore idempotencyStore;

    public WebServiceExecutor() {
        // Each executor built this way gets its own new in-memory store.
        this(new InMemoryIdempotencyStore());
    }

    public WebServiceExecutor(IdempotencyStore idempotencyStore) {
        this.httpClient = HttpClientFactory.getSharedClient();
        this.objectMapper = new ObjectMapper();
        // A null store is rejected here, so execute never has to check for one.
        this.idempotencyStore = Objects.requireNonNull(idempotencyStore, "idempotencyStore");
    }

    /** Returns the idempotency store used by this executor. */
    public IdempotencyStore idempotencyStore() {
        return idempotencyStore;
    }

    @Override
    public Object execute(ActionMetadata action, Role role, Map<String, Object> parameters, Map<String, Object> context) {
        // Guards against being handed an action meant for another executor type.
        if (!action.isWebService()) {
            throw new IllegalArgumentException("Action is not a WebService type");
        }

        Idempotent idempotent = resolveIdempotent(action);
        // No key is derived on this path, so doHttpCall receives null and sends no Idempotency-Key
        // header.
        if (idempotent == null || idempotent.strategy() == KeyStrategy.NONE) {
            return doHttpCall(action, parameters, null);
        }

        // Idempotent path: derive a stable key, return cached response on hit.
        IdempotencyKeySupplier supplier = role instanceof IdempotencyKeySupplier s ? s : null;
        // The key is computed here so the lambda can send it as the header; the resolver receives
        // the same strategy, name, parameters and supplier.
        String headerKey = IdempotencyResolver.deriveKey(
                idempotent.strategy(), action.getName(), parameters, supplier
        );

        try {
            return IdempotencyResolver.execute(
                    idempotent,
                    idempotencyStore,
                    action.getName(),
                    parameters,
                    supplier,
                    () -> doHttpCall(action, parameters, headerKey)
            );
        } catch (RuntimeException re) {
            // doHttpCall declares no checked exceptions, so its ActionExecutionException is
            // unchecked and passes through unchanged here; only checked exceptions from the
            // resolver get wrapped as UNKNOWN.
            throw re;
        } catch (Exception e) {
            throw new ActionExecutionException(
                    "WebService action '" + action.getName() + "' failed: " + e.getMessage(),
                    e,
                    action.getName(),
                    ActionType.WEB_SERVICE,
                    ActionExecutionException.ErrorCategory.UNKNOWN
            );
        }
    }

    private Idempotent resolveIdempotent(ActionMetadata action) {
        Method method = action.getMethod();
        if (method == null) return null;
        Idempotent ann = method.getAnnotation(Idempotent.class);
        // An annotation on the method takes precedence over one on the declaring class.
        if (ann != null) return ann;
        return method.getDeclaringClass().getAnnotation(Idempotent.class);
    }

    private Object doHttpCall(ActionMetadata action, Map<String, Object> parameters, String idempotencyKey) {
        try {
            String endpoint = action.getEndpoint();
            HttpMethod method = action.getHttpMethod();
            ParamType paramType = action.getParamType();
            int timeout = action.getTimeout();

            String url = buildUrl(endpoint, action, parameters, paramType);

            Request.Builder requestBuilder = new Request.Builder().url(url);

            addAuthHeaders(requestBuilder, action);
            addCustomHeaders(requestBuilder, action);

            // An idempotent GET still goes through the resolver, but its request carries no key
            // header.
            if (idempotencyKey != null && shouldInjectIdempotencyHeader(method)) {
                requestBuilder.addHeader(IDEMPOTENCY_KEY_HEADER, idempotencyKey);
                logger.debug("Added Idempotency-Key header for {} {}: {}", method, url, idempotencyKey);
            }

            Request request = buildRequest(requestBuilder, method, paramType, action, parameters);

            logger.debug("Calling {} {} with {} parameters", method, url, parameters.size());

            OkHttpClient client = httpClient;
            // The timeout is in milliseconds and sets only the read timeout; zero or a negative
            // value keeps the shared client's settings.
            if (timeout > 0) {
                client = httpClient.newBuilder()
                        .readTimeout(timeout, TimeUnit.MILLISECONDS)
                        .build();
            }

            // Try-with-resources closes the response, which releases its connection even when an
            // exception is thrown.
            try (Response response = client.newCall(request).execute()) {
                ResponseBody responseBody = response.body();
                if (responseBody == null) {
                    throw new IOException("Response body is null");
                }

                // The body is read fully into a string once, so the same text serves both the JSON
                // parse and the error log.
                String bodyString = responseBody.string();

                if (response.isSuccessful()) {
                    logger.debug("HTTP request successful: {}", response.code());

                    try {
                        // Parsing into Object yields a Map, List, String, Number, Boolean or null,
                        // depending on the JSON; text that is not JSON is returned as a plain
                        // string.
                        return objectMapper.readValue(bodyString, Object.class);
                    } catch (Exception e) {
                        logger.warn("Failed to parse response as JSON (returning raw string): {}", e.getMessage());
                        return bodyString;
                    }
                } else {
                    logger.error("HTTP request failed: {} {}, Response: {}",
                            response.code(), response.message(), bodyString);
                    // The error body is only logged; the exception carries the status code and
                    // message, with null as the last argument.
                    throw ActionExecutionException.fromApiError(action.getName(), ActionType.WEB_SERVICE,
                            response.code(), response.message(), null);
                }
            }

        } catch (IOException e) {
            logger.error("Network error executing web service action", e);
            // Besides network failures, this covers a null response body and JSON serialization of
            // the request body, since Jackson's processing exceptions extend IOException.
            throw ActionExecutionException.fromNetworkError(action.getName(), ActionType.WEB_SERVICE, e);
        }
    }

    private static boolean shouldInjectIdempotencyHeader(HttpMethod method) {
        // State-changing methods only.
        return method == HttpMethod.POST
                || method == HttpMethod.PUT
                || method == HttpMethod.PATCH
                || method == HttpMethod.DELETE;
    }

    private String buildUrl(String endpoint, ActionMetadata action, Map<String, Object> parameters, ParamType paramType) {
        String url = endpoint;

        logger.debug("Building URL - endpoint: {}, params: {}", endpoint, parameters);

        // Placeholders are filled in every parameter mode. A null value leaves its placeholder in
        // the URL as written.
        for (Map.Entry<String, Object> entry : parameters.entrySet()) {
            String placeholder = "{" + entry.getKey() + "}";
            if (url.contains(placeholder) && entry.getValue() != null) {
                url = url.replace(placeholder, encodeUrlValue(entry.getValue().toString()));
            }
        }

        // PATH mode also appends every declared parameter, in declaration order, as an extra
        // segment, except ones already used in a placeholder. With "/users/{id}" and id=42 the
        // result is "/users/42".
        if (paramType == ParamType.PATH) {
            for (ParamSpec param : action.getParameters()) {
                Object value = parameters.get(param.getName());
                // The check is against the original endpoint, so a parameter used in a placeholder
                // is never appended again. Only declared parameters are appended; other keys in
                // the map are ignored here.
                if (value != null && !endpoint.contains("{" + param.getName() + "}")) {
                    url += "/" + encodeUrlValue(value.toString());
                }
            }
        } else if (paramType == ParamType.QUERY) {
            // Every non-null parameter is included, even ones already used in a placeholder:
            // "/users/{id}" with id=42 and sort=asc gives "/users/42?id=42&sort=asc". Order
            // follows the map's iteration order.
            String queryString = parameters.entrySet().stream()
                    .filter(e -> e.getValue() != null)
                    .map(e -> encodeUrlValue(e.getKey()) + "=" + encodeUrlValue(e.getValue().toString()))
                    .collect(Collectors.joining("&"));

            if (!queryString.isEmpty()) {
                // An endpoint that already contains "?" gets the new pairs appended with "&".
                url += (url.contains("?") ? "&" : "?") + queryString;
            }
        }

        return url;
    }

    private String encodeUrlValue(String value) {
        // URLEncoder applies form encoding, so a space becomes "+" and "/" becomes "%2F", in path
        // segments as well as in the query.
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    private void addAuthHeaders(Request.Builder requestBuilder, ActionMetadata action) {
        AuthType authType = action.getAuth();

        if (authType == null || authType == AuthType.NO_AUTH) {
            return;
        }

        switch (authType) {
            case BEARER:
                // The action's token field holds the name of an environment variable, not the
                // secret itself. If that variable is unset, the request is still sent, without an
                // Authorization header.
                String token = getEnvValue(action.getAuthToken());
                if (token != null) {
                    requestBuilder.addHeader("Authorization", "Bearer " + token);
                    logger.debug("Added BEARER auth header");
                }
                break;

            case BASIC:
                String username = getEnvValue(action.getAuthUsername());
                String password = getEnvValue(action.getAuthPassword());
                if (username != null && password != null) {
                    String credentials = username + ":" + password;
                    // For username "a" and password "b", "a:b" encodes to "YTpi", giving the
                    // header "Basic YTpi".
                    String encoded = Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
                    requestBuilder.addHeader("Authorization", "Basic " + encoded);
                    logger.debug("Added BASIC auth header");
                }
                break;

            case API_KEY:
                String apiKey = getEnvValue(action.getAuthToken());
                if (apiKey != null) {
                    String headerName = action.getApiKeyHeader();
                    if (headerName == null || headerName.isEmpty()) {
                        // An empty or missing header name falls back to X-API-Key.
                        headerName = "X-API-Key";
                    }
                    requestBuilder.addHeader(headerName, apiKey);
                    logger.debug("Added API_KEY auth header: {}", headerName);
                }
                break;
        }
    }

    private void addCustomHeaders(Request.Builder requestBuilder, ActionMetadata action) {
        Header[] headers = action.getHeaders();
        if (headers == null || headers.length == 0) {
            return;
        }

        for (Header header : headers) {
            String key = header.key();
            String value = header.value();

            // A header with an empty key or value is skipped. Values are sent literally and are
            // not resolved from the environment.
            if (key != null && !key.isEmpty() && value != null && !value.isEmpty()) {
                requestBuilder.addHeader(key, value);
                logger.debug("Added custom header: {}", key);
            }
        }
    }

    private String getEnvValue(String envVarName) {
        // A missing name returns null silently; an unset or empty variable also returns null, but
        // logs a warning first.
        if (envVarName == null || envVarName.isEmpty()) {
            return null;
        }

        String value = System.getenv(envVarName);
        if (value != null && !value.isEmpty()) {
            return value;
        }

        logger.warn("Environment variable {} is not set or empty", envVarName);
        return null;
    }

    private Request buildRequest(Request.Builder builder, HttpMethod method, ParamType paramType,
                                 ActionMetadata action, Map<String, Object> parameters) throws IOException {
        switch (method) {
            case GET:
            case HEAD:
                // GET and HEAD, like OPTIONS below, carry no body; their parameters reach the
                // server only through the URL.
                return builder.method(method.name(), null).build();

            case POST:
            case PUT:
            case PATCH:
                // POST, PUT and PATCH always get a body, empty when the mode is not BODY, because
                // OkHttp rejects these methods without one.
                RequestBody body = buildRequestBody(paramType, parameters);
                return builder.method(method.name(), body).build();

            case DELETE:
                // DELETE sends a body only when there are parameters, built the same way as for
                // POST.
                RequestBody deleteBody = parameters.isEmpty() ? null : buildRequestBody(paramType, parameters);
                return builder.delete(deleteBody).build();

            case OPTIONS:
                return builder.method(method.name(), null).build();

            default:
                throw new IllegalArgumentException("Unsupported HTTP method: " + method);
        }
    }

    private RequestBody buildRequestBody(ParamType paramType, Map<String, Object> parameters) throws IOException {
        if (paramType == ParamType.BODY) {
            // The whole parameter map is serialized, including any keys already used in URL
            // placeholders.
            String json = objectMapper.writeValueAsString(parameters);
            return RequestBody.create(json, MediaType.parse("application/json"));
        } else {
            // In PATH and QUERY modes the parameters already went into the URL, so the body is
            // empty but still labelled as JSON.
            return RequestBody.create("", MediaType.parse("application/json"));
        }
    }
}
