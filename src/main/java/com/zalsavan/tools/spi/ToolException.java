package com.zalsavan.tools.spi;

import com.zalsavan.exceptions.ZalsaVanException;

import java.time.Instant;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Exception thrown when a tool operation fails.
 *
 * <p>This exception provides detailed error information to help with
 * debugging and error handling in the agent loop.</p>
 */
public class ToolException extends ZalsaVanException {

    /**
     * Error types for tool operations.
     */
    public enum ErrorType {
        /** Invalid or missing input parameters */
        VALIDATION(false),

        /** API key or configuration missing */
        CONFIGURATION(false),

        /** Authentication/authorization failed (invalid key, expired token) */
        AUTHENTICATION(false),

        /** Rate limit exceeded (should back off and retry) */
        RATE_LIMITED(true),

        /** Resource not found (404) */
        NOT_FOUND(false),

        /** Operation timed out (may be retried) */
        TIMEOUT(true),

        /** Network/connection error (may be retried) */
        NETWORK(true),

        /** Server error 5xx (may be retried) */
        SERVER_ERROR(true),

        /** API returned error response */
        API_ERROR(false),

        /** Response parsing failed */
        PARSE_ERROR(false),

        /** Operation was cancelled */
        CANCELLED(false),

        /** Unknown or unclassified error */
        UNKNOWN(false);

        private final boolean retryable;

        ErrorType(boolean retryable) {
            this.retryable = retryable;
        }

        /**
         * Returns whether this error type indicates the operation can be retried.
         */
        public boolean isRetryable() {
            return retryable;
        }

        /**
         * Determines error type from an exception.
         */
        public static ErrorType fromException(Throwable e) {
            // Classification is by keyword in the lowercased simple class name and message,
            // checked in this order, and the first match wins. A message holding both "timeout"
            // and "503" comes out as TIMEOUT, not SERVER_ERROR.
            if (e == null) return UNKNOWN;

            String className = e.getClass().getSimpleName().toLowerCase(java.util.Locale.ROOT);
            String message = e.getMessage() != null
                ? e.getMessage().toLowerCase(java.util.Locale.ROOT)
                : "";

            // Check for timeout
            if (className.contains("timeout") || message.contains("timeout")) {
                return TIMEOUT;
            }

            // Check for network errors
            if (className.contains("connect") || message.contains("connection")) {
                return NETWORK;
            }

            // Check for rate limiting
            if (message.contains("rate limit") || message.contains("429")) {
                return RATE_LIMITED;
            }

            // Check for auth errors
            if (message.contains("401") || message.contains("403") ||
                message.contains("unauthorized") || message.contains("forbidden")) {
                return AUTHENTICATION;
            }

            // Check for not found
            if (message.contains("404") || message.contains("not found")) {
                return NOT_FOUND;
            }

            // Check for parse errors
            if (className.contains("parse") || className.contains("json")) {
                return PARSE_ERROR;
            }

            // Check for server errors
            if (message.contains("500") || message.contains("502") ||
                message.contains("503") || message.contains("504")) {
                return SERVER_ERROR;
            }

            return UNKNOWN;
        }
    }

    private final ErrorType errorType;
    private final String toolName;
    private final String query;
    private final int httpStatusCode;
    private final boolean retryable;
    private final Instant timestamp;
    private final Map<String, Object> attributes;

    /**
     * Creates a new ToolException with a message.
     *
     * @param message The error message.
     */
    public ToolException(String message) {
        this(message, ErrorType.UNKNOWN, null);
    }

    /**
     * Creates a new ToolException with a message and cause.
     *
     * @param message The error message.
     * @param cause The underlying cause.
     */
    public ToolException(String message, Throwable cause) {
        this(message, ErrorType.fromException(cause), cause);
    }

    /**
     * Creates a new ToolException with a message and error type.
     *
     * @param message The error message.
     * @param errorType The type of error.
     */
    public ToolException(String message, ErrorType errorType) {
        this(message, errorType, null);
    }

