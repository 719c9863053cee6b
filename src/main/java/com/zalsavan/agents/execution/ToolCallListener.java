package com.zalsavan.agents.execution;

import java.util.Map;

/**
 * Listener interface for tool call lifecycle events.
 *
 * <p>Implement this interface to receive notifications about tool execution
 * for monitoring, logging, or metrics collection purposes.</p>
 *
 * <h2>Example - Metrics Collection</h2>
 * <pre>{@code
 * ToolCallListener metricsListener = new ToolCallListener() {
 *     @Override
 *     public void onToolCallStart(String toolName, Map<String, Object> arguments) {
 *         metrics.incrementCounter("tool.calls", "tool", toolName);
 *     }
 *     
 *     @Override
 *     public void onToolCallComplete(String toolName, Object result, boolean success, long durationMs) {
 *         metrics.recordTime("tool.duration", durationMs, "tool", toolName);
 *         if (!success) {
 *             metrics.incrementCounter("tool.errors", "tool", toolName);
 *         }
 *     }
 * };
 * }</pre>
 */
public interface ToolCallListener {

    /**
     * Called before a tool call is executed.
     *
     * @param toolName the name of the tool being called
     * @param arguments the arguments being passed to the tool
     */
    void onToolCallStart(String toolName, Map<String, Object> arguments);

    /**
     * Called after a tool call completes.
     *
     * <p>For error handling, check the {@code success} parameter.</p>
     *
     * @param toolName the name of the tool that was called
     * @param result the result of the tool call (may be null on failure)
     * @param success true if the call succeeded, false otherwise
     * @param durationMillis the time taken to execute the tool call in milliseconds
     */
    void onToolCallComplete(String toolName, Object result, boolean success, long durationMillis);
}
