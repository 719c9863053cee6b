package com.zalsavan.metadata;

import com.zalsavan.annotations.Header;
import com.zalsavan.annotations.MCPTool;

/**
 * Configuration of an {@code @MCPTool}, including the stdio transport settings.
 */
public record MCPToolConfig(String serverUrl, String toolName, String apiKeyEnv, int timeout,
                            Header[] headers, int retryCount, int retryBackoffMs,
                            boolean cacheToolDefinitions, int cacheTtlSeconds,
                            boolean validateParameters, String stdioCommand,
                            String[] stdioArgs, String[] stdioEnv) {

    /**
     * The timeout is 30000 and the backoff 1000, both presumably in milliseconds; the cache TTL is
     * 3600 seconds. The empty strings mean no server URL, no key and no stdio command.
     */
    public static final MCPToolConfig DEFAULT =
        new MCPToolConfig("", "", "", 30000, new Header[0], 3, 1000, true, 3600, true, "", new String[0], new String[0]);

    /** The settings of an {@code @MCPTool}. */
    public static MCPToolConfig from(MCPTool t) {
        return new MCPToolConfig(t.serverUrl(), t.toolName(), t.apiKeyEnv(), t.timeout(), t.headers(),
                t.retryCount(), t.retryBackoffMs(), t.cacheToolDefinitions(), t.cacheTtlSeconds(),
                t.validateParameters(), t.stdioCommand(), t.stdioArgs(), t.stdioEnv());
    }

    public boolean hasServerUrl() {
        return serverUrl != null && !serverUrl.isBlank();
    }

    /**
     * True when this tool is served by an MCP stdio server: a
     * {@code stdioCommand} is declared. Its transport is the subprocess
     * command itself rather than a {@code serverUrl}.
     */
    public boolean isStdio() {
        // Uses isEmpty, unlike hasServerUrl, so a whitespace-only command still counts as stdio.
        return stdioCommand != null && !stdioCommand.isEmpty();
    }

    public boolean hasApiKey() {
        return apiKeyEnv != null && !apiKeyEnv.isBlank();
    }

    public boolean hasHeaders() {
        return headers != null && headers.length > 0;
    }

    /** Resolves the effective MCP tool name: declared toolName, else the action name. */
    public String effectiveToolName(String actionName) {
        // An empty toolName falls back to the action name. A whitespace-only one is kept as is.
        return toolName != null && !toolName.isEmpty() ? toolName : actionName;
    }
}
