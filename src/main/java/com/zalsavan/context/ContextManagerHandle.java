package com.zalsavan.context;

import com.zalsavan.context.decision.DecisionTrace;
import com.zalsavan.context.decision.DecisionTraceStore;
import com.zalsavan.context.snapshot.SnapshotStore;
import com.zalsavan.spi.SpiLoader;

import java.util.List;
import java.util.Optional;

/**
 * Handle to the context-graph subsystem: conversations, decision traces and precedent lookup.
 *
 * <p>Implementations come from {@link Factory} (the {@code zalsavan-intelligence} module).
 * Without one, agents hold the shared {@link #noOp()} handle, which records nothing.
 */
public interface ContextManagerHandle {

    /** Starts a conversation unless one is already open. */
    void ensureConversation();

    /** Ends the open conversation, if any. */
    void endConversation();

    /** @return the id of the open conversation, or empty when none is open */
    Optional<String> getCurrentConversationId();

    /**
     * Builds the trace from {@code trace} and records it.
     *
     * @param trace the trace under construction
     * @return the recorded trace
     */
    DecisionTrace createTrace(DecisionTrace.Builder trace);

    /**
     * Finds earlier decisions similar to {@code current}.
     *
     * @param current the decision to compare with
     * @param threshold minimum similarity, 0 to 1
     * @return matching traces, most similar first; never {@code null}
     */
    List<DecisionTrace> findPrecedents(DecisionTrace current, double threshold);

    /**
     * The shared no-op handle. Always the same instance: callers tell "context graph off" by
     * identity.
     */
    static ContextManagerHandle noOp() {
        // Returns the constant and never a new object, so handle == ContextManagerHandle.noOp()
        // identifies a disabled context graph.
        return NOOP;
    }

    /**
     * Discovery entry point for {@link ContextManagerHandle} implementations registered via
     * {@code META-INF/services}.
     */
    @FunctionalInterface
    interface Factory {

        /**
         * Creates a handle for one agent.
         *
         * @param agentId the owning agent
         * @param snapshotStore where context snapshots go
         * @param decisionTraceStore where decision traces go
         * @return a new handle
         */
        ContextManagerHandle create(String agentId, SnapshotStore snapshotStore,
                                    DecisionTraceStore decisionTraceStore);

        /** @return the first registered factory, or {@code null} when none is registered */
        static Factory discover() {
            // Takes the first factory SpiLoader finds; any others registered are ignored. Null,
            // not an Optional, tells the caller none exists, and agents then hold noOp().
            return SpiLoader.findFirst(Factory.class).orElse(null);
        }
    }

    /** The no-op handle returned by {@link #noOp()}. */
    ContextManagerHandle NOOP = new ContextManagerHandle() {
        // Nothing opens, so getCurrentConversationId stays empty even after ensureConversation.
        @Override public void ensureConversation() { }
        @Override public void endConversation() { }
        // Always empty, since this handle never holds a conversation.
        @Override public Optional<String> getCurrentConversationId() { return Optional.empty(); }
        // The trace is built so the caller gets a valid value, but it is not stored anywhere.
        @Override public DecisionTrace createTrace(DecisionTrace.Builder trace) { return trace.build(); }
        // An immutable empty list keeps the never-null contract; callers cannot add to it.
        @Override public List<DecisionTrace> findPrecedents(DecisionTrace current, double threshold) { return List.of(); }
    };
}
