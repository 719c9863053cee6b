/*
 * Checks the context graph and entity resolution, using in-memory stores. The first test enables
 * the context graph after build, so every chat turn records a DecisionTrace and the first turn
 * also records a conversation-start snapshot. It then compares that snapshot with another using
 * SnapshotDiff. The other tests store customer entities from two sources in an
 * InMemoryEntityResolver using SOURCE_PRIORITY, where the lower priority number wins a conflicting
 * attribute. They then look entities up by name, key:value, id or attribute sets.
 */
package com.zalsavan.context;

import com.zalsavan.accountability.AuthorityScope;
import com.zalsavan.agents.Agent;
import com.zalsavan.agents.AgentBuilder;
import com.zalsavan.context.decision.DecisionTrace;
import com.zalsavan.context.entity.ConflictResolution;
import com.zalsavan.context.entity.Entity;
import com.zalsavan.context.entity.EntityResolutionResult.ResolutionStatus;
import com.zalsavan.context.entity.EntitySource;
import com.zalsavan.context.entity.EntityType;
import com.zalsavan.context.snapshot.ContextSnapshot;
import com.zalsavan.context.snapshot.SnapshotDiff;
import com.zalsavan.context.snapshot.SnapshotTrigger;
import com.zalsavan.example.ChatExample;
import com.zalsavan.stubs.StandInLLMClient;
import com.zalsavan.stubs.context.InMemoryDecisionTraceStore;
import com.zalsavan.stubs.context.InMemoryEntityResolver;
import com.zalsavan.stubs.context.InMemorySnapshotStore;
import org.junit.jupiter.api.Test;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

class ContextGraphTest {

    @Test
    void chatTurnsAreTracedWithSnapshotsAndExplained() {
        InMemorySnapshotStore snapshots = new InMemorySnapshotStore();
        InMemoryDecisionTraceStore traces = new InMemoryDecisionTraceStore();
        Agent agent = AgentBuilder.create().id("graph").llm(new StandInLLMClient()).role(ChatExample.multiplierRole())
            .principal(ChatExample.principal("graph"))
            .authorityScope(AuthorityScope.unrestricted(Duration.ofMinutes(5))).build();
        // Traces and snapshots go to these stores, and the agent is stopped before the stores are
        // read.
        agent.enableContextGraph(snapshots, traces);
        try {
            agent.chat("first question");
            agent.chat("second question");
        } finally {
            agent.stop();
        }
        List<DecisionTrace> recorded = traces.findByAgent("graph");
        // One trace per chat turn, each with action CHAT, and both sharing one conversation id.
        assertEquals(2, recorded.size());
        assertEquals("CHAT", recorded.get(0).getAction().orElseThrow());
        assertTrue(recorded.get(0).explainWhy().contains("first question"));
        // Searching for traces similar to the first at 0.9 returns only the second turn, not the
        // first trace itself.
        assertEquals(recorded.subList(1, 2), traces.findSimilar(recorded.get(0), 0.9));
        assertEquals(recorded.get(0).getConversationId(), recorded.get(1).getConversationId());

        // The conversation-start snapshot carries the same conversation id as the traces.
        ContextSnapshot start = snapshots.findByTrigger(SnapshotTrigger.CONVERSATION_START).get(0);
        assertEquals(recorded.get(0).getConversationId().orElseThrow(), start.getConversationId());
        ContextSnapshot later = ContextSnapshot.builder().agentId("graph").trigger(SnapshotTrigger.MANUAL)
            .variable("mood", "calm").build();
        // A manual snapshot holding one variable differs from the start snapshot by exactly one
        // change.
        SnapshotDiff diff = SnapshotDiff.compute(start, later);
        assertTrue(diff.hasChanges());
        assertEquals(1, diff.getTotalChanges());
    }

    @Test
    void entitiesFromTwoSourcesResolveAndMerge() {
        InMemoryEntityResolver resolver = new InMemoryEntityResolver(ConflictResolution.SOURCE_PRIORITY);
        resolver.registerSource(EntitySource.builder().id("logs").priority(10).build());
        resolver.registerSource(EntitySource.builder().id("crm").priority(1).build());
        // c-1 is stored three times, from logs, then crm, then logs again; c-2 is stored once,
        // from crm.
        resolver.store(customer("c-1", "logs", "name", "Ann Lee", "status", "trial"), "logs");
        resolver.store(customer("c-1", "crm", "status", "paid", "email", "ann@x.org"), "crm");
        resolver.store(customer("c-1", "logs", "status", "cancelled"), "logs");
        resolver.store(customer("c-2", "crm", "name", "Bob", "status", "paid"), "crm");

        // crm (priority 1) wins "status" whether its value came after or before the logs' value
        Entity ann = resolver.resolve("ann lee").orElseThrow();
        assertEquals("paid", ann.getAttributeValue("status").orElseThrow());
        // The merged entity keeps the union of attribute names from every source.
        assertEquals(Set.of("name", "status", "email"), ann.getAttributeNames());
        // Lookups by email:value and by id reach the same entity. status:paid matches both
        // customers, and resolve returns empty.
        assertEquals(ann, resolver.resolve("email:ann@x.org").orElseThrow());
        assertEquals(ann, resolver.resolve("c-1").orElseThrow());
        assertTrue(resolver.resolve("status:paid").isEmpty());

        // Status paid alone matches two entities and is AMBIGUOUS. Adding a name narrows the match
        // to c-2, with the name compared case-insensitively.
        assertEquals(ResolutionStatus.AMBIGUOUS, resolver.resolveByAttributes(Map.of("status", "paid")).status());
        assertEquals("c-2", resolver.resolveByAttributes(Map.of("status", "paid", "name", "bob")).resolvedEntity().getId());
        // Restricting the lookup to the ORDER type finds nothing, because every stored entity is a
        // customer.
        assertEquals(ResolutionStatus.NOT_FOUND,
            resolver.resolveByAttributes(Map.of("name", "Bob"), EntityType.ORDER).status());
        assertEquals(List.of(resolver.resolve("c-2").orElseThrow()), resolver.findPotentialDuplicates(ann, 0.25));
        // c-1 counts under both sources and c-2 under crm only, so the counts sum to three for two
        // entities.
        assertEquals(Map.of("crm", 2, "logs", 1), resolver.getStatistics().entitiesBySource());
    }

    @Test
    void sourcePriorityMergeKeepsTheSameValueWhicheverEntityMerges() {
        Entity chat = Entity.builder().id("c-9").type(EntityType.CUSTOMER)
            .source(EntitySource.builder().id("chat").priority(5).build()).attribute("phone", "555-0100", "chat").build();
        Entity crm = Entity.builder().id("c-9").type(EntityType.CUSTOMER)
            .source(EntitySource.builder().id("crm").priority(1).build()).attribute("phone", "555-0199", "crm").build();
        // crm has priority 1 against chat's 5, so crm's phone value wins whichever entity calls
        // merge.
        assertEquals("555-0199", chat.merge(crm, ConflictResolution.SOURCE_PRIORITY).getAttributeValue("phone").orElseThrow());
        assertEquals("555-0199", crm.merge(chat, ConflictResolution.SOURCE_PRIORITY).getAttributeValue("phone").orElseThrow());
    }

    /**
     * nameValues must come in name, value pairs. Every attribute is tagged with the given source.
     */
    private static Entity customer(String id, String source, String... nameValues) {
        Entity.Builder b = Entity.builder().id(id).type(EntityType.CUSTOMER);
        for (int i = 0; i < nameValues.length; i += 2) b.attribute(nameValues[i], nameValues[i + 1], source);
        return b.build();
    }
}
