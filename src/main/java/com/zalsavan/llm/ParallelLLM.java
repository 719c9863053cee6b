package com.zalsavan.llm;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Parallel LLM utilities for ensemble methods and multi-model execution.
 * <p>
 * Provides utilities for:
 * <ul>
 *   <li>Fan-out: Run multiple LLMs on same prompt</li>
 *   <li>Race: First successful response wins</li>
 *   <li>Consensus: Pick the best-scoring response</li>
 *   <li>Voting: Majority agreement</li>
 *   <li>Ensemble: Aggregate responses with another LLM</li>
 * </ul>
 * <p>
 * Usage:
 * <pre>{@code
 * // Fan-out to all LLMs
 * ParallelResults results = ParallelLLM.fanOut(
 *     "What is quantum computing?",
 *     List.of(claudeLLM, gpt4LLM, ollamaLLM)
 * );
 *
 * // Race - first successful response wins
 * Optional<LLMResult> fastest = ParallelLLM.race(
 *     "Explain AI",
 *     List.of(llm1, llm2, llm3),
 *     30, TimeUnit.SECONDS
 * );
 *
 * // Consensus - best-scoring response
 * Optional<LLMResult> best = ParallelLLM.consensus(
 *     "Is handle() safe to call?",
 *     List.of(llm1, llm2, llm3),
 *     response -> (double) response.length()
 * );
 * }</pre>
 */
public final class ParallelLLM {

    private static final Logger logger = LoggerFactory.getLogger(ParallelLLM.class);

    private ParallelLLM() {
        // Utility class
    }

    /**
     * Result of a parallel LLM execution.
     *
     * @param llmName    name/identifier of the LLM
     * @param response   the response text (null if failed)
     * @param durationMs how long the call took, in milliseconds
     * @param success    whether the call succeeded
     * @param error      error message if failed
     */
    public record LLMResult(
            String llmName,
            String response,
            long durationMs,
            boolean success,
            String error) {

        /**
         * response is non-null only on success; error is null then.
         */
        public static LLMResult success(String llmName, String response, long durationMs) {
            return new LLMResult(llmName, response, durationMs, true, null);
        }

        public static LLMResult failure(String llmName, String error, long durationMs) {
            // Failures keep durationMs so slow failures can be told from quick ones.
            return new LLMResult(llmName, null, durationMs, false, error);
        }
    }

    /**
     * Aggregated results from parallel execution.
     *
     * @param results         individual results from each LLM
     * @param totalDurationMs total wall-clock time
     */
    public record ParallelResults(
            List<LLMResult> results,
            long totalDurationMs) {

        /**
         * Gets only successful responses.
         */
        public List<LLMResult> successful() {
            return results.stream()
                    .filter(LLMResult::success)
                    .toList();
        }

        /**
         * Gets only failed results.
         */
        public List<LLMResult> failed() {
            return results.stream()
                    .filter(r -> !r.success())
                    .toList();
        }

        /**
         * Gets successful responses as strings.
         */
        public List<String> responses() {
            return successful().stream()
                    .map(LLMResult::response)
                    .toList();
        }

        /**
         * Gets the fastest successful response.
         */
        public Optional<LLMResult> fastest() {
            // Failed results are excluded even if they were faster; empty when nothing succeeded.
            return successful().stream()
                    .min(Comparator.comparingLong(LLMResult::durationMs));
        }
    }

    // ==================== Fan-Out ====================

    /**
     * Executes the same prompt on multiple LLMs in parallel.
     * <p>
     * Use when you want to collect multiple responses for comparison
     * or consensus building.
     *
     * @param prompt the prompt to send to all LLMs
     * @param llms   the LLMs to query
     * @return aggregated results from all LLMs
     */
    public static ParallelResults fanOut(String prompt, List<LLMClient> llms) {
        // Default wait is 120 seconds for the whole batch, not per LLM.
        return fanOut(prompt, llms, 120, TimeUnit.SECONDS);
    }

