/*
 * Defines a registry of EvalHook instances with an enable switch and one fire method per agent
 * event, each taking an EvalContext plus the event's data. Implementations come from
 * Factory.discover, which asks SpiLoader for the first registered Factory. NOOP stands in when no
 * handle is wanted and does nothing on every call.
 */
package com.zalsavan.eval.hooks;

import com.zalsavan.spi.SpiLoader;

import java.util.Map;

public interface EvalHandle {

    void addHook(EvalHook hook);

    /**
     * Returns whether the hook was removed. NOOP returns false.
     */
    boolean removeHook(EvalHook hook);

    void clearHooks();

    int hookCount();

    void setEnabled(boolean enabled);

    boolean isEnabled();

    // ── Event firing methods ─────────────────────────────────────────────

    void fireOnAgentStart(EvalContext ctx, String agentId, String sessionId);

    /**
     * Each fire method takes the same arguments as the matching EvalHook callback; for example,
     * fireOnBeforeChat mirrors onBeforeChat.
     */
    void fireOnBeforeChat(EvalContext ctx, String message);

    void fireOnAfterChat(EvalContext ctx, String response, long latencyMs);

    void fireOnBeforeToolCall(EvalContext ctx, String toolName, Map<String, Object> arguments);

    void fireOnAfterToolCall(EvalContext ctx, String toolName, Object result, boolean success, long latencyMs);

    void fireOnGoalCompleted(EvalContext ctx, String goalId, boolean success, Map<String, Object> details);

    void fireOnAgentStop(EvalContext ctx, String reason);

    void fireOnError(EvalContext ctx, Throwable error, String phase);

    void fireOnMemoryAccess(EvalContext ctx, String operation, String key, int resultCount, long latencyMs);

    void fireOnAgentCommunication(EvalContext ctx, String fromAgent, String toAgent, String messageType, long latencyMs);

    /**
     * Factory for creating EvalHandle instances via SPI.
     */
    interface Factory {

        /**
         * Creates a new EvalHandle instance.
         *
         * @return a new EvalHandle
         */
        EvalHandle create();

        /**
         * Discovers the first available Factory via SPI.
         *
         * @return the discovered factory, or {@code null} if none is available
         */
        static Factory discover() {
            // Yields null rather than an empty Optional when no provider is found, so callers must
            // check for null before calling create.
            return SpiLoader.findFirst(Factory.class).orElse(null);
        }
    }

    /**
     * No-op EvalHandle.
     */
    EvalHandle NOOP = new EvalHandle() {
        // NOOP keeps no hooks: additions are dropped, removeHook returns false and hookCount stays
        // 0.
        @Override public void addHook(EvalHook hook) { }
        @Override public boolean removeHook(EvalHook hook) { return false; }
        @Override public void clearHooks() { }
        @Override public int hookCount() { return 0; }
        // setEnabled is ignored, so isEnabled stays false even after setEnabled(true).
        @Override public void setEnabled(boolean enabled) { }
        @Override public boolean isEnabled() { return false; }
        // Every fire method has an empty body, so its arguments, null or not, are never read.
        @Override public void fireOnAgentStart(EvalContext ctx, String agentId, String sessionId) { }
        @Override public void fireOnBeforeChat(EvalContext ctx, String message) { }
        @Override public void fireOnAfterChat(EvalContext ctx, String response, long latencyMs) { }
        @Override public void fireOnBeforeToolCall(EvalContext ctx, String toolName, Map<String, Object> arguments) { }
        @Override public void fireOnAfterToolCall(EvalContext ctx, String toolName, Object result, boolean success, long latencyMs) { }
        @Override public void fireOnGoalCompleted(EvalContext ctx, String goalId, boolean success, Map<String, Object> details) { }
        @Override public void fireOnAgentStop(EvalContext ctx, String reason) { }
        @Override public void fireOnError(EvalContext ctx, Throwable error, String phase) { }
        @Override public void fireOnMemoryAccess(EvalContext ctx, String operation, String key, int resultCount, long latencyMs) { }
        @Override public void fireOnAgentCommunication(EvalContext ctx, String fromAgent, String toAgent, String messageType, long latencyMs) { }
    };
}
