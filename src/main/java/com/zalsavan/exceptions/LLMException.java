package com.zalsavan.exceptions;

import java.util.Optional;

/**
 * Exception thrown when an LLM operation fails.
 * 
 * <p>This exception provides structured information about LLM errors,
 * including the model that was being called, the type of error, and
 * whether the operation should be retried.</p>
 */
public class LLMException extends ZalsaVanException {
    
    /**
     * Types of LLM errors.
     */
    public enum ErrorType {
        /** Model not found or not available */
        MODEL_NOT_FOUND(false),
        
        /** Authentication failed */
        AUTHENTICATION_FAILED(false),
        
        /** Content filtered by model */
        CONTENT_FILTERED(false),
        
        /** Invalid request parameters */
        INVALID_REQUEST(false),
        
        /** Model overloaded */
        MODEL_OVERLOADED(true),
        
        /** Context too long */
        CONTEXT_TOO_LONG(false),
        
        /** Server error */
        SERVER_ERROR(true),
        
        /**
         * The model produced a malformed or unparseable tool-call request.
         * Not retryable.
         */
        MALFORMED_TOOL_CALL(false),

        /**
         * The active endpoint does not support a requested capability —
         * e.g. a streaming, vision, or structured-output call against a
         * provider / model that does not support it. Not retryable: retrying
         * the identical call cannot succeed.
         */
        CAPABILITY_MISMATCH(false),

        /** Unknown error */
        UNKNOWN(true);
        
        /**
         * Fixed per type and copied into the superclass retryable flag by every constructor; there
         * is no per-instance override.
         */
        private final boolean retryable;
        
        ErrorType(boolean retryable) {
            this.retryable = retryable;
        }
        
        public boolean isRetryable() {
            return retryable;
        }
    }
    
    private final String model;
    private final ErrorType errorType;
    /**
     * Never null; it holds an empty Optional when no details were given.
     */
    private final Optional<ProviderDetails> providerDetails;
    
    /**
     * Creates a new LLMException.
     * 
     * @param message the error message
     */
    public LLMException(String message) {
        // The cast picks the (String, String, ErrorType) constructor over the Throwable overload.
        // UNKNOWN is retryable, so plain messages default to retryable.
        this(message, (String) null, ErrorType.UNKNOWN);
    }
    
    /**
     * Creates a new LLMException with a cause.
     * 
     * @param message the error message
     * @param cause the underlying cause
     */
    public LLMException(String message, Throwable cause) {
        // The model is null and the type is UNKNOWN, so this is retryable.
        this(message, cause, null, ErrorType.UNKNOWN);
    }
    
    /**
     * Creates a new LLMException with full details.
     * 
     * @param message the error message
     * @param model the model that failed
     * @param errorType the type of error
     */
    public LLMException(String message, String model, ErrorType errorType) {
        this(message, model, errorType, null);
    }
    
    /**
     * Creates a new LLMException with full details including cause.
     * 
     * @param message the error message
     * @param cause the underlying cause
     * @param model the model that failed
     * @param errorType the type of error
     */
    public LLMException(String message, Throwable cause, String model, ErrorType errorType) {
        this(message, cause, model, errorType, null);
    }
    
    /**
     * Creates a new LLMException with provider details.
     * 
     * @param message the error message
     * @param model the model that failed
     * @param errorType the type of error
     * @param providerDetails additional provider-specific details
     */
    public LLMException(String message, String model, ErrorType errorType, 
                       ProviderDetails providerDetails) {
        // A null errorType throws NullPointerException here.
        super(message, errorType.isRetryable());
        this.model = model;
        this.errorType = errorType;
        this.providerDetails = Optional.ofNullable(providerDetails);
    }
    
    /**
     * Creates a new LLMException with full details.
     * 
     * @param message the error message
     * @param cause the underlying cause
     * @param model the model that failed
     * @param errorType the type of error
     * @param providerDetails additional provider-specific details
     */
    public LLMException(String message, Throwable cause, String model, 
                       ErrorType errorType, ProviderDetails providerDetails) {
        super(message, cause, errorType.isRetryable());
        this.model = model;
        this.errorType = errorType;
        this.providerDetails = Optional.ofNullable(providerDetails);
    }
    
    /**
     * Gets the model that failed.
     * 
     * @return the model name
     */
    public String getModel() {
        return model;
    }
    
