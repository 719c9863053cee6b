package com.zalsavan.stubs.context;

import com.zalsavan.context.ContextManagerHandle;
import com.zalsavan.context.decision.DecisionTrace;
import com.zalsavan.context.decision.DecisionTraceStore;
import com.zalsavan.context.snapshot.ContextSnapshot;
import com.zalsavan.context.snapshot.SnapshotStore;
import com.zalsavan.context.snapshot.SnapshotTrigger;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

/**
 * STAND-IN for the context-graph module's ContextManagerHandle factory, which cannot be had here; registered in
 * META-INF/services for Agent.enableContextGraph. Each conversation gets an id and a snapshot at its start and
 * end; each decision trace is stamped with the latest snapshot and saved in the given stores.
 */
public class StandInContextManagerFactory implements ContextManagerHandle.Factory {

    @Override
    public ContextManagerHandle create(String agentId, SnapshotStore snapshots, DecisionTraceStore traces) {
        return new ContextManagerHandle() {
            private volatile String conversationId;

            @Override
            public void ensureConversation() {
                if (conversationId == null) {
                    conversationId = UUID.randomUUID().toString();
                    snapshot(SnapshotTrigger.CONVERSATION_START);
                }
            }

            @Override
            public void endConversation() {
                if (conversationId != null) {
                    snapshot(SnapshotTrigger.CONVERSATION_END);
                    conversationId = null;
                }
            }

            @Override
            public Optional<String> getCurrentConversationId() {
                return Optional.ofNullable(conversationId);
            }

            @Override
            public DecisionTrace createTrace(DecisionTrace.Builder trace) {
                snapshots.findLatestByAgent(agentId).ifPresent(trace::contextSnapshot);
                DecisionTrace built = trace.build();
                traces.save(built);
                return built;
            }

            @Override
            public List<DecisionTrace> findPrecedents(DecisionTrace current, double threshold) {
                return traces.findSimilar(current, threshold);
            }

            private void snapshot(SnapshotTrigger trigger) {
                snapshots.save(ContextSnapshot.builder().agentId(agentId).trigger(trigger)
                    .conversationId(conversationId)
                    .messageCount(traces.findByConversation(conversationId).size()).build());
            }
        };
    }
}
