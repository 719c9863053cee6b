package com.zalsavan.mcp.client;

/**
 * STAND-IN for the framework's MCP module (not available here): the transport type that
 * {@link McpClient.Builder#transport(McpTransport)} takes. It yields the MCP Java SDK transport.
 */
public interface McpTransport {
    io.modelcontextprotocol.spec.McpClientTransport sdkTransport();
}
