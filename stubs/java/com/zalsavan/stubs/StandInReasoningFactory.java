package com.zalsavan.stubs;

import com.zalsavan.llm.ChatResponse;
import com.zalsavan.reasoning.ReasoningStrategyHandle;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * STAND-IN for the reasoning module's strategy factory, which cannot be had here; registered in
 * META-INF/services. Its one strategy, "step-by-step", asks the agent's LLM to think about the message first and
 * then to answer it with that thought, keeping both as the result's steps; an answer that calls tools is asked
 * for again without tools, so the turn answers in text; other names are refused.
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
            if (answer.hasToolCalls()) {
                // No tool runs inside a strategy: the model is asked again, without tools, to answer in text.
                answer = context.llm().chat(message + "\nReasoning: " + thought + "\nTools it would call: "
                    + answer.getToolCalls(), Optional.empty(), Optional.of(context.history()), Optional.empty());
            }
            steps.add(answer.getContent());
            return new ReasoningStrategyHandle.ReasoningResult(answer.getContent(), steps);
        };
    }
}
