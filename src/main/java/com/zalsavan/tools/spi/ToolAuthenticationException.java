package com.zalsavan.tools.spi;

import java.util.Map;

/**
 * Authentication or authorisation failure for a tool (401 / 403).
 *
 * <p>HTTP 401 vs 403 distinction:</p>
 * <ul>
 *   <li>{@code 401} -- typically misconfigured key, expired token,
 *       missing OAuth bearer.</li>
 *   <li>{@code 403} -- valid credentials, but missing scope/permission
 *       for this specific resource.</li>
 * </ul>
 */
public class ToolAuthenticationException extends ToolException {

    /**
     * @param toolName Name of the tool that failed.
     * @param message  The error description.
     */
    public ToolAuthenticationException(String toolName, String message) {
        // The short form always reports 401 with no cause.
        this(toolName, message, 401, null);
    }

    /**
     * @param toolName       Name of the tool that failed.
     * @param message        The error description.
     * @param httpStatusCode HTTP status (401 or 403).
     * @param cause          The underlying cause, or {@code null}.
     */
    public ToolAuthenticationException(String toolName, String message,
                                       int httpStatusCode, Throwable cause) {
        // Never retryable, whatever the status code; a null message falls back to a text built
        // from the tool name.
        super(
            message != null ? message : "Authentication failed for tool '" + toolName + "'",
            cause,
            ErrorType.AUTHENTICATION,
            toolName,
            httpStatusCode,
            false,
            Map.of());
    }


    @Override
    public String getErrorCode() {
        return "ZALSAVAN-TOOL-AUTH";
    }
}
