package com.zalsavan.mcp.client;

import io.modelcontextprotocol.client.transport.HttpClientStreamableHttpTransport;
import io.modelcontextprotocol.spec.McpClientTransport;

import java.net.URI;
import java.util.Map;

/**
 * STAND-IN for the framework's MCP module (not available here): streamable-HTTP transport to an
 * MCP server URL, sending the given headers on every request; the protocol is the MCP Java SDK's.
 */
public class HttpTransport implements McpTransport {
    private final String url;
    private final Map<String, String> headers;

    public HttpTransport(String url, Map<String, String> headers) {
        this.url = url;
        this.headers = Map.copyOf(headers);
    }

    @Override
    public McpClientTransport sdkTransport() {
        URI uri = URI.create(url);
        String base = uri.getScheme() + "://" + uri.getRawAuthority();
        String path = uri.getRawPath() == null || uri.getRawPath().isEmpty() ? "/mcp" : uri.getRawPath();
        return HttpClientStreamableHttpTransport.builder(base).endpoint(path)
                .customizeRequest(request -> headers.forEach(request::header))
                .build();
    }
}
