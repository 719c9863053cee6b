package com.zalsavan.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The MCP server an {@code MCP_TOOL} action calls, given as {@link ActionSpec#mcp()}; read into
 * {@link com.zalsavan.metadata.MCPToolConfig}, whose defaults these are.
 *
 * <pre>{@code
 * @ActionSpec(type = ActionType.MCP_TOOL, mcp = @MCPTool(serverUrl = "https://...", toolName = "get-sum"))
 * public void sum(int a, int b) { }
 * }</pre>
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({})
public @interface MCPTool {

    /** URL of the MCP server; empty means none. */
    String serverUrl() default "";

    /** Tool called when the call names none; empty means none. */
    String toolName() default "";

    /** Environment variable holding the server's API key; empty means none. */
    String apiKeyEnv() default "";

    // Default of 30000 matches MCPToolConfig, as these members mirror its defaults.
    int timeout() default 30000;

    Header[] headers() default {};

    // Three retries by default; retryBackoffMs defaults to one second.
    int retryCount() default 3;

    int retryBackoffMs() default 1000;

    // Tool definitions are cached by default; cacheTtlSeconds bounds how long.
    boolean cacheToolDefinitions() default true;

    // Lifetime of cached tool definitions in seconds; 3600 is one hour.
    int cacheTtlSeconds() default 3600;

    boolean validateParameters() default true;

    /** Command of an MCP stdio server; empty means none. */
    String stdioCommand() default "";

    String[] stdioArgs() default {};

    String[] stdioEnv() default {};
}
