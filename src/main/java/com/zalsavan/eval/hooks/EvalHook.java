package com.zalsavan.eval.hooks;

import com.zalsavan.planning.PlannerHandle;

import java.util.List;
import java.util.Map;

/**
 * Observer for agent activity. Every method has an empty default, so an implementation overrides
 * only the events it needs.
 */
public interface EvalHook {

    // ── Agent lifecycle ──────────────────────────────────────────────────

    /**
     * Called when the agent starts.
     */
    default void onAgentStart(EvalContext ctx, String agentId, String sessionId) { }

    // ── LLM interactions ─────────────────────────────────────────────────

    /**
     * Called before an LLM chat call.
     */
    default void onBeforeChat(EvalContext ctx, String message) { }

    /**
     * Called after an LLM chat call.
     */
    default void onAfterChat(EvalContext ctx, String response, long latencyMs) { }

    // ── Tool interactions ────────────────────────────────────────────────

    /**
     * Called before a tool invocation.
     */
    default void onBeforeToolCall(EvalContext ctx, String toolName, Map<String, Object> arguments) { }

    /**
     * Called after a tool invocation.
     */
    default void onAfterToolCall(EvalContext ctx, String toolName, Object result, boolean success, long latencyMs) { }

    // ── Goal/Planning ────────────────────────────────────────────────────

    /**
     * Called when a goal is completed (success or failure).
     */
    default void onGoalCompleted(EvalContext ctx, String goalId, boolean success, Map<String, Object> details) { }

    // ── Agent shutdown ───────────────────────────────────────────────────

    /**
     * Called when the agent stops.
     */
    default void onAgentStop(EvalContext ctx, String reason) { }

    // ── Error handling ───────────────────────────────────────────────────

    /**
     * Called when an error occurs in the agent.
     */
    default void onError(EvalContext ctx, Throwable error, String phase) { }

    // ── Memory operations ────────────────────────────────────────────────

    /**
     * Called when a memory operation is performed.
     */
    default void onMemoryAccess(EvalContext ctx, String operation, String key, int resultCount, long latencyMs) { }

    // ── Multi-agent communication ────────────────────────────────────────

    /**
     * Called when one agent communicates with another agent.
     */
    default void onAgentCommunication(EvalContext ctx, String fromAgent, String toAgent, String messageType, long latencyMs) { }

    // ── Planning ──────────────────────────────────────────────────────────

    /**
     * Called when an execution plan is generated.
     */
    default void onPlanGenerated(EvalContext ctx, String goalId, List<PlannerHandle.PlanStep> steps, long latencyMs) { }

    /**
     * Called when a plan step is executed.
     */
    default void onPlanStepExecuted(EvalContext ctx, String actionName, boolean success, long latencyMs) { }

    /**
     * Called when an execution plan completes.
     */
    default void onPlanCompleted(EvalContext ctx, boolean success, int totalSteps, int executedSteps, long totalLatencyMs) { }

    /**
     * Called when plan execution fails.
     */
    default void onPlanFailed(EvalContext ctx, String goalId, String reason) { }
}
