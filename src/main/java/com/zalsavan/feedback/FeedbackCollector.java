package com.zalsavan.feedback;

import com.zalsavan.spi.SpiLoader;

import java.util.List;

/**
 * Collects feedback on an agent's behaviour (tool outcomes, user ratings) and turns it into
 * prompt rules and learned preferences, which the agent adds to its system prompt.
 *
 * <p>Learning lives in implementations discovered by {@link Factory}; without one the agent
 * uses {@link #noOp()}.
 */
public interface FeedbackCollector {

    /** Records the outcome of one tool call. */
    void recordToolOutcome(ToolOutcome outcome);

    /** @return the number of feedback items collected so far */
    int getFeedbackCount();

    /** @return rules to add to the system prompt; never {@code null} */
    List<String> getPromptAdjustments();

    /** @return learned user preferences to add to the system prompt; never {@code null} */
    List<String> getLearnedPreferences();

    /** @return the shared collector that keeps nothing */
    static FeedbackCollector noOp() {
        // Always returns the one shared NOOP instance, so comparing against NOOP by identity
        // detects an agent without learning.
        return NOOP;
    }

    /** Collector that ignores every record and has learned nothing. */
    FeedbackCollector NOOP = new FeedbackCollector() {
        // Every method ignores its input. The empty lists are immutable and keep the never-null
        // contract of the getters.
        @Override public void recordToolOutcome(ToolOutcome outcome) { }
        @Override public int getFeedbackCount() { return 0; }
        @Override public List<String> getPromptAdjustments() { return List.of(); }
        @Override public List<String> getLearnedPreferences() { return List.of(); }
    };

    /**
     * Outcome of one tool call.
     *
     * @param toolName the tool
     * @param success whether it succeeded
     * @param latencyMs how long it took
     * @param error the error message on failure, {@code null} on success
     */
    record ToolOutcome(String toolName, boolean success, long latencyMs, String error) {

        public static ToolOutcome success(String toolName, long latencyMs) {
            // A success outcome always carries a null error.
            return new ToolOutcome(toolName, true, latencyMs, null);
        }

        public static ToolOutcome failure(String toolName, long latencyMs, String error) {
            // error is stored as given, so a failure outcome may still have a null error.
            return new ToolOutcome(toolName, false, latencyMs, error);
        }
    }

    /**
     * Discovery entry point for {@link FeedbackCollector} implementations registered via
     * {@code META-INF/services}.
     */
    @FunctionalInterface
    interface Factory {

        /** Creates the collector of one agent. */
        FeedbackCollector create(String agentId);

        /** @return the first registered factory, or {@code null} when none is registered */
        static Factory discover() {
            // Only the first registered factory is used and any others are ignored. On null, the
            // agent falls back to noOp().
            return SpiLoader.findFirst(Factory.class).orElse(null);
        }
    }
}