    /**
     * Gets the type of error.
     * 
     * @return the error type
     */
    public ErrorType getErrorType() {
        return errorType;
    }
    
    /**
     * Gets the provider details.
     * 
     * @return the provider details
     */
    public Optional<ProviderDetails> getProviderDetails() {
        return providerDetails;
    }
    
    /**
     * LLM-specific retry delay based on error type.
     * 
     * @return suggested delay in milliseconds
     */
    @Override
    public long getSuggestedRetryDelayMs() {
        // MODEL_OVERLOADED waits 5000 ms and SERVER_ERROR 2000 ms; every other type, including
        // non-retryable ones, gets 1000 ms.
        return switch (errorType) {
            case MODEL_OVERLOADED -> 5000; // 5 seconds
            case SERVER_ERROR -> 2000;     // 2 seconds
            default -> 1000;               // 1 second
        };
    }
    
    // Static factory methods
    
    /**
     * Creates an exception for model not found.
     * 
     * @param model the model that was not found
     * @return the created exception
     */
    public static LLMException modelNotFound(String model) {
        return new LLMException(
            "Model not found: " + model,
            model,
            ErrorType.MODEL_NOT_FOUND
        );
    }
    
    /**
     * Creates an exception for authentication failure.
     * 
     * @param model the model that failed
     * @param reason authentication failure reason
     * @return the created exception
     */
    public static LLMException authenticationFailed(String model, String reason) {
        return new LLMException(
            "Authentication failed for " + model + ": " + reason,
            model,
            ErrorType.AUTHENTICATION_FAILED
        );
    }
    
    /**
     * Creates an exception for content filtering.
     * 
     * @param model the model that filtered the content
     * @param reason the filtering reason
     * @return the created exception
     */
    public static LLMException contentFiltered(String model, String reason) {
        return new LLMException(
            "Content filtered by " + model + ": " + reason,
            model,
            ErrorType.CONTENT_FILTERED
        );
    }
    
    /**
     * Creates an exception for context too long.
     * 
     * @param model the model that rejected the request
     * @param maxTokens the maximum context length
     * @param requestedTokens the requested context length
     * @return the created exception
     */
    public static LLMException contextTooLong(String model, int maxTokens, int requestedTokens) {
        return new LLMException(
            String.format("Context too long for %s: %d tokens requested, max is %d", 
                         model, requestedTokens, maxTokens),
            model,
            ErrorType.CONTEXT_TOO_LONG
        );
    }
    
    /**
     * Creates an exception for model overloaded.
     * 
     * @param model the overloaded model
     * @return the created exception
     */
    public static LLMException modelOverloaded(String model) {
        return new LLMException(
            "Model overloaded, please retry: " + model,
            model,
            ErrorType.MODEL_OVERLOADED
        );
    }
    
    /**
     * Creates an exception for server error.
     * 
     * @param model the model that had a server error
     * @param cause the underlying cause
     * @return the created exception
     */
    public static LLMException serverError(String model, Throwable cause) {
        return new LLMException(
            "LLM server error for " + model,
            cause,
            model,
            ErrorType.SERVER_ERROR
        );
    }

    /**
     * Creates an exception for a malformed tool-call request produced by the model.
     * Not retryable.
     * @param model the model that produced the malformed request
     * @param toolName the tool whose invocation was malformed (may be null)
     * @param details description of the malformation
     * @return the created exception
     */
    public static LLMException malformedToolCall(String model, String toolName, String details) {
        // A null tool name drops the tool clause, e.g. "Malformed tool call from model m: bad
        // json".
        String toolInfo = toolName != null ? " for tool '" + toolName + "'" : "";
        return new LLMException(
            String.format("Malformed tool call from model %s%s: %s", model, toolInfo, details),
            model,
            ErrorType.MALFORMED_TOOL_CALL
        );
    }

    /** As {@link #malformedToolCall(String, String, String)} but chains the underlying cause. */
    public static LLMException malformedToolCall(String model, String toolName, String details, Throwable cause) {
        String toolInfo = toolName != null ? " for tool '" + toolName + "'" : "";
        return new LLMException(
            String.format("Malformed tool call from model %s%s: %s", model, toolInfo, details),
            cause,
            model,
            ErrorType.MALFORMED_TOOL_CALL
        );
    }
}
