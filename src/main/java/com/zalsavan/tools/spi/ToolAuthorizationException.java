/*
 * Reports a 403 authorization failure and records the permission that was missing. It is
 * classified as AUTHENTICATION, is not retryable and has no cause, and it stores a non-null
 * permission under the "requiredPermission" attribute.
 */
package com.zalsavan.tools.spi;

import java.util.Map;

public class ToolAuthorizationException extends ToolException {

    private final String requiredPermission;

    public ToolAuthorizationException(String toolName, String message, String requiredPermission) {
        // Concatenation binds tighter than the conditional, so the "(requires: ...)" suffix is
        // added only to the default message used when message is null.
        super(
            message != null ? message : "Authorization failed for tool '" + toolName + "'"
                + (requiredPermission != null ? " (requires: " + requiredPermission + ")" : ""),
            null,
            ErrorType.AUTHENTICATION,
            toolName,
            403,
            false,
            requiredPermission != null ? Map.of("requiredPermission", requiredPermission) : Map.of());
        this.requiredPermission = requiredPermission;
    }

    /** The permission the tool was missing at the authorization check. */
    public String getRequiredPermission() { return requiredPermission; }

    @Override
    public String getErrorCode() { return "ZALSAVAN-TOOL-AUTHZ"; }
}
