package com.zalsavan.spi;

import java.util.Map;

/**
 * Factory for creating {@link Healthcheckable} health probes for MCP servers.
 */
public interface McpClientFactory {

    /**
     * Creates a health probe for an MCP server.
     *
     * @param childName the MCP server name
     * @param config the MCP server configuration
     * @return a Healthcheckable probe for the MCP server
     */
    Healthcheckable probeFor(String childName, Map<String, Object> config);
}
