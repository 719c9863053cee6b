/*
 * Holds no state and adds no logic: each public method hands its message and client list straight
 * to one static ParallelLLM method and returns that result unchanged, so instances are
 * interchangeable and may be shared.
 */
package com.zalsavan.agents.ensemble;

import com.zalsavan.llm.LLMClient;
import com.zalsavan.llm.ParallelLLM;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

public class AgentEnsembleExecutor {

    public ParallelLLM.ParallelResults parallelChat(String message, List<LLMClient> llms) {
        return ParallelLLM.fanOut(message, llms);
    }

    public Optional<ParallelLLM.LLMResult> raceChat(String message, List<LLMClient> llms, long timeoutSeconds) {
        // The timeout is always read as seconds, so passing 30 yields a 30-second limit.
        return ParallelLLM.race(message, llms, timeoutSeconds, TimeUnit.SECONDS);
    }

    public Optional<ParallelLLM.LLMResult> consensusChat(String message, List<LLMClient> llms, Function<String, Double> scorer) {
        return ParallelLLM.consensus(message, llms, scorer);
    }

    public Optional<ParallelLLM.LLMResult> majorityVoteChat(String message, List<LLMClient> llms) {
        return ParallelLLM.majorityVote(message, llms);
    }

    public Optional<String> ensembleChat(String message, List<LLMClient> llms, LLMClient aggregator) {
        // The aggregator client is passed alongside the ensemble list.
        return ParallelLLM.ensemble(message, llms, aggregator);
    }
}
