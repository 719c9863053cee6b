package com.zalsavan.agents.execution;

import java.util.Objects;

/**
 * Sealed decision returned by a {@link ToolCallFilter}.
 */
public sealed interface ToolCallAction {

    /** Whether the runtime should proceed with the tool call. Matches the boolean contract of {@link ToolCallFilter#isAllowed}. */
    default boolean shouldProceed() {
        // Only Allow counts as proceeding. Block, Guide and Fallback all stop the call; the last
        // two just carry text for the model.
        return this instanceof Allow;
    }

    /** Allow the call to proceed. */
    record Allow() implements ToolCallAction {
        /**
         * Allow and Block carry no data, so one shared instance of each is reused. Compare them
         * with instanceof or equals, not by identity.
         */
        static final Allow INSTANCE = new Allow();
    }

    /** Block the call. */
    record Block() implements ToolCallAction {
        static final Block INSTANCE = new Block();
    }

    /** Block the call and carry {@code feedback} for the LLM. */
    record Guide(String feedback) implements ToolCallAction {}

    /** Block the call and carry {@code suggestion} for the LLM as a directed fallback. */
    record Fallback(String suggestion) implements ToolCallAction {}

    static ToolCallAction allow() { return Allow.INSTANCE; }
    static ToolCallAction block() { return Block.INSTANCE; }
    /**
     * A null feedback or suggestion throws here, so Guide and Fallback made through these
     * factories always carry text.
     */
    static ToolCallAction guide(String feedback)     { return new Guide(Objects.requireNonNull(feedback, "feedback")); }
    static ToolCallAction fallback(String suggestion){ return new Fallback(Objects.requireNonNull(suggestion, "suggestion")); }
}
