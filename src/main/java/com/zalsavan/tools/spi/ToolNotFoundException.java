package com.zalsavan.tools.spi;

import java.util.Map;

/**
 * Thrown when a {@link Tool} references a resource (file, connection,
 * remote opaque ID) that can't be found.
 *
 * <p>Caller-attributable, resource-specific. Recovery path: confirm the
 * resource exists and the caller has permission, or surface to the user.</p>
 */
public class ToolNotFoundException extends ToolException {

    /**
     * May be null; the attribute map then carries no "resource" entry, while the message still
     * shows "null".
     */
    private final String resourceIdentifier;

    public ToolNotFoundException(String toolName, String resourceIdentifier) {
        this(toolName, resourceIdentifier, null);
    }

    public ToolNotFoundException(String toolName,
                                  String resourceIdentifier,
                                  Throwable cause) {
        // HTTP-style status 404 and retryable=false: a missing resource stays missing on retry.
        // Map.of rejects null values, hence the guard.
        super("Tool '" + toolName + "' could not find resource: " + resourceIdentifier,
              cause,
              ErrorType.NOT_FOUND,
              toolName,
              404,
              false,
              resourceIdentifier != null
                      ? Map.of("resource", resourceIdentifier)
                      : Map.of());
        this.resourceIdentifier = resourceIdentifier;
    }

    public String getResourceIdentifier() { return resourceIdentifier; }

    @Override
    public String getErrorCode() { return "ZALSAVAN-TOOL-NOT-FOUND"; }
}
