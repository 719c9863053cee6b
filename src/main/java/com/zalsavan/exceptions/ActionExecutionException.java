package com.zalsavan.exceptions;

import com.zalsavan.enums.ActionType;

/**
 * Exception thrown when an action fails during execution.
 * 
 * <p>This exception provides detailed context about which action failed,
 * what type of action it was, and why it failed, making it easier to
 * diagnose and handle errors.</p>
 */
public class ActionExecutionException extends ZalsaVanException {
    
    private final String actionName;
    private final ActionType actionType;
    /**
     * Category is null-free in every constructor here except the full one, which takes whatever
     * the caller passes; getDetailedMessage dereferences it.
     */
    private final ErrorCategory category;
    
    /**
     * Categories of action execution errors for better error handling.
     */
    public enum ErrorCategory {
        /** Network connectivity or API errors */
        NETWORK("Network error", true),
        
        /** Invalid action parameters */
        PARAMETER("Parameter error", false),
        
        /** Client-side errors (4xx) */
        CLIENT_ERROR("Client error", false),
        
        /** Server-side errors (5xx) */
        SERVER_ERROR("Server error", true),
        
        /** Action validation failures */
        VALIDATION("Validation error", false),
        
        /** LLM-related errors */
        LLM("LLM error", true),
        
        /** MCP tool errors */
        MCP("MCP error", true),
        
        /** Action invocation errors */
        INVOCATION("Invocation error", false),
        
        /** Unknown or unexpected errors */
        UNKNOWN("Unknown error", false);
        
        private final String description;
        /**
         * Used as the retryable flag whenever a constructor is not given one explicitly.
         */
        private final boolean defaultRetryable;
        
        ErrorCategory(String description, boolean defaultRetryable) {
            this.description = description;
            this.defaultRetryable = defaultRetryable;
        }
        
        public String getDescription() {
            return description;
        }
        
        public boolean isDefaultRetryable() {
            return defaultRetryable;
        }
    }
    
    /**
     * Creates a new ActionExecutionException with a message.
     * 
     * @param message the error message
     */
    public ActionExecutionException(String message) {
        // Action name and type stay null, so getDetailedMessage prints "null" for both.
        this(message, null, null, null, ErrorCategory.UNKNOWN);
    }
    
    /**
     * Creates a new ActionExecutionException with a message and cause.
     * 
     * @param message the error message
     * @param cause the underlying cause
     */
    public ActionExecutionException(String message, Throwable cause) {
        this(message, cause, null, null, ErrorCategory.UNKNOWN);
    }
    
    /**
     * Creates a new ActionExecutionException with full context.
     * 
     * @param message the error message
     * @param cause the underlying cause
     * @param actionName the name of the failed action
     * @param actionType the type of the failed action
     * @param category the error category
     * @param retryable whether the action should be retried
     */
    public ActionExecutionException(String message, Throwable cause, 
                                  String actionName, ActionType actionType,
                                  ErrorCategory category, boolean retryable) {
        super(message, cause, retryable);
        this.actionName = actionName;
        this.actionType = actionType;
        this.category = category;
    }
    
    /**
     * Creates a new ActionExecutionException with full context and default retry behavior.
     * 
     * @param message the error message
     * @param cause the underlying cause
     * @param actionName the name of the failed action
     * @param actionType the type of the failed action
     * @param category the error category
     */
    public ActionExecutionException(String message, Throwable cause,
                                  String actionName, ActionType actionType,
                                  ErrorCategory category) {
        // A null category throws NullPointerException here before the superclass is built.
        this(message, cause, actionName, actionType, category, category.isDefaultRetryable());
    }
    
    /**
     * Creates a new ActionExecutionException with context but unknown category.
     * 
     * @param message the error message
     * @param cause the underlying cause
     * @param actionName the name of the failed action
     * @param actionType the type of the failed action
     */
    public ActionExecutionException(String message, Throwable cause,
                                  String actionName, ActionType actionType) {
        this(message, cause, actionName, actionType, ErrorCategory.UNKNOWN);
    }
    
    /**
     * Gets the name of the failed action.
     * 
     * @return the action name
     */
    public String getActionName() {
        return actionName;
    }
    
    /**
     * Gets the type of the failed action.
     * 
     * @return the action type
     */
    public ActionType getActionType() {
        return actionType;
    }
    
    /**
     * Gets the error category.
     * 
     * @return the error category
     */
    public ErrorCategory getCategory() {
        return category;
    }
    
    /**
     * {@inheritDoc}
     *
     * <p>Delegates to the inherited ZalsaVanException retryable flag set by the
     * constructor.</p>
     */
    @Override
    public boolean isRetryable() {
        // The override only delegates, so the retryable flag is fixed when the exception is
        // constructed.
        return super.isRetryable();
    }
    