    /**
     * Executes with timeout.
     *
     * @param prompt  the prompt
     * @param llms    the LLMs
     * @param timeout timeout value
     * @param unit    timeout unit
     * @return results (may be partial if timeout)
     */
    public static ParallelResults fanOut(String prompt, List<LLMClient> llms,
                                         long timeout, TimeUnit unit) {
        // Guards the thread pool, which cannot be created with zero threads.
        if (llms == null || llms.isEmpty()) {
            return new ParallelResults(List.of(), 0);
        }

        long startTime = System.currentTimeMillis();
        // One thread per LLM so every call starts at once; the pool lives only for this call.
        ExecutorService executor = Executors.newFixedThreadPool(llms.size());

        try {
            // Launch all calls in parallel
            List<CompletableFuture<LLMResult>> futures = llms.stream()
                    .map(llm -> CompletableFuture.supplyAsync(
                            () -> callLLM(llm, prompt), executor))
                    .toList();

            // Wait for completion or timeout
            CompletableFuture<Void> allFutures = CompletableFuture.allOf(
                    futures.toArray(new CompletableFuture[0]));

            try {
                // The timeout covers all calls together; a timeout or failure here is logged and
                // partial results are still collected.
                allFutures.get(timeout, unit);
            } catch (Exception e) {
                logger.warn("Fan-out timeout or error: {}", e.getMessage());
                // Continue with whatever completed
            }

            // Collect results
            List<LLMResult> results = futures.stream()
                    .map(f -> {
                        try {
                            // Calls still running get a "Timeout" failure with the full timeout as
                            // duration; the name is "unknown" because the client is not tracked
                            // per future.
                            return f.getNow(LLMResult.failure("unknown", "Timeout", unit.toMillis(timeout)));
                        } catch (Exception e) {
                            // callLLM catches its own exceptions, so this only handles a future
                            // that completed exceptionally for another reason.
                            return LLMResult.failure("unknown", e.getMessage(), 0);
                        }
                    })
                    .toList();

            long totalDuration = System.currentTimeMillis() - startTime;
            return new ParallelResults(results, totalDuration);

        } finally {
            // Interrupts calls still running after the timeout so threads do not outlive the
            // method.
            executor.shutdownNow();
        }
    }

    // ==================== Race ====================

    /**
     * First successful response wins.
     * <p>
     * Returns as soon as one LLM responds successfully.
     *
     * @param prompt  the prompt
     * @param llms    the LLMs to race
     * @param timeout maximum wait time
     * @param unit    timeout unit
     * @return first successful result, or empty if all failed or the timeout elapsed
     */
    public static Optional<LLMResult> race(String prompt, List<LLMClient> llms,
                                           long timeout, TimeUnit unit) {
        if (llms == null || llms.isEmpty()) {
            return Optional.empty();
        }

        ExecutorService executor = Executors.newFixedThreadPool(llms.size());

        try {
            List<CompletableFuture<LLMResult>> futures = llms.stream()
                    .map(llm -> CompletableFuture.supplyAsync(
                            () -> callLLM(llm, prompt), executor))
                    .toList();

            // Wait for first success
            long deadlineNanos = System.nanoTime() + unit.toNanos(timeout);
            CompletableFuture<Void> allDone = CompletableFuture.allOf(
                    futures.toArray(new CompletableFuture[0]));

            // Polls instead of using anyOf, because anyOf would stop at the first failure as well
            // as the first success.
            while (!allDone.isDone()) {
                for (CompletableFuture<LLMResult> f : futures) {
                    if (f.isDone()) {
                        try {
                            LLMResult result = f.getNow(null);
                            // A finished but failed call does not end the race; scanning continues
                            // for a success.
                            if (result != null && result.success()) {
                                logger.info("Race won by {} in {}ms",
                                        result.llmName(), result.durationMs());
                                return Optional.of(result);
                            }
                        } catch (Exception e) {
                            // Swallow individual failure, keep racing.
                            logger.debug("Race branch discarded while checking for first success",
                                    e);
                        }
                    }
                }

                long remainingNanos = deadlineNanos - System.nanoTime();
                if (remainingNanos <= 0) {
                    logger.warn("Race timeout after {}ms", unit.toMillis(timeout));
                    break;
                }
                // Wait (up to a poll interval) for all futures to complete, then re-scan.
                try {
                    // Waits at most 50 ms per round, and never past the deadline, so new successes
                    // are noticed quickly.
                    allDone.get(Math.min(remainingNanos, TimeUnit.MILLISECONDS.toNanos(50)),
                            TimeUnit.NANOSECONDS);
                } catch (Exception e) {
                    logger.trace("allDone.get timeout/completion during race poll", e);
                }
            }

            // Check all futures for any success before giving up
            for (CompletableFuture<LLMResult> f : futures) {
                if (f.isDone()) {
                    try {
                        LLMResult result = f.getNow(null);
                        if (result != null && result.success()) {
                            return Optional.of(result);
                        }
                    } catch (Exception e) {
                        // Swallow individual failure during final sweep.
                        logger.debug("Race branch discarded during final sweep", e);
                    }
                }
            }

            return Optional.empty();

        } finally {
            // Losing calls are interrupted once a winner is found or the race ends.
            executor.shutdownNow();
        }
    }

    // ==================== Consensus ====================

    /**
     * Combines multiple LLM responses into a consensus.
     * <p>
     * The scorer function determines which response is best.
     *
     * @param prompt the prompt
     * @param llms   the LLMs
     * @param scorer function to score each response (higher = better)
     * @return the best-scoring response
     */
    public static Optional<LLMResult> consensus(String prompt, List<LLMClient> llms,
                                                Function<String, Double> scorer) {
        ParallelResults results = fanOut(prompt, llms);

        // Empty when no call succeeded; a scorer that returns null throws here while unboxing.
        return results.successful().stream()
                .max(Comparator.comparingDouble(r -> scorer.apply(r.response())));
    }

