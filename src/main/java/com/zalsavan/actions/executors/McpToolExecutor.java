package com.zalsavan.actions.executors;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zalsavan.enums.ActionType;
import com.zalsavan.exceptions.ActionExecutionException;
import com.zalsavan.metadata.ActionMetadata;
import com.zalsavan.roles.Role;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Executes MCP_TOOL actions by calling external MCP tool servers.
 *
 * <p>This executor enables agents to discover and invoke tools
 * from external MCP-compliant servers.</p>
 *
 * <p>MCP (Model Context Protocol) allows agents to:
 * <ul>
 *   <li>Connect to external tool servers via HTTP</li>
 *   <li>Discover available tools at runtime</li>
 *   <li>Execute tools</li>
 *   <li>Receive structured responses</li>
 * </ul>
 *
 * <p>The executor uses reflection to avoid a compile-time dependency on the MCP module.</p>
 *
 * @see ActionMetadata#getMcpServerUrl()
 */
public class McpToolExecutor implements TypedActionExecutor {

    private static final Logger logger = LoggerFactory.getLogger(McpToolExecutor.class);
    private static final ObjectMapper objectMapper = new ObjectMapper();

    /**
     * Cache of MCP client connections by server URL.
     * Holds McpClient instances accessed via reflection.
     */
    private final Map<String, Object> mcpClients = new ConcurrentHashMap<>();

    /**
     * Cache of discovered tools by server URL.
     */
    private final Map<String, List<Map<String, Object>>> discoveredTools = new ConcurrentHashMap<>();

    @Override
    public Object execute(ActionMetadata action, Role role,
                         Map<String, Object> parameters, Map<String, Object> context) {

        // The type is checked before the endpoint, so a misrouted action fails with
        // IllegalArgumentException and not an MCP error.
        if (action.getType() != ActionType.MCP_TOOL) {
            throw new IllegalArgumentException("Action is not an MCP_TOOL type: " + action.getType());
        }

        String endpoint = action.getMcpServerUrl();
        if (endpoint == null || endpoint.isBlank()) {
            throw ActionExecutionException.fromMCPError(action.getName(),
                new IllegalStateException("MCP_TOOL action must specify a serverUrl. " +
                    "Add @MCPTool(serverUrl = \"https://...\") to your @ActionSpec annotation."));
        }

        // Tool name comes from the context, else from the action's @MCPTool; without one, list
        // the available tools
        String toolName = (String) context.get("mcpToolName");
        if (toolName == null || toolName.isBlank()) {
            toolName = action.getMcpToolName();
        }
        // With no tool name, execution becomes discovery: it returns a readable list of tools
        // instead of invoking one.
        if (toolName == null || toolName.isBlank()) {
            return getAvailableToolsDescription(endpoint, action.getMcpApiKeyEnv());
        }

        logger.info("Executing MCP tool: {} on endpoint: {}", toolName, endpoint);

        try {
            // Get or create MCP client for this endpoint
            Object mcpClient = getOrCreateClient(endpoint, action.getMcpApiKeyEnv());

            // Use reflection to call executeTool
            Method executeToolMethod = mcpClient.getClass()
                .getMethod("executeTool", String.class, Map.class);

            // Parameters are passed through unchanged; the MCP client gets the same map the action
            // received.
            Object result = executeToolMethod.invoke(mcpClient, toolName, parameters);

            // Convert result to appropriate type
            if (result instanceof JsonNode) {
                return formatJsonResult((JsonNode) result);
            }

            // A null result is reported as a success message, not as a failure.
            return result != null ? result.toString() : "Tool executed successfully but returned no data.";

        } catch (Exception e) {
            logger.error("MCP tool execution failed: {} on endpoint {}",
                toolName, endpoint, e);
            // Every failure, whether reflection, connection or the tool itself, is wrapped as an
            // MCP error; an InvocationTargetException from invoke gives way to its cause.
            throw ActionExecutionException.fromMCPError(action.getName(),
                e instanceof InvocationTargetException ite && ite.getCause() instanceof Exception cause ? cause : e);
        }
    }

