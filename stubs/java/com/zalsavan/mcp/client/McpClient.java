/*
 * Wraps the MCP Java SDK's synchronous client behind a builder. connect creates the SDK client
 * from the transport, name, version and timeout; initialize, listTools and executeTool then
 * forward to it, so they need connect first. disconnect closes the client gracefully only if
 * connect has run.
 */
package com.zalsavan.mcp.client;

import io.modelcontextprotocol.client.McpSyncClient;
import io.modelcontextprotocol.spec.McpSchema;

import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * STAND-IN for the framework's MCP module (not available here): the client McpToolExecutor and
 * the stand-in McpClientFactory drive by reflection (builder, connect, initialize, listTools,
 * executeTool, disconnect), handing the protocol to the MCP Java SDK's synchronous client.
 */
public class McpClient {
    private final McpTransport transport;
    private final String clientName;
    private final String clientVersion;
    private final Duration requestTimeout;
    private McpSyncClient client;

    private McpClient(Builder builder) {
        this.transport = builder.transport;
        this.clientName = builder.clientName;
        this.clientVersion = builder.clientVersion;
        this.requestTimeout = builder.requestTimeout;
    }

    public static Builder builder() {
        return new Builder();
    }

    public void connect() {
        client = io.modelcontextprotocol.client.McpClient.sync(transport.sdkTransport())
                .clientInfo(new McpSchema.Implementation(clientName, clientVersion))
                .requestTimeout(requestTimeout)
                .initializationTimeout(requestTimeout)
                .build();
    }

    public void initialize() {
        client.initialize();
    }

    public List<Tool> listTools() {
        return client.listTools().tools().stream().map(Tool::new).toList();
    }

    /** Calls the tool and returns its text content; a tool-reported error is thrown. */
    public String executeTool(String name, Map<String, Object> arguments) {
        McpSchema.CallToolResult result = client.callTool(new McpSchema.CallToolRequest(name, arguments));
        String text = result.content().stream()
                .map(c -> c instanceof McpSchema.TextContent t ? t.text() : c.toString())
                .collect(Collectors.joining("\n"));
        if (Boolean.TRUE.equals(result.isError())) {
            throw new IllegalStateException("MCP tool '" + name + "' failed: " + text);
        }
        return text;
    }

    public void disconnect() {
        if (client != null) {
            client.closeGracefully();
        }
    }

    public static class Builder {
        private McpTransport transport;
        private String clientName = "zalsavan";
        private String clientVersion = "0";
        private Duration requestTimeout = Duration.ofSeconds(10);

        public Builder transport(McpTransport transport) {
            this.transport = transport;
            return this;
        }

        public Builder clientName(String clientName) {
            this.clientName = clientName;
            return this;
        }

        public Builder clientVersion(String clientVersion) {
            this.clientVersion = clientVersion;
            return this;
        }

        /** How long initialize and each request may wait for the server; 10 s unless set. */
        public Builder requestTimeout(Duration requestTimeout) {
            this.requestTimeout = requestTimeout;
            return this;
        }

        public McpClient build() {
            return new McpClient(this);
        }
    }

    /** A listed tool: name, description and its input JSON schema as a map. */
    public static class Tool {
        private final McpSchema.Tool tool;

        Tool(McpSchema.Tool tool) {
            this.tool = tool;
        }

        public String getName() {
            return tool.name();
        }

        public String getDescription() {
            return tool.description();
        }

        public Map<String, Object> getInputSchema() {
            McpSchema.JsonSchema schema = tool.inputSchema();
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("type", schema.type());
            map.put("properties", schema.properties() == null ? Map.of() : schema.properties());
            if (schema.required() != null) {
                map.put("required", schema.required());
            }
            return map;
        }
    }
}
