/*
 * Tests for long-term memory: an agent's vector-backed recall, and a tiered fact store with
 * promotion, supersession, provenance, eviction and session save and restore. Facts from the
 * tiered store feed a BM25 index and a vector store, and a hybrid retriever ranks over both. A
 * role's @VectorMemory annotation names the vector provider, and openVectors opens a fresh store
 * from that same annotation.
 */
package com.zalsavan.memory;

import com.zalsavan.agents.Agent;
import com.zalsavan.annotations.VectorMemory;
import com.zalsavan.example.ChatExample;
import com.zalsavan.memory.advanced.BM25Index;
import com.zalsavan.memory.advanced.HybridMemoryRetriever;
import com.zalsavan.memory.advanced.ScoredEntry;
import com.zalsavan.memory.advanced.SessionRestorer;
import com.zalsavan.memory.advanced.SessionSerializer;
import com.zalsavan.memory.advanced.VectorMemoryStore;
import com.zalsavan.memory.strategy.MemoryEntry;
import com.zalsavan.memory.strategy.MemoryTier;
import com.zalsavan.memory.strategy.TieredMemoryStore;
import com.zalsavan.memory.vector.VectorSearchMemoryStore;
import com.zalsavan.memory.vector.VectorStoreProviderRegistry;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class LongTermMemoryTest {

    /**
     * Folder in which the session serializer saves and the restorer reads.
     */
    @TempDir Path dir;

    /**
     * The padded provider name is passed to the registry as it stands, and the agent test relies
     * on it resolving.
     */
    @VectorMemory(provider = " InMemory ")
    public static class Recall extends com.zalsavan.roles.Role {
        @Override
        public com.zalsavan.models.role.RoleIdentity getIdentity() {
            return new com.zalsavan.models.role.RoleIdentity("rememberer", "Remember", "");
        }
    }

    private static VectorMemoryStore openVectors() {
        // Reads the annotation from the role class and opens a new store from the provider it
        // names.
        VectorMemory spec = Recall.class.getAnnotation(VectorMemory.class);
        return VectorStoreProviderRegistry.find(spec.provider()).orElseThrow().open(spec);
    }

    @Test
    void agentRecallsByMeaningAndKeepsTieredFactsAcrossSessions() throws Exception {
        // A role's @VectorMemory gives the agent's store a vector layer from the provider of that name.
        Agent agent = com.zalsavan.agents.AgentBuilder.create().id("recall")
            .llm(com.zalsavan.llm.LLMClientProvider.discover().orElseThrow().create("llama3.2", null, 0.0f, null, null))
            .role(new Recall())
            .principal(ChatExample.principal("recall"))
            .authorityScope(com.zalsavan.accountability.AuthorityScope.unrestricted(java.time.Duration.ofHours(1)))
            .build();
        try {
            agent.chat("my favourite colour is green");
            agent.chat("the meeting moved to Tuesday");
            VectorSearchMemoryStore semantic = assertInstanceOf(VectorSearchMemoryStore.class, agent.getAgentMemoryStore());
            // A top-1 search for "meeting tuesday" returns the meeting turn rather than the colour
            // turn.
            assertEquals(List.of("the meeting moved to Tuesday"), semantic.search("meeting tuesday", 1));
        } finally {
            agent.stop();
        }

        TieredMemoryStore facts = new TieredMemoryStore();
        facts.add("f1", "office is in Berlin").withProvenance("s1", "recall");
        facts.add("f2", "team lunch on Fridays").withProvenance("s1", "recall");
        facts.add("f3", "coffee machine on floor two");
        // Two reads raise f3's access count, and it is the one entry that consolidation then
        // promotes to EPISODIC.
        facts.get("f3");
        facts.get("f3");
        // f4 supersedes f1, so tracing provenance from f4 gives f4 and then f1.
        facts.supersede("f4", "office moved to Munich", "f1");
        assertEquals(1, facts.consolidate().promoted());
        assertEquals(MemoryTier.EPISODIC, facts.get("f3").orElseThrow().tier());
        assertEquals(List.of("f4", "f1"), facts.traceProvenance("f4").stream().map(MemoryEntry::id).toList());
        // Ids are sorted before comparing, so only membership is checked: f3 and f4.
        assertEquals(List.of("f3", "f4"), facts.getActive(10).stream().map(MemoryEntry::id).sorted().toList());

        BM25Index lexical = new BM25Index();
        VectorMemoryStore vectors = openVectors();
        // Each top entry is indexed both lexically and by vector so that the hybrid retriever can
        // combine the two rankings.
        for (MemoryEntry e : facts.getTopK(10)) { lexical.add(e); vectors.add(e); }
        List<ScoredEntry> hits = new HybridMemoryRetriever(lexical, vectors).search("has the office moved", 2);
        assertEquals("f4", hits.get(0).entry().id());
        // The best hit, f4, scores exactly 1.0 to within 1e-9.
        assertEquals(1.0, hits.get(0).score(), 1e-9);

        new SessionSerializer(dir).save("recall", facts);
        TieredMemoryStore restored = new SessionRestorer(dir).restore("recall");
        assertEquals(facts.tierCounts(), restored.tierCounts());
        for (String id : List.of("f1", "f2", "f3", "f4")) {
            MemoryEntry before = facts.get(id).orElseThrow(), after = restored.get(id).orElseThrow();
            // supersededBy goes through String.valueOf so that a null on both sides still compares
            // equal.
            assertEquals(List.of(before.isStale(), before.confidence(), before.content(), before.strength(),
                    before.accessCount(), before.createdAt(), String.valueOf(before.supersededBy())),
                List.of(after.isStale(), after.confidence(), after.content(), after.strength(),
                    after.accessCount(), after.createdAt(), String.valueOf(after.supersededBy())));
        }
        assertEquals(List.of("f4", "f1"), restored.traceProvenance("f4").stream().map(MemoryEntry::id).toList());
    }

    @Test
    void forgettingDropsTheWeakestOverTheTierLimitAndRecallFollowsThePrunedHistory() {
        TieredMemoryStore store = new TieredMemoryStore();
        // 501 entries put the store one over the tier limit; marking m7 stale makes it the one
        // evicted, which leaves 500.
        for (int i = 0; i < 501; i++) store.add("m" + i, "note " + i);
        store.get("m7").orElseThrow().markStale("doubtful");
        TieredMemoryStore.ConsolidationResult result = store.consolidate();
        assertEquals(List.of(1, 500), List.of(result.evicted(), result.totalRemaining()));
        assertTrue(store.get("m7").isEmpty());

        VectorSearchMemoryStore semantic = new VectorSearchMemoryStore(new InMemoryStore(), openVectors());
        semantic.addMessage("user", "alpha ".repeat(40));
        semantic.addMessage("user", "beta gamma");
        // Pruning to 5 removes the long "alpha" message, so a search for "alpha" can only return
        // the remaining "beta gamma".
        semantic.prune(5);
        assertEquals(List.of("beta gamma"), semantic.search("alpha", 5));

        assertTrue(VectorStoreProviderRegistry.find("qdrant").isEmpty());
        // The embedding length follows text-length parity: "ab" (2 chars) gives 2 dimensions and
        // "abc" (3 chars) gives 3, so the second add hits a dimension mismatch.
        VectorMemoryStore vectors = new VectorMemoryStore(text -> new float[text.length() % 2 + 2]);
        vectors.add(new MemoryEntry("a", "ab", MemoryTier.WORKING));
        assertThrows(com.zalsavan.memory.advanced.EmbeddingDimensionMismatchException.class,
            () -> vectors.add(new MemoryEntry("b", "abc", MemoryTier.WORKING)));
    }
}