    /**
     * Discover available tools from an MCP endpoint.
     *
     * @param endpoint MCP server URL
     * @param apiKeyEnv Environment variable name for API key (optional)
     * @return List of tool descriptors
     */
    public List<Map<String, Object>> discoverTools(String endpoint, String apiKeyEnv) {
        // A cached list is returned as is, including an empty list cached after a successful call
        // that found no tools.
        if (discoveredTools.containsKey(endpoint)) {
            return discoveredTools.get(endpoint);
        }

        List<Map<String, Object>> tools = new ArrayList<>();

        try {
            Object mcpClient = getOrCreateClient(endpoint, apiKeyEnv);

            // Use reflection to call listTools
            Method listToolsMethod = mcpClient.getClass().getMethod("listTools");
            Object toolsList = listToolsMethod.invoke(mcpClient);

            if (toolsList instanceof List) {
                for (Object tool : (List<?>) toolsList) {
                    Map<String, Object> toolSchema = convertMcpToolToSchema(tool, endpoint);
                    if (toolSchema != null) {
                        tools.add(toolSchema);
                    }
                }
            }

            // The list is cached only after listTools succeeds. On an exception nothing is stored,
            // so the next call retries and an empty list is returned this time.
            discoveredTools.put(endpoint, tools);
            logger.info("Discovered {} tools from MCP endpoint: {}", tools.size(), endpoint);

        } catch (Exception e) {
            logger.warn("Failed to discover tools from MCP endpoint {}: {}", endpoint, e.getMessage());
        }

        return tools;
    }

    /**
     * Get the MCP endpoint for a specific tool.
     *
     * @param toolName Name of the tool to find
     * @return MCP endpoint URL that has this tool, or null if not found
     */
    public String getEndpointForTool(String toolName) {
        // Only endpoints already discovered are searched. A tool on an endpoint not yet discovered
        // gives null, and the first endpoint found wins when names repeat.
        for (Map.Entry<String, List<Map<String, Object>>> entry : discoveredTools.entrySet()) {
            for (Map<String, Object> tool : entry.getValue()) {
                Map<String, Object> function = (Map<String, Object>) tool.get("function");
                if (function != null && toolName.equals(function.get("name"))) {
                    return entry.getKey();
                }
            }
        }
        return null;
    }

    /**
     * Get or create MCP client for the given endpoint.
     */
    private Object getOrCreateClient(String endpoint, String apiKeyEnv) throws Exception {
        // computeIfAbsent stores nothing if creation throws, so a failed connection is retried on
        // the next call instead of being cached.
        return mcpClients.computeIfAbsent(endpoint, ep -> {
            try {
                return createMcpClient(ep, apiKeyEnv);
            } catch (Exception e) {
                throw new ActionExecutionException("Failed to create MCP client for " + ep, e);
            }
        });
    }

    /**
     * Create a new MCP client using reflection.
     */
    private Object createMcpClient(String endpoint, String apiKeyEnv) throws Exception {
        logger.info("Creating MCP client for endpoint: {}", endpoint);

        // Create HTTP transport with optional API key from environment
        Map<String, String> headers = new HashMap<>();
        if (apiKeyEnv != null && !apiKeyEnv.isBlank()) {
            // An unset or blank variable quietly sends no Authorization header instead of failing.
            String apiKey = System.getenv(apiKeyEnv);
            if (apiKey != null && !apiKey.isBlank()) {
                headers.put("Authorization", "Bearer " + apiKey);
            }
        }

        // Create HttpTransport
        Class<?> httpTransportClass = Class.forName("com.zalsavan.mcp.client.HttpTransport");
        Object transport = httpTransportClass.getConstructor(String.class, Map.class)
            .newInstance(endpoint, headers);

        // Create McpClient.builder()
        Class<?> mcpClientClass = Class.forName("com.zalsavan.mcp.client.McpClient");
        Method builderMethod = mcpClientClass.getMethod("builder");
        Object builder = builderMethod.invoke(null);

        // Set transport
        Class<?> builderClass = builder.getClass();
        // The parameter type must be the McpTransport interface, because getMethod matches
        // declared parameter types exactly, not the HttpTransport subclass.
        Method transportMethod = builderClass.getMethod("transport",
            Class.forName("com.zalsavan.mcp.client.McpTransport"));
        builder = transportMethod.invoke(builder, transport);

        // Set client name/version
        Method clientNameMethod = builderClass.getMethod("clientName", String.class);
        builder = clientNameMethod.invoke(builder, "ZalsaVan-McpToolExecutor");

        Method clientVersionMethod = builderClass.getMethod("clientVersion", String.class);
        builder = clientVersionMethod.invoke(builder, "1.0.0");

        // Build client
        Method buildMethod = builderClass.getMethod("build");
        Object mcpClient = buildMethod.invoke(builder);

        // Connect
        Method connectMethod = mcpClient.getClass().getMethod("connect");
        // connect runs before initialize; the client is cached only after both succeed.
        connectMethod.invoke(mcpClient);

        // Initialize
        Method initializeMethod = mcpClient.getClass().getMethod("initialize");
        initializeMethod.invoke(mcpClient);

        logger.info("MCP client connected to: {}", endpoint);
        return mcpClient;
    }

