package com.zalsavan.context;

import com.zalsavan.accountability.AuthorityScope;
import com.zalsavan.agents.Agent;
import com.zalsavan.agents.AgentBuilder;
import com.zalsavan.context.decision.DecisionTrace;
import com.zalsavan.context.snapshot.ContextSnapshot;
import com.zalsavan.context.snapshot.SnapshotDiff;
import com.zalsavan.context.snapshot.SnapshotTrigger;
import com.zalsavan.example.ChatExample;
import com.zalsavan.stubs.StandInLLMClient;
import com.zalsavan.stubs.context.InMemoryDecisionTraceStore;
import com.zalsavan.stubs.context.InMemorySnapshotStore;
import org.junit.jupiter.api.Test;

import java.time.Duration;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class ContextGraphTest {

    @Test
    void chatTurnsAreTracedWithSnapshotsAndExplained() {
        InMemorySnapshotStore snapshots = new InMemorySnapshotStore();
        InMemoryDecisionTraceStore traces = new InMemoryDecisionTraceStore();
        Agent agent = AgentBuilder.create().id("graph").llm(new StandInLLMClient()).role(ChatExample.multiplierRole())
            .principal(ChatExample.principal("graph"))
            .authorityScope(AuthorityScope.unrestricted(Duration.ofMinutes(5))).build();
        agent.enableContextGraph(snapshots, traces);
        try {
            agent.chat("first question");
            agent.chat("second question");
        } finally {
            agent.stop();
        }
        List<DecisionTrace> recorded = traces.findByAgent("graph");
        assertEquals(2, recorded.size());
        assertEquals("CHAT", recorded.get(0).getAction().orElseThrow());
        assertTrue(recorded.get(0).explainWhy().contains("first question"));
        assertEquals(recorded.subList(1, 2), traces.findSimilar(recorded.get(0), 0.9));
        assertEquals(recorded.get(0).getConversationId(), recorded.get(1).getConversationId());

        ContextSnapshot start = snapshots.findByTrigger(SnapshotTrigger.CONVERSATION_START).get(0);
        assertEquals(recorded.get(0).getConversationId().orElseThrow(), start.getConversationId());
        ContextSnapshot later = ContextSnapshot.builder().agentId("graph").trigger(SnapshotTrigger.MANUAL)
            .variable("mood", "calm").build();
        SnapshotDiff diff = SnapshotDiff.compute(start, later);
        assertTrue(diff.hasChanges());
        assertEquals(1, diff.getTotalChanges());
    }
}
