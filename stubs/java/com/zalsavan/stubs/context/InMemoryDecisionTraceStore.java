package com.zalsavan.stubs.context;

import com.zalsavan.context.decision.DecisionOutcome;
import com.zalsavan.context.decision.DecisionTrace;
import com.zalsavan.context.decision.DecisionTraceStore;
import com.zalsavan.context.decision.DecisionTrigger;

import java.time.Instant;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * STAND-IN for the context-graph module's decision-trace store: keeps traces in memory. Two traces are similar
 * by a weighted match of action (0.5), trigger type (0.3) and outcome status (0.2).
 */
public class InMemoryDecisionTraceStore implements DecisionTraceStore {

    private final List<DecisionTrace> traces = new CopyOnWriteArrayList<>();

    @Override public void save(DecisionTrace trace) { traces.add(trace); }
    @Override public Optional<DecisionTrace> findById(String id) { return where(t -> t.getTraceId().equals(id)).stream().findFirst(); }
    @Override public List<DecisionTrace> findByAgent(String agentId) { return where(t -> agentId.equals(t.getAgentId())); }
    @Override public List<DecisionTrace> findRecentByAgent(String agentId, int limit) {
        return findByAgent(agentId).stream().sorted(Comparator.comparing(DecisionTrace::getTimestamp).reversed())
            .limit(limit).toList();
    }
    @Override public List<DecisionTrace> findByAction(String action) { return where(t -> t.getAction().filter(action::equals).isPresent()); }
    @Override public List<DecisionTrace> findByOutcome(DecisionOutcome.OutcomeStatus status) { return where(t -> status(t) == status); }
    @Override public List<DecisionTrace> findByTriggerType(DecisionTrigger.TriggerType type) { return where(t -> triggerType(t) == type); }
    @Override public List<DecisionTrace> findByTimeRange(Instant start, Instant end) {
        return where(t -> !t.getTimestamp().isBefore(start) && !t.getTimestamp().isAfter(end));
    }
    @Override public List<DecisionTrace> findByConversation(String id) { return where(t -> t.getConversationId().filter(Objects.requireNonNullElse(id, "")::equals).isPresent()); }
    @Override public List<DecisionTrace> findByTag(String tag) { return where(t -> t.hasTag(tag)); }
    @Override public List<DecisionTrace> findChildren(String parentId) { return where(t -> t.getParentTraceId().filter(parentId::equals).isPresent()); }

    @Override
    public List<DecisionTrace> findSimilar(DecisionTrace trace, double threshold) {
        return where(t -> !t.getTraceId().equals(trace.getTraceId()) && similarity(trace, t) >= threshold);
    }

    @Override public boolean delete(String id) { return traces.removeIf(t -> t.getTraceId().equals(id)); }
    @Override public int deleteByAgent(String agentId) { return remove(t -> agentId.equals(t.getAgentId())); }
    @Override public int deleteOlderThan(Instant cutoff) { return remove(t -> t.getTimestamp().isBefore(cutoff)); }
    @Override public int count() { return traces.size(); }
    @Override public int countByAgent(String agentId) { return findByAgent(agentId).size(); }

    @Override
    public DecisionTraceStatistics getStatistics() {
        return new DecisionTraceStatistics(traces.size(),
            (int) traces.stream().map(DecisionTrace::getAgentId).distinct().count(),
            findByOutcome(DecisionOutcome.OutcomeStatus.SUCCESS).size(),
            findByOutcome(DecisionOutcome.OutcomeStatus.FAILED).size(),
            traces.stream().map(DecisionTrace::getTimestamp).min(Comparator.naturalOrder()).orElse(null),
            traces.stream().map(DecisionTrace::getTimestamp).max(Comparator.naturalOrder()).orElse(null),
            traces.stream().filter(t -> t.getAction().isPresent())
                .collect(Collectors.groupingBy(t -> t.getAction().get(), Collectors.summingInt(t -> 1))),
            traces.stream().filter(t -> status(t) != null)
                .collect(Collectors.groupingBy(InMemoryDecisionTraceStore::status, Collectors.summingInt(t -> 1))));
    }

    private static double similarity(DecisionTrace a, DecisionTrace b) {
        return (a.getAction().isPresent() && a.getAction().equals(b.getAction()) ? 0.5 : 0)
            + (triggerType(a) != null && triggerType(a) == triggerType(b) ? 0.3 : 0)
            + (status(a) != null && status(a) == status(b) ? 0.2 : 0);
    }

    private static DecisionOutcome.OutcomeStatus status(DecisionTrace t) { return t.getOutcome().map(DecisionOutcome::getStatus).orElse(null); }
    private static DecisionTrigger.TriggerType triggerType(DecisionTrace t) { return t.getTrigger().map(DecisionTrigger::type).orElse(null); }
    private List<DecisionTrace> where(Predicate<DecisionTrace> test) { return traces.stream().filter(test).toList(); }

    private int remove(Predicate<DecisionTrace> test) {
        int before = traces.size();
        traces.removeIf(test);
        return before - traces.size();
    }
}
