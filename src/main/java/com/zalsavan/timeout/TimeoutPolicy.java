package com.zalsavan.timeout;

import java.time.Duration;
import java.util.Objects;

/**
 * Per-category timeout configuration for agent operations.
 *
 * <p>Every category has a default and can be overridden via {@link Builder}.
 * A duration of {@link #UNBOUNDED} ({@link Duration#ZERO}) opts the category
 * out of the timeout guard; negative durations are rejected.
 *
 * <h3>Design notes</h3>
 * <ul>
 *   <li>Immutable record — safe to share across threads.</li>
 *   <li>Builder provides a fluent API for partial overrides.</li>
 *   <li>Unbounded is a first-class state via {@link #UNBOUNDED}, so
 *       callers don't need a boolean + separate Duration; a single
 *       {@link #isUnbounded(Category)} check handles it.</li>
 *   <li>Defaults: 60 s for LLM calls, 30 s for tool execution,
 *       15 s for MCP calls, 10 s for channel sends.</li>
 * </ul>
 */
public record TimeoutPolicy(
        Duration llmCall,
        Duration toolCall,
        Duration mcpCall,
        Duration channelSend) {

    /** Sentinel used to opt a category out of timeout protection. */
    public static final Duration UNBOUNDED = Duration.ZERO;

    /**
     * Runs for every construction path, so builders and factories cannot produce a null or
     * negative duration; zero passes and means unbounded.
     */
    public TimeoutPolicy {
        validate("llmCall",      llmCall);
        validate("toolCall",     toolCall);
        validate("mcpCall",      mcpCall);
        validate("channelSend",  channelSend);
    }

    private static void validate(String fieldName, Duration d) {
        Objects.requireNonNull(d, fieldName + " cannot be null");
        // Only strictly negative durations fail, so Duration.ZERO is accepted here and later read
        // as the opt-out sentinel.
        if (d.isNegative()) {
            throw new IllegalArgumentException(
                    fieldName + " cannot be negative: " + d);
        }
    }

    public static TimeoutPolicy defaults() {
        return new TimeoutPolicy(
                Duration.ofSeconds(60),
                Duration.ofSeconds(30),
                Duration.ofSeconds(15),
                Duration.ofSeconds(10));
    }

    public static TimeoutPolicy unbounded() {
        return new TimeoutPolicy(UNBOUNDED, UNBOUNDED, UNBOUNDED, UNBOUNDED);
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        return new Builder()
                .llmCall(llmCall)
                .toolCall(toolCall)
                .mcpCall(mcpCall)
                .channelSend(channelSend);
    }

    /** True iff this category opts out of timeout protection. */
    public boolean isUnbounded(Category category) {
        // Value comparison, so any zero-length Duration counts as unbounded, not only the
        // UNBOUNDED constant itself.
        return get(category).equals(UNBOUNDED);
    }

    /**
     * Resolve the Duration for a given category. Returns
     * {@link #UNBOUNDED} when the category itself opts out.
     */
    public Duration get(Category category) {
        // Exhaustive switch over the enum with no default, so adding a Category constant fails
        // compilation here until it is mapped; a null category throws NullPointerException.
        return switch (category) {
            case LLM_CALL     -> llmCall;
            case TOOL_CALL    -> toolCall;
            case MCP_CALL     -> mcpCall;
            case CHANNEL_SEND -> channelSend;
        };
    }

    public enum Category {
        LLM_CALL,
        TOOL_CALL,
        MCP_CALL,
        CHANNEL_SEND
    }

    public static final class Builder {

        /**
         * These defaults repeat the values in defaults(); change both together or builder() and
         * defaults() will disagree.
         */
        private Duration llmCall     = Duration.ofSeconds(60);
        private Duration toolCall    = Duration.ofSeconds(30);
        private Duration mcpCall     = Duration.ofSeconds(15);
        private Duration channelSend = Duration.ofSeconds(10);

        private Builder() {}

        /**
         * Null or negative values are not checked until build(), where the canonical constructor
         * rejects them.
         */
        public Builder llmCall(Duration d) {
            this.llmCall = d;
            return this;
        }

        public Builder toolCall(Duration d) {
            this.toolCall = d;
            return this;
        }

        public Builder mcpCall(Duration d) {
            this.mcpCall = d;
            return this;
        }

        public Builder channelSend(Duration d) {
            this.channelSend = d;
            return this;
        }

        public TimeoutPolicy build() {
            return new TimeoutPolicy(llmCall, toolCall, mcpCall, channelSend);
        }
    }
}
