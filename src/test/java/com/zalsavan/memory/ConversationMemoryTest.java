package com.zalsavan.memory;

import com.zalsavan.accountability.AuthorityScope;
import com.zalsavan.agents.Agent;
import com.zalsavan.agents.AgentBuilder;
import com.zalsavan.annotations.AgentSpec;
import com.zalsavan.annotations.LLMSpec;
import com.zalsavan.annotations.MemorySpec;
import com.zalsavan.example.ChatExample;
import com.zalsavan.context.assembler.UnifiedContextAssembler;
import com.zalsavan.llm.ChatResponse;
import com.zalsavan.llm.LLMClient;
import com.zalsavan.llm.LLMClientProvider;
import com.zalsavan.memory.strategy.HybridStrategy;
import com.zalsavan.memory.strategy.ManagedConversationMemory;
import com.zalsavan.memory.strategy.TieredContextLoader;
import com.zalsavan.memory.strategy.TokenBudget;
import com.zalsavan.roles.RoleBuilder;
import com.zalsavan.stubs.StandInLLMClient;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Optional;
import java.util.UUID;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class ConversationMemoryTest {

    /**
     * JUnit gives each test a fresh folder, which the file-persistence test uses as its storage
     * root.
     */
    @TempDir Path dir;

    /** The stand-in model, keeping the history sent with each call. */
    static class HistoryRecordingLLM extends StandInLLMClient {
        /**
         * Holds one entry per chat call, in call order, so get(0) is the history sent with the
         * first call.
         */
        final List<List<Map<String, Object>>> histories = new ArrayList<>();

        @Override
        public ChatResponse chat(String message, Optional<String> systemPrompt,
                                 Optional<List<Map<String, Object>>> history,
                                 Optional<List<Map<String, Object>>> tools) {
            // An absent history is recorded as an empty list, so every call still adds one entry.
            histories.add(history.orElse(List.of()));
            return super.chat(message, systemPrompt, history, tools);
        }
    }

    /**
     * The id is also the principal name, and the Redis and database test gives two agents the same
     * id so that they share stored turns.
     */
    private static Agent agent(String id, MemoryConfig config, LLMClient llm) {
        return AgentBuilder.create().id(id)
            .llm(llm)
            .role(RoleBuilder.create().name("talker").goal("Talk").build())
            .principal(ChatExample.principal(id))
            .authorityScope(AuthorityScope.unrestricted(Duration.ofHours(1)))
            .memoryConfig(config).build();
    }

    private static Agent agent(MemoryConfig config) {
        // Temperature 0.0 is passed to the discovered provider; tests assert its replies as the
        // echoed message.
        return agent("memo", config, LLMClientProvider.discover().orElseThrow().create("llama3.2", null, 0.0f, null, null));
    }

    /**
     * Keeps only each message's content, in history order, so assertions can compare plain lists.
     */
    private static List<Object> contents(MemoryStore store) {
        return store.getHistory().stream().map(m -> m.get("content")).toList();
    }

    @Test
    void fileMemorySurvivesANewAgentOnTheSameFolderAndIsConsolidated() {
        // NONE pruning keeps every turn until consolidation runs, and FILE persistence points at
        // the temp folder so a later agent can reopen it.
        MemoryConfig config = new MemoryConfig(MemorySpec.MemoryType.SHORT_TERM, MemorySpec.Persistence.FILE,
            0, MemorySpec.PruneStrategy.NONE, 0, false, dir.toString());
        Agent first = agent(config);
        assertEquals("You said: my name is Ada", first.chat("my name is Ada"));
        // The first agent is stopped before the second opens the same folder, and the second then
        // finds the first's turns there.
        first.stop();
        Agent second = agent(config);
        try {
            second.chat("who am I?");
            List<Object> history = contents(second.getAgentMemoryStore());
            // The two turns from the first agent come before the second's own user message and
            // reply.
            assertEquals(List.of("my name is Ada", "You said: my name is Ada", "who am I?", "You said: who am I?"), history);
            // Adds 30 more messages to the 4 from the chats, giving 34 before consolidation.
            for (int i = 0; i < 30; i++) second.getAgentMemoryStore().addMessage("user", "Fact " + i + ".");
            assertTrue(second.getConsolidationPipeline().consolidate());
            List<Object> after = contents(second.getAgentMemoryStore());
            // 11 is one consolidated summary at index 0 plus the ten newest messages kept
            // verbatim, which are Fact 20 to Fact 29, so Fact 29 sits at index 10.
            assertEquals(11, after.size());
            assertTrue(((String) after.get(0)).startsWith("[CONSOLIDATED MEMORY]"));
            assertEquals("Fact 29.", after.get(10));
        } finally {
            second.stop();
        }
    }

    @Test
    void consolidationKeepsAMessageAppendedBetweenItsReReadAndTheReplace() throws Exception {
        List<Thread> writers = new ArrayList<>();
        // The anonymous subclass counts getHistory calls so that the second one, the pass's
        // re-read, can inject a write.
        InMemoryStore store = new InMemoryStore() {
            int reads;

            @Override
            public List<Map<String, Object>> getHistory() {
                List<Map<String, Object>> history = super.getHistory();
                // On the pass's re-read, another thread appends before the history is replaced.
                if (++reads == 2) {
                    Thread writer = new Thread(() -> addMessage("user", "late"));
                    writers.add(writer);
                    writer.start();
                    try {
                        // The join is bounded at 200 ms so this read returns even if the append
                        // cannot finish until the pass releases the store.
                        writer.join(200);
                    } catch (InterruptedException e) {
                        throw new IllegalStateException(e);
                    }
                }
                return history;
            }
        };
        for (int i = 0; i < 30; i++) store.addMessage("user", "m" + i);
        assertTrue(new MemoryConsolidationPipeline(store).consolidate());
        // Waits for the writer so that "late" is in the store before it is read.
        writers.get(0).join();
        List<Object> after = contents(store);
        // After 30 messages the summary is at index 0 and m20 to m29 at indices 1 to 10, so "late"
        // must follow m29 at index 11 rather than be lost by the replace.
        assertEquals(List.of("m29", "late"), after.subList(10, after.size()));
    }

    @Test
    void redisAndDatabaseMemoryGiveANewAgentOnTheSameSessionTheEarlierTurns() {
        // The same scenario runs for both backends, with no folder given because neither stores to
        // files.
        for (MemorySpec.Persistence persistence : List.of(MemorySpec.Persistence.REDIS, MemorySpec.Persistence.DATABASE)) {
            MemoryConfig config = new MemoryConfig(MemorySpec.MemoryType.SHORT_TERM, persistence,
                0, MemorySpec.PruneStrategy.NONE, 0, false, null);
            // A random session keeps each run and each backend from seeing stored turns left by
            // another.
            String session = "memo-" + UUID.randomUUID();
            Agent first = agent(session, config, new StandInLLMClient());
            first.chat("my name is Ada");
            first.stop();
            HistoryRecordingLLM llm = new HistoryRecordingLLM();
            Agent second = agent(session, config, llm);
            try {
                second.chat("who am I?");
            } finally {
                second.stop();
            }
            // The history sent with the second agent's first call must already hold the first
            // agent's turn and the new user message; the backend name labels a failure.
            assertEquals(List.of("my name is Ada", "You said: my name is Ada", "who am I?"),
                llm.histories.get(0).stream().map(m -> m.get("content")).toList(), persistence.name());
        }
    }

    /**
     * A declared agent configured only by annotations, with a capacity of 4 messages and
     * sliding-window pruning.
     */
    @AgentSpec(name = "windowed", llm = @LLMSpec(provider = LLMSpec.Provider.OLLAMA, model = "llama3.2"))
    @MemorySpec(capacity = 4, pruneStrategy = MemorySpec.PruneStrategy.SLIDING_WINDOW)
    static class WindowedAgent extends ChatExample.DeclaredAgent { }

    @Test
    void declaredCapacityKeepsTheNewestMessages() {
        Agent agent = new WindowedAgent();
        try {
            agent.chat("one");
            agent.chat("two");
            agent.chat("three");
            // Three chats make 6 messages, and a capacity of 4 drops "one" and its reply.
            assertEquals(List.of("two", "You said: two", "three", "You said: three"), contents(agent.getAgentMemoryStore()));
        } finally {
            agent.stop();
        }
    }

    /**
     * Padding adds eight "lorem ipsum " repeats so that each message costs enough tokens to force
     * summarising and windowing.
     */
    private static final String PAD = " " + "lorem ipsum ".repeat(8);

    @Test
    void managedMemoryFitsAnAgentsHistoryIntoTheBudgetBySummaryThenWindow() {
        // With every reserve at zero, the whole 200-token window is left for history.
        TokenBudget budget = TokenBudget.builder().totalContextWindow(200).systemPromptReserve(0)
            .currentMessageEstimate(0).responseReserve(0).build();
        ManagedConversationMemory memory = ManagedConversationMemory.builder()
            .strategy(HybridStrategy.builder().recentWindowSize(4).summarizeThreshold(6).build())
            .tokenBudget(budget).build();
        Agent agent = AgentBuilder.create().id("managed")
            .llm(LLMClientProvider.discover().orElseThrow().create("llama3.2", null, 0.0f, null, null))
            .role(RoleBuilder.create().name("talker").goal("Talk").build())
            .principal(ChatExample.principal("managed"))
            .authorityScope(AuthorityScope.unrestricted(Duration.ofHours(1)))
            .memoryStore(memory).build();
        try {
            // Six chats give 12 raw messages, which is over the summarize threshold of 6.
            for (int i = 0; i < 6; i++) agent.chat("Topic " + i + "." + PAD);
            List<Map<String, Object>> history = agent.getAgentMemoryStore().getHistory();
            // 5 is one message flagged _summary, which carries the oldest topic, plus the
            // 4-message recent window.
            assertEquals(5, history.size());
            assertEquals(Boolean.TRUE, history.get(0).get("_summary"));
            assertTrue(((String) history.get(0).get("content")).contains("Topic 0."));
            assertTrue(memory.getStrategy().estimateTokens(history) <= 200);
            // The raw history keeps all 12 messages, while getHistory returns only the fitted
            // view.
            assertEquals(12, memory.getRawHistory().size());
        } finally {
            agent.stop();
        }
        // An explicit prune holds the history to the given number of tokens.
        memory.prune(60);
        assertEquals(2, memory.getHistory().size());
        // Below the summarize threshold the hybrid strategy only slides the window.
        List<Map<String, Object>> few = List.of(Map.of("role", "system", "content", "Be brief."),
            Map.of("role", "user", "content", "a" + PAD), Map.of("role", "user", "content", "b" + PAD));
        // A 35-token budget with minMessagesToKeep 0 drops the older padded user message but keeps
        // the system message and the newest one.
        List<Map<String, Object>> windowed = HybridStrategy.builder().build().apply(few,
            TokenBudget.builder().totalContextWindow(35).systemPromptReserve(0).currentMessageEstimate(0)
                .responseReserve(0).minMessagesToKeep(0).build());
        assertEquals(List.of(few.get(0), few.get(2)), windowed);
    }

    @Test
    void tieredLoaderAndAssemblerFitAnAgentsHistoryAndRecallIntoTheBudget() {
        Agent agent = ChatExample.builtAgent();
        try {
            agent.chat("my cat is called Tom");
            // One short chat and three padded chats give 8 stored messages.
            for (int i = 0; i < 3; i++) agent.chat("weather talk " + i + PAD);
            MemoryStore store = agent.getAgentMemoryStore();
            TieredContextLoader.LoadedContext loaded = TieredContextLoader.builder().store(store)
                .config(new TieredContextLoader.TierConfig(1, 5, 100, 400))
                .summarizer(older -> older.size() + " older messages about cats and weather and more")
                .build().load("cat");
            List<Map<String, Object>> messages = loaded.toMessageList();
            assertEquals("[Conversation summary]: 6 older messages...", messages.get(0).get("content"));
            // The query "cat" brings back the short first message as relevant context.
            assertEquals("[Relevant past context]: my cat is called Tom", messages.get(1).get("content"));
            // The last two stored messages, indices 6 and 7, appear unchanged at positions 3 and
            // 4.
            assertEquals(store.getHistory().subList(6, 8), messages.subList(3, 5));

            // A 4000-character RAG chunk cannot fit in 300 tokens less the 100 reserved for the
            // response, so only the memories section is included.
            UnifiedContextAssembler.AssembledContext assembled = UnifiedContextAssembler.builder()
                .systemPrompt("You are helpful.").memoryStore(store).memoryQuery("cat")
                .ragContext(List.of("x".repeat(4000)))
                .tokenBudget(TokenBudget.builder().totalContextWindow(300).responseReserve(100).build())
                .build().assemble();
            assertEquals(List.of("memories"), assembled.includedSections());
            assertTrue(((String) assembled.messages().get(0).get("content")).contains("- my cat is called Tom"));
            assertTrue(assembled.isWithinBudget());
            // The newest message is kept last while older ones are dropped, which makes the
            // assembled list shorter than the store.
            assertEquals(store.getHistory().getLast(), assembled.messages().getLast());
            assertTrue(assembled.messages().size() < store.getHistory().size());
        } finally {
            agent.stop();
        }
    }
}
