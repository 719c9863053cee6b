package com.zalsavan.agents.execution;

import java.util.Map;

/**
 * Filter interface for controlling tool call execution.
 *
 * <p>Filters allow for tool call interception, validation, and rate limiting.</p>
 *
 * <h2>Use Cases</h2>
 * <ul>
 *   <li>Tool blocklist/allowlist</li>
 *   <li>Rate limiting tool calls</li>
 *   <li>Argument validation</li>
 *   <li>Audit logging</li>
 *   <li>Dynamic tool access control</li>
 * </ul>
 *
 * <h2>Example - Rate Limiting Filter</h2>
 * <pre>{@code
 * ToolCallFilter rateLimitFilter = (toolName, arguments) -> {
 *     if (toolCallCounter.get() > MAX_CALLS) {
 *         log.warn("Rate limit exceeded for tool: {}", toolName);
 *         return false;
 *     }
 *     return true;
 * };
 * }</pre>
 *
 * <h2>Example - Blocklist Filter</h2>
 * <pre>{@code
 * Set<String> blockedTools = Set.of("deleteTable", "executeShell");
 * 
 * ToolCallFilter blocklistFilter = (toolName, arguments) -> {
 *     if (blockedTools.contains(toolName)) {
 *         log.warn("Blocked attempt to execute: {}", toolName);
 *         return false;
 *     }
 *     return true;
 * };
 * }</pre>
 */
@FunctionalInterface
public interface ToolCallFilter {

    /**
     * Check if the tool call is allowed to proceed.
     *
     * @param toolName the name of the tool being called
     * @param arguments the arguments being passed to the tool
     * @return true if the call should proceed, false to block
     */
    boolean isAllowed(String toolName, Map<String, Object> arguments);

    /**
     * Per-call decision. Default boolean-adapts {@link #isAllowed(String, Map)}.
     *
     * <p>Returns a {@link ToolCallAction} carrying allow/block/redirect semantics.
     * Boolean filters work unchanged via the default.
     */
    default ToolCallAction evaluate(String toolName, Map<String, Object> arguments) {
        // Adapts a filter that only answers yes or no. Such a filter can only allow or block; it
        // never produces Guide or Fallback.
        return isAllowed(toolName, arguments) ? ToolCallAction.allow() : ToolCallAction.block();
    }
}
