/*
 * Reports an HTTP 409 conflict on a resource, classified as API_ERROR and never retryable. A
 * non-null resource identifier is kept both in a field and under the "resource" attribute.
 */
package com.zalsavan.tools.spi;

import java.util.Map;

public class ToolConflictException extends ToolException {

    private final String resourceIdentifier;

    @SuppressWarnings("this-escape")
    public ToolConflictException(String toolName, String message, String resourceIdentifier) {
        // The built-in message, naming the tool and resource, is used only when message is null.
        super(
            message != null ? message : "Tool '" + toolName + "' encountered a conflict on "
                + resourceIdentifier,
            null,
            ErrorType.API_ERROR,
            toolName,
            409,
            false,
            resourceIdentifier != null ? Map.of("resource", resourceIdentifier) : Map.of());
        this.resourceIdentifier = resourceIdentifier;
    }

    public String getResourceIdentifier() { return resourceIdentifier; }

    @Override
    public String getErrorCode() { return "ZALSAVAN-TOOL-CONFLICT"; }
}
