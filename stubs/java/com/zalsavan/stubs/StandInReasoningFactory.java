package com.zalsavan.stubs;

import com.zalsavan.llm.ChatResponse;
import com.zalsavan.reasoning.ReasoningStrategyHandle;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * STAND-IN for the reasoning module's strategy factory, which cannot be had here; registered in
 * META-INF/services. Its one strategy, "step-by-step", asks the agent's LLM to think about the message first and
 * then to answer it with that thought, keeping both as the result's steps; other names are refused.
 */
public class StandInReasoningFactory implements ReasoningStrategyHandle.Factory {

    @Override
    public ReasoningStrategyHandle create(String strategyName) {
        if (!"step-by-step".equals(strategyName)) {
            throw new IllegalArgumentException("Unknown reasoning strategy: " + strategyName);
        }
        return (message, context) -> {
            List<String> steps = new ArrayList<>();
            String thought = context.llm().chat("Think step by step about: " + message, Optional.empty(),
                Optional.of(context.history()), Optional.empty()).getContent();
            steps.add(thought);
            ChatResponse answer = context.llm().chat(message + "\nReasoning: " + thought, Optional.empty(),
                Optional.of(context.history()), Optional.of(context.tools()));
            steps.add(answer.getContent());
            return new ReasoningStrategyHandle.ReasoningResult(answer.getContent(), steps);
        };
    }
}