    /**
     * Creates a detailed error message including all context.
     * 
     * @return detailed error message
     */
    public String getDetailedMessage() {
        StringBuilder sb = new StringBuilder();
        sb.append(String.format("[%s] Action '%s' failed: %s", 
                                 actionType, actionName, getMessage()));
        sb.append(String.format(" | Category: %s", category.getDescription()));
        // Prints the effective retryable flag, which may differ from the category default when it
        // was set explicitly.
        sb.append(String.format(" | Retryable: %s", isRetryable()));
        
        if (getCause() != null) {
            // Only the cause's simple class name and message are included, not its stack or nested
            // causes.
            sb.append(String.format(" | Cause: %s", getCause().getClass().getSimpleName()));
            if (getCause().getMessage() != null) {
                sb.append(String.format(" (%s)", getCause().getMessage()));
            }
        }
        
        return sb.toString();
    }
    
    /**
     * Factory method to create an ActionExecutionException from a network error.
     * 
     * @param actionName the name of the action
     * @param actionType the type of the action
     * @param cause the network error
     * @return the created exception
     */
    public static ActionExecutionException fromNetworkError(String actionName, 
                                                           ActionType actionType, 
                                                           Exception cause) {
        return new ActionExecutionException(
            "Network error during action execution",
            cause,
            actionName,
            actionType,
            ErrorCategory.NETWORK
        );
    }
    
    /**
     * Factory method to create an ActionExecutionException from a parameter error.
     * 
     * @param actionName the name of the action
     * @param actionType the type of the action
     * @param details description of the parameter issue
     * @param cause the underlying cause
     * @return the created exception
     */
    public static ActionExecutionException fromParameterError(String actionName,
                                                             ActionType actionType,
                                                             String details,
                                                             Throwable cause) {
        return new ActionExecutionException(
            "Invalid parameters: " + details,
            cause,
            actionName,
            actionType,
            ErrorCategory.PARAMETER
        );
    }
    
    /**
     * Factory method to create an ActionExecutionException from an API error.
     * 
     * @param actionName the name of the action
     * @param actionType the type of the action
     * @param statusCode the HTTP status code
     * @param responseMessage the API response message
     * @param cause the underlying cause
     * @return the created exception
     */
    public static ActionExecutionException fromApiError(String actionName,
                                                       ActionType actionType,
                                                       int statusCode,
                                                       String responseMessage,
                                                       Throwable cause) {
        // Any status below 500 counts as a client error, including 1xx–3xx and invalid codes such
        // as 0 or negative values. Status 500 and above is a retryable server error.
        ErrorCategory category = statusCode >= 500 ? ErrorCategory.SERVER_ERROR : ErrorCategory.CLIENT_ERROR;
        String message = String.format("API error: %d %s", statusCode, responseMessage);
        
        return new ActionExecutionException(
            message,
            cause,
            actionName,
            actionType,
            category
        );
    }
    
    /**
     * Factory method to create an ActionExecutionException from an LLM error.
     * 
     * @param actionName the name of the action
     * @param actionType the type of the action
     * @param cause the LLM error
     * @return the created exception
     */
    public static ActionExecutionException fromLLMError(String actionName,
                                                       ActionType actionType,
                                                       Exception cause) {
        // Throws NullPointerException if cause is null. The message reads "...: null" if the cause
        // has no message.
        return new ActionExecutionException(
            "LLM execution error: " + cause.getMessage(),
            cause,
            actionName,
            actionType,
            ErrorCategory.LLM
        );
    }
    
    /**
     * Factory method to create an ActionExecutionException from an MCP error.
     * 
     * @param actionName the name of the MCP tool
     * @param cause the MCP error
     * @return the created exception
     */
    public static ActionExecutionException fromMCPError(String actionName,
                                                       Exception cause) {
        // The action type is always MCP_TOOL here; the category MCP is retryable by default.
        return new ActionExecutionException(
            "MCP tool error: " + cause.getMessage(),
            cause,
            actionName,
            ActionType.MCP_TOOL,
            ErrorCategory.MCP
        );
    }
    
    /**
     * Factory method to create an ActionExecutionException from an invocation error.
     * 
     * @param actionName the name of the action
     * @param actionType the type of the action
     * @param cause the invocation error
     * @return the created exception
     */
    public static ActionExecutionException fromInvocationError(String actionName,
                                                              ActionType actionType,
                                                              Exception cause) {
        return new ActionExecutionException(
            "Failed to invoke action: " + cause.getMessage(),
            cause,
            actionName,
            actionType,
            ErrorCategory.INVOCATION
        );
    }
}