    /**
     * Creates a new ToolException with full details.
     *
     * @param message The error message.
     * @param errorType The type of error.
     * @param cause The underlying cause.
     */
    public ToolException(String message, ErrorType errorType, Throwable cause) {
        // A null errorType is stored as UNKNOWN, which is not retryable, matching the false passed
        // up.
        super(message, cause, errorType != null ? errorType.isRetryable() : false);
        this.errorType = errorType != null ? errorType : ErrorType.UNKNOWN;
        this.toolName = null;
        this.query = null;
        this.httpStatusCode = 0;
        this.retryable = this.errorType.isRetryable();
        this.timestamp = Instant.now();
        this.attributes = Collections.emptyMap();
    }

    private ToolException(Builder builder) {
        // An explicit retryable flag on the builder overrides the type's default, so apiError can
        // mark a 501 retryable although API_ERROR is not.
        super(builder.message, builder.cause,
            builder.retryable != null ? builder.retryable : builder.errorType.isRetryable());
        this.errorType = builder.errorType;
        this.toolName = builder.toolName;
        this.query = builder.query;
        this.httpStatusCode = builder.httpStatusCode;
        this.retryable = builder.retryable != null ? builder.retryable : builder.errorType.isRetryable();
        this.timestamp = Instant.now();
        // Map.copyOf throws on a null key or value, so passing null to attribute() makes build()
        // fail.
        this.attributes = Map.copyOf(builder.attributes);
    }

    /**
     * Protected constructor for subclasses that need to pass all fields.
     */
    protected ToolException(String message, Throwable cause, ErrorType errorType,
                            String toolName, int httpStatusCode, boolean retryable,
                            Map<String, Object> attributes) {
        // Subclasses choose retryable directly; it is not taken from errorType.
        super(message, cause, retryable);
        this.errorType = errorType != null ? errorType : ErrorType.UNKNOWN;
        this.toolName = toolName;
        this.query = null;
        this.httpStatusCode = httpStatusCode;
        this.retryable = retryable;
        this.timestamp = Instant.now();
        this.attributes = attributes != null ? Map.copyOf(attributes) : Collections.emptyMap();
    }

    /**
     * Creates a new Builder.
     *
     * @param message The error message.
     * @return A new Builder instance.
     */
    public static Builder builder(String message) {
        return new Builder(message);
    }

    /**
     * Creates a validation error.
     *
     * @param toolName The tool name.
     * @param message The validation error message.
     * @return A new ToolException.
     */
    public static ToolException validationError(String toolName, String message) {
        return builder(message)
            .type(ErrorType.VALIDATION)
            .toolName(toolName)
            .retryable(false)
            .build();
    }

    /**
     * Creates a configuration error.
     *
     * @param toolName The tool name.
     * @param envVar The missing environment variable.
     * @return A new ToolException.
     */
    public static ToolException configurationError(String toolName, String envVar) {
        return builder(toolName + " API key not configured. Set " + envVar + " environment variable.")
            .type(ErrorType.CONFIGURATION)
            .toolName(toolName)
            .retryable(false)
            .attribute("env_var", envVar)
            .build();
    }

    /**
     * Creates an API error from HTTP status.
     *
     * @param toolName The tool name.
     * @param statusCode The HTTP status code.
     * @param message The error message.
     * @return A new ToolException.
     */
    public static ToolException apiError(String toolName, int statusCode, String message) {
        ErrorType type = switch (statusCode) {
            case 401, 403 -> ErrorType.AUTHENTICATION;
            case 404 -> ErrorType.NOT_FOUND;
            case 429 -> ErrorType.RATE_LIMITED;
            // Retryable covers 429 and every status of 500 or more, not only these four; 501 is
            // API_ERROR yet still retryable.
            case 500, 502, 503, 504 -> ErrorType.SERVER_ERROR;
            default -> ErrorType.API_ERROR;
        };

        return builder(message)
            .type(type)
            .toolName(toolName)
            .httpStatusCode(statusCode)
            .retryable(statusCode == 429 || statusCode >= 500)
            .build();
    }