    /**
     * Convert MCP Tool to OpenAI function schema format.
     */
    private Map<String, Object> convertMcpToolToSchema(Object mcpTool, String endpoint) {
        try {
            Method getName = mcpTool.getClass().getMethod("getName");
            Method getDescription = mcpTool.getClass().getMethod("getDescription");
            Method getInputSchema = mcpTool.getClass().getMethod("getInputSchema");

            String name = (String) getName.invoke(mcpTool);
            String description = (String) getDescription.invoke(mcpTool);
            Object inputSchema = getInputSchema.invoke(mcpTool);

            Map<String, Object> toolSchema = new HashMap<>();
            toolSchema.put("type", "function");
            // The source endpoint is recorded on each tool so a caller can route a call back to
            // the right server.
            toolSchema.put("_mcpEndpoint", endpoint); // Track which endpoint this tool comes from

            Map<String, Object> function = new HashMap<>();
            function.put("name", name);
            function.put("description", description != null ? description : "MCP tool: " + name);

            if (inputSchema != null) {
                // Convert input schema to JSON Schema format for LLM
                Map<String, Object> parameters = (Map<String, Object>) objectMapper.convertValue(inputSchema, Map.class);
                function.put("parameters", parameters);
            } else {
                // A tool with no input schema gets an empty object schema, so every entry carries
                // a parameters field.
                Map<String, Object> parameters = new HashMap<>();
                parameters.put("type", "object");
                parameters.put("properties", new HashMap<>());
                function.put("parameters", parameters);
            }

            toolSchema.put("function", function);
            return toolSchema;

        } catch (Exception e) {
            logger.warn("Failed to convert MCP tool to schema: {}", e.getMessage());
            // One malformed tool is skipped and does not fail the discovery of the others.
            return null;
        }
    }

    /**
     * Format JSON result as string.
     */
    private String formatJsonResult(JsonNode result) {
        try {
            return objectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(result);
        } catch (Exception e) {
            // If pretty-printing fails, the compact JSON form is returned instead.
            return result.toString();
        }
    }

    /**
     * Get a description of available tools from an endpoint.
     */
    private String getAvailableToolsDescription(String endpoint, String apiKeyEnv) {
        List<Map<String, Object>> tools = discoverTools(endpoint, apiKeyEnv);

        if (tools.isEmpty()) {
            return "No tools available at endpoint: " + endpoint;
        }

        StringBuilder sb = new StringBuilder();
        sb.append("Available MCP tools from ").append(endpoint).append(":\n");

        for (Map<String, Object> tool : tools) {
            Map<String, Object> function = (Map<String, Object>) tool.get("function");
            if (function != null) {
                sb.append("- ").append(function.get("name"));
                if (function.get("description") != null) {
                    sb.append(": ").append(function.get("description"));
                }
                sb.append("\n");
            }
        }

        return sb.toString();
    }

    /**
     * Close all MCP clients and release resources.
     */
    public void close() {
        for (Object client : mcpClients.values()) {
            try {
                Method disconnectMethod = client.getClass().getMethod("disconnect");
                disconnectMethod.invoke(client);
            } catch (Exception e) {
                logger.warn("Failed to disconnect MCP client: {}", e.getMessage());
            }
        }
        // Both caches are cleared even when some disconnects fail, so later calls reconnect and
        // rediscover.
        mcpClients.clear();
        discoveredTools.clear();
    }
}
