package com.zalsavan.context.snapshot;

/**
 * Defines triggers that cause context snapshot creation.
 *
 * Different triggers indicate different reasons for capturing state,
 * useful for debugging and analysis.
 */
public enum SnapshotTrigger {

    /**
     * Snapshot captured before agent makes a decision.
     *
     * Use for: Debugging decision processes, understanding reasoning
     */
    PRE_DECISION,

    /**
     * Snapshot captured after agent makes a decision.
     *
     * Use for: Validating decision outcomes, tracking state changes
     */
    POST_DECISION,

    /**
     * Periodic snapshot captured at regular intervals.
     *
     * Use for: Continuous monitoring, long-running agents
     */
    PERIODIC,

    /**
     * Manual snapshot triggered explicitly by user code.
     *
     * Use for: User-controlled checkpoints, special events
     */
    MANUAL,

    /**
     * Snapshot captured for error recovery purposes.
     *
     * Use for: Error handling, rollback capabilities
     */
    ERROR_RECOVERY,

    /**
     * Snapshot captured at logical checkpoints in execution.
     *
     * Use for: Multi-stage processes, workflow tracking
     */
    CHECKPOINT,

    /**
     * Snapshot captured at conversation start.
     *
     * Use for: Session tracking, conversation analysis
     */
    CONVERSATION_START,

    /**
     * Snapshot captured at conversation end.
     *
     * Use for: Session summary, final state capture
     */
    CONVERSATION_END,

    /**
     * Snapshot captured before tool invocation.
     *
     * Use for: Tool usage tracking, debugging tool calls
     */
    PRE_TOOL_CALL,

    /**
     * Snapshot captured after tool invocation.
     *
     * Use for: Tool result validation, performance analysis
     */
    POST_TOOL_CALL,

    /**
     * Snapshot captured when beliefs are revised.
     *
     * Use for: Belief tracking, reasoning analysis
     */
    BELIEF_REVISION,

    /**
     * Snapshot captured when goals change.
     *
     * Use for: Goal evolution tracking, planning analysis
     */
    GOAL_CHANGE
}