    /**
     * Creates a timeout error.
     *
     * @param toolName The tool name.
     * @param timeoutMs The timeout in milliseconds.
     * @return A new ToolException.
     */
    public static ToolException timeout(String toolName, long timeoutMs) {
        return builder("Request timed out after " + timeoutMs + "ms")
            .type(ErrorType.TIMEOUT)
            .toolName(toolName)
            .retryable(true)
            .attribute("timeout_ms", timeoutMs)
            .build();
    }

    /**
     * Creates a network error.
     *
     * @param toolName The tool name.
     * @param cause The underlying cause.
     * @return A new ToolException.
     */
    public static ToolException networkError(String toolName, Throwable cause) {
        // cause must not be null, since its message is read here.
        return builder("Network error: " + cause.getMessage())
            .type(ErrorType.NETWORK)
            .toolName(toolName)
            .cause(cause)
            .retryable(true)
            .build();
    }

    /**
     * Creates a parse error.
     *
     * @param toolName The tool name.
     * @param message The error message.
     * @param cause The parsing exception.
     * @return A new ToolException.
     */
    public static ToolException parseError(String toolName, String message, Throwable cause) {
        return builder("Failed to parse response: " + message)
            .type(ErrorType.PARSE_ERROR)
            .toolName(toolName)
            .cause(cause)
            .retryable(false)
            .build();
    }

    /**
     * Returns the error type.
     */
    public ErrorType getErrorType() {
        return errorType;
    }

    /**
     * Returns the tool name that caused the error, if any.
     */
    public String getToolName() {
        return toolName;
    }

    /**
     * Returns the query that caused the error, if any.
     */
    public String getQuery() {
        return query;
    }

    /**
     * Returns the HTTP status code if applicable.
     */
    public int getHttpStatusCode() {
        return httpStatusCode;
    }

    /**
     * Returns whether this error indicates the operation can be retried.
     */
    @Override
    public boolean isRetryable() {
        return retryable;
    }

    /**
     * Returns the timestamp when this exception was created.
     */
    public Instant getTimestamp() {
        return timestamp;
    }

    /**
     * Returns additional attributes.
     */
    public Map<String, Object> getAttributes() {
        return attributes;
    }

    /**
     * Gets an attribute by key.
     *
     * @param key The attribute key.
     * @param <T> The expected type.
     * @return The attribute value, or null if not found.
     */
    @SuppressWarnings("unchecked")
    public <T> T getAttribute(String key) {
        // Unchecked cast: a wrong T shows up as ClassCastException at the caller, not here.
        return (T) attributes.get(key);
    }

    /**
     * Gets a detailed error message including all context.
     */
    public String getDetailedMessage() {
        StringBuilder sb = new StringBuilder();
        sb.append("[").append(errorType).append("] ");

        if (toolName != null) {
            sb.append("Tool '").append(toolName).append("': ");
        }

        sb.append(getMessage());

        if (httpStatusCode > 0) {
            sb.append(" (HTTP ").append(httpStatusCode).append(")");
        }

        if (retryable) {
            sb.append(" [retryable]");
        }

        return sb.toString();
    }

    @Override
    public String toString() {
        return getDetailedMessage();
    }

    /**
     * Builder for {@link ToolException}.
     */
    public static class Builder {
        private final String message;
        private ErrorType errorType = ErrorType.UNKNOWN;
        private Throwable cause;
        private String toolName;
        private String query;
        private int httpStatusCode;
        private Boolean retryable;
        private final Map<String, Object> attributes = new HashMap<>();

        private Builder(String message) {
            this.message = message;
        }

        public Builder type(ErrorType errorType) {
            this.errorType = errorType;
            return this;
        }

        public Builder cause(Throwable cause) {
            this.cause = cause;
            return this;
        }

        public Builder toolName(String toolName) {
            this.toolName = toolName;
            return this;
        }

        public Builder query(String query) {
            this.query = query;
            return this;
        }

        public Builder httpStatusCode(int httpStatusCode) {
            this.httpStatusCode = httpStatusCode;
            return this;
        }

        public Builder retryable(boolean retryable) {
            this.retryable = retryable;
            return this;
        }

        public Builder attribute(String key, Object value) {
            this.attributes.put(key, value);
            return this;
        }

        public ToolException build() {
            return new ToolException(this);
        }
    }
}
