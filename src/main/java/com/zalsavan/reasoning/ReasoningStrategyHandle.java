package com.zalsavan.reasoning;

import com.zalsavan.llm.LLMClient;
import com.zalsavan.spi.SpiLoader;

import java.util.List;
import java.util.Map;

/**
 * Reasoning SPI: runs a multi-step reasoning loop (chain of thought, ReAct, tree search or any
 * equivalent) for one user message and returns the final answer.
 *
 * <p>When an agent has a strategy, its chat turn goes through {@link #reason} instead of a single
 * LLM call. Implementations are discovered by {@link Factory}.
 */
public interface ReasoningStrategyHandle {

    /**
     * Reasons about {@code message} using the LLM, tools and history in {@code context}.
     *
     * @param message the (grounded) user message
     * @param context the LLM to call, the tool schemas and the conversation history
     * @return the outcome; never {@code null}
     */
    ReasoningResult reason(String message, ReasoningContext context);

    /**
     * What a strategy may use for one turn.
     *
     * @param llm the LLM client to call
     * @param tools tool schemas as offered to the LLM; may be empty
     * @param history conversation history as message maps; may be empty
     */
    record ReasoningContext(LLMClient llm, List<Map<String, Object>> tools,
                            List<Map<String, Object>> history) {
        /**
         * Copies, so later changes to the caller's lists are not seen, and null becomes empty.
         * List.copyOf throws on a null element, so a null tool or history entry fails here.
         */
        public ReasoningContext {
            tools = tools != null ? List.copyOf(tools) : List.of();
            history = history != null ? List.copyOf(history) : List.of();
        }
    }

    /**
     * Outcome of a reasoning run.
     *
     * @param answer the final answer returned to the user
     * @param steps the intermediate steps, in order; may be empty
     */
    record ReasoningResult(String answer, List<String> steps) {
        /**
         * Same rule for steps: copied, and null becomes empty. The answer is not checked.
         */
        public ReasoningResult {
            steps = steps != null ? List.copyOf(steps) : List.of();
        }
    }

    /**
     * Discovery entry point for {@link ReasoningStrategyHandle} implementations registered via
     * {@code META-INF/services}.
     */
    @FunctionalInterface
    interface Factory {

        /**
         * Creates the strategy of the given name.
         *
         * @param strategyName strategy name, e.g. {@code "react"}
         * @return a new strategy
         * @throws IllegalArgumentException if the name is unknown
         */
        ReasoningStrategyHandle create(String strategyName);

        /** @return the first registered factory, or {@code null} when none is registered */
        static Factory discover() {
            // With several registered factories only the first is returned; the others are never
            // consulted. Callers must handle null.
            return SpiLoader.findFirst(Factory.class).orElse(null);
        }
    }
}
