/*
 * Tests three ways of using LLM clients together. FallbackLLMClient retries its primary and then
 * tries fallbacks in order. AgentEnsembleExecutor sends one prompt to several models and races,
 * votes, scores or combines their answers. LLMOrchestrator runs a chat with tools and memory but
 * without an agent. StandInLLMClient answers "You said: " plus the message, and the two subclasses
 * here either always throw or always return one fixed text.
 */
package com.zalsavan.llm;

import com.zalsavan.agents.execution.LLMOrchestrator;
import com.zalsavan.agents.ensemble.AgentEnsembleExecutor;
import com.zalsavan.exceptions.LLMException;
import com.zalsavan.memory.InMemoryStore;
import com.zalsavan.stubs.StandInLLMClient;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.*;

class SeveralModelsTest {

    /** A model that fails every call and counts them. */
    static class FailingModel extends StandInLLMClient {
        final AtomicInteger calls = new AtomicInteger();

        @Override
        public ChatResponse chat(String message, Optional<String> systemPrompt,
                                 Optional<List<Map<String, Object>>> history,
                                 Optional<List<Map<String, Object>>> tools) {
            // Counted before the throw, so the test can see how many retries the primary got.
            calls.incrementAndGet();
            throw new IllegalStateException("service down");
        }
    }

    /** A model that answers with a different text of its own. */
    static class OddModel extends StandInLLMClient {
        @Override
        public ChatResponse chat(String message, Optional<String> systemPrompt,
                                 Optional<List<Map<String, Object>>> history,
                                 Optional<List<Map<String, Object>>> tools) {
            return ChatResponse.textOnly("something entirely unrelated");
        }
    }

    @Test
    void fallbackClientRetriesPrimaryThenMovesOnAndReportsTheLastFailure() {
        FailingModel primary = new FailingModel();
        LLMClient client = FallbackLLMClient.builder().primary(primary).retryOnPrimary(1)
            .fallback(new FailingModel()).fallback(new StandInLLMClient()).build();
        assertEquals("You said: hi", client.chat("hi").getContent());
        assertEquals(2, primary.calls.get());

        LLMClient allDown = FallbackLLMClient.builder().primary(new FailingModel()).retryOnPrimary(0)
            .fallback(new FailingModel()).build();
        // With every client failing, the LLMException message is expected to carry the failure
        // text "service down".
        LLMException e = assertThrows(LLMException.class, () -> allDown.chat("hi"));
        assertTrue(e.getMessage().contains("service down"));
    }

    @Test
    void parallelModelsFanOutRaceVoteAndEnsemble() {
        List<LLMClient> models = List.of(new StandInLLMClient(), new StandInLLMClient(), new OddModel(), new FailingModel());
        AgentEnsembleExecutor ensemble = new AgentEnsembleExecutor();

        ParallelLLM.ParallelResults all = ensemble.parallelChat("q", models);
        // Three answers succeed and the failing model is reported separately.
        assertEquals(3, all.successful().size());
        assertEquals(1, all.failed().size());

        assertTrue(ensemble.raceChat("q", models, 5).orElseThrow().success());
        assertEquals("You said: q", ensemble.majorityVoteChat("q", models).orElseThrow().response());
        // The scorer uses text length: "something entirely unrelated" (28 characters) beats "You
        // said: q" (11).
        assertEquals("something entirely unrelated",
            ensemble.consensusChat("q", models, r -> (double) r.length()).orElseThrow().response());

        String combined = ensemble.ensembleChat("q", models, new StandInLLMClient()).orElseThrow();
        assertTrue(combined.contains("--- Response 3 ---") && combined.contains("ORIGINAL QUESTION"));
        // With no successful answer, the vote is empty.
        assertTrue(ensemble.majorityVoteChat("q", List.of(new FailingModel())).isEmpty());
    }

    @Test
    void bareOrchestratorRunsToolsAndKeepsHistoryWithoutAnAgent() {
        InMemoryStore memory = new InMemoryStore();
        // One tool, "clock", with no parameters; the handler names the first tool call instead of
        // running anything.
        LLMOrchestrator orchestrator = new LLMOrchestrator("bare", new StandInLLMClient(), memory)
            .setToolsSupplier(() -> List.of(Map.of("name", "clock", "parameters", Map.of())))
            .setToolCallHandler((response, useHistory) ->
                "tool " + response.getToolCalls().get(0).getName() + " ran");
        orchestrator.setSpinnerEnabled(false);

        // The test expects this message to lead to a tool call, while "hello" gets the plain echo.
        assertEquals("tool clock ran", orchestrator.chat("what does the clock say", true));
        assertEquals("You said: hello", orchestrator.chat("hello", true));
        // Chatting with history on stores the user's "hello" in the memory store.
        assertTrue(memory.getHistory().stream().anyMatch(m -> "hello".equals(m.get("content"))));
    }
}