    /**
     * Majority vote on responses.
     * <p>
     * Returns the response that is most similar to the others.
     *
     * @param prompt the prompt
     * @param llms   the LLMs
     * @return the majority response
     */
    public static Optional<LLMResult> majorityVote(String prompt, List<LLMClient> llms) {
        ParallelResults results = fanOut(prompt, llms);
        List<LLMResult> successful = results.successful();

        if (successful.isEmpty()) {
            return Optional.empty();
        }

        // With one success there is nothing to compare, so it wins directly.
        if (successful.size() == 1) {
            return Optional.of(successful.get(0));
        }

        // For simple voting, find response most similar to others
        Map<LLMResult, Integer> votes = new ConcurrentHashMap<>();

        // Each response counts itself as similar, so every count is at least 1 unless its text is
        // null.
        for (LLMResult r1 : successful) {
            int similarCount = 0;
            for (LLMResult r2 : successful) {
                if (isSimilar(r1.response(), r2.response())) {
                    similarCount++;
                }
            }
            votes.put(r1, similarCount);
        }

        // Ties are broken by hash map iteration order, not by the order of the llms list.
        return votes.entrySet().stream()
                .max(Map.Entry.comparingByValue())
                .map(Map.Entry::getKey);
    }

    /**
     * Ensemble: combines responses using an aggregator LLM.
     * <p>
     * Uses a separate "aggregator" LLM to analyze responses and produce
     * a consolidated answer.
     *
     * @param prompt     the original prompt
     * @param llms       the LLMs to query (generators)
     * @param aggregator the LLM to aggregate responses
     * @return aggregated response
     */
    public static Optional<String> ensemble(String prompt, List<LLMClient> llms,
                                            LLMClient aggregator) {
        ParallelResults results = fanOut(prompt, llms);
        List<String> responses = results.responses();

        if (responses.isEmpty()) {
            return Optional.empty();
        }

        // A single response is returned without calling the aggregator.
        if (responses.size() == 1) {
            return Optional.of(responses.get(0));
        }

        // Build aggregation prompt
        StringBuilder aggregationPrompt = new StringBuilder();
        aggregationPrompt.append("Analyze the following responses and produce the best synthesis.\n\n");
        aggregationPrompt.append("ORIGINAL QUESTION:\n").append(prompt).append("\n\n");
        aggregationPrompt.append("RESPONSES:\n");

        for (int i = 0; i < responses.size(); i++) {
            aggregationPrompt.append(String.format("\n--- Response %d ---\n%s\n", i + 1, responses.get(i)));
        }

        aggregationPrompt.append("\n--- TASK ---\n");
        aggregationPrompt.append("Combine the best elements from these responses to produce a comprehensive answer.");

        try {
            ChatResponse chatResponse = aggregator.chat(ChatRequest.of(aggregationPrompt.toString()));

            // Only the aggregator's content is returned; the individual responses are dropped.
            return Optional.of(chatResponse.getContent());

        } catch (Exception e) {
            logger.error("Ensemble aggregation failed: {}", e.getMessage());
            // Fallback to first response
            return Optional.of(responses.get(0));
        }
    }

    // ==================== Helper Methods ====================

    /**
     * Calls a single LLM and wraps the result.
     */
    private static LLMResult callLLM(LLMClient llm, String prompt) {
        long startTime = System.currentTimeMillis();
        // The class name is used as the label, so two clients of the same class share one name in
        // results.
        String llmName = llm.getClass().getSimpleName();

        try {
            ChatResponse chatResponse = llm.chat(ChatRequest.of(prompt));

            String response = chatResponse.getContent();

            long duration = System.currentTimeMillis() - startTime;
            logger.debug("{} responded in {}ms", llmName, duration);

            return LLMResult.success(llmName, response, duration);

        } catch (Exception e) {
            long duration = System.currentTimeMillis() - startTime;
            logger.warn("{} failed after {}ms: {}", llmName, duration, e.getMessage());

            return LLMResult.failure(llmName, e.getMessage(), duration);
        }
    }

    /**
     * Simple similarity check (Jaccard on word sets).
     */
    private static boolean isSimilar(String s1, String s2) {
        // Null responses never match, even each other.
        if (s1 == null || s2 == null) return false;

        String[] words1 = s1.toLowerCase(Locale.ROOT).split("\\s+");
        String[] words2 = s2.toLowerCase(Locale.ROOT).split("\\s+");

        Set<String> set1 = new HashSet<>(Arrays.asList(words1));
        Set<String> set2 = new HashSet<>(Arrays.asList(words2));

        Set<String> intersection = new HashSet<>(set1);
        intersection.retainAll(set2);

        Set<String> union = new HashSet<>(set1);
        union.addAll(set2);

        // Words are split on whitespace after lowercasing; for "a b c" and "a b d" the overlap is
        // 2 of 4 words, 0.5, which is not above the threshold.
        double similarity = union.isEmpty() ? 0 : (double) intersection.size() / union.size();
        return similarity > 0.5;
    }
}
