package com.zalsavan.stubs.context;

import com.zalsavan.context.snapshot.ContextSnapshot;
import com.zalsavan.context.snapshot.SnapshotStore;
import com.zalsavan.context.snapshot.SnapshotTrigger;

import java.time.Instant;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * STAND-IN for the context-graph module's snapshot store: keeps snapshots in memory, in save order.
 */
public class InMemorySnapshotStore implements SnapshotStore {

    private final List<ContextSnapshot> snapshots = new CopyOnWriteArrayList<>();

    @Override public void save(ContextSnapshot snapshot) { snapshots.add(snapshot); }
    @Override public Optional<ContextSnapshot> findById(String id) { return where(s -> s.getSnapshotId().equals(id)).stream().findFirst(); }
    @Override public Optional<ContextSnapshot> findLatestByAgent(String agentId) {
        return findByAgent(agentId).stream().max(Comparator.comparing(ContextSnapshot::getTimestamp));
    }
    @Override public List<ContextSnapshot> findByAgent(String agentId) { return where(s -> agentId.equals(s.getAgentId())); }
    @Override public List<ContextSnapshot> findByTrigger(SnapshotTrigger trigger) { return where(s -> s.getTrigger() == trigger); }
    @Override public List<ContextSnapshot> findByTimeRange(Instant start, Instant end) { return where(s -> within(s, start, end)); }
    @Override public List<ContextSnapshot> findByAgentAndTimeRange(String agentId, Instant start, Instant end) {
        return where(s -> agentId.equals(s.getAgentId()) && within(s, start, end));
    }
    @Override public List<ContextSnapshot> findByConversation(String id) { return where(s -> id.equals(s.getConversationId())); }
    @Override public boolean delete(String id) { return snapshots.removeIf(s -> s.getSnapshotId().equals(id)); }
    @Override public int deleteByAgent(String agentId) { return remove(s -> agentId.equals(s.getAgentId())); }
    @Override public int deleteOlderThan(Instant cutoff) { return remove(s -> s.getTimestamp().isBefore(cutoff)); }
    @Override public int count() { return snapshots.size(); }
    @Override public int countByAgent(String agentId) { return findByAgent(agentId).size(); }

    @Override
    public SnapshotStoreStatistics getStatistics() {
        Map<SnapshotTrigger, Integer> byTrigger = snapshots.stream()
            .collect(Collectors.groupingBy(ContextSnapshot::getTrigger, Collectors.summingInt(s -> 1)));
        return new SnapshotStoreStatistics(snapshots.size(),
            (int) snapshots.stream().map(ContextSnapshot::getAgentId).distinct().count(),
            snapshots.stream().map(ContextSnapshot::getTimestamp).min(Comparator.naturalOrder()).orElse(null),
            snapshots.stream().map(ContextSnapshot::getTimestamp).max(Comparator.naturalOrder()).orElse(null),
            byTrigger);
    }

    private List<ContextSnapshot> where(Predicate<ContextSnapshot> test) { return snapshots.stream().filter(test).toList(); }

    private int remove(Predicate<ContextSnapshot> test) {
        int before = snapshots.size();
        snapshots.removeIf(test);
        return before - snapshots.size();
    }

    private static boolean within(ContextSnapshot s, Instant start, Instant end) {
        return !s.getTimestamp().isBefore(start) && !s.getTimestamp().isAfter(end);
    }
}
