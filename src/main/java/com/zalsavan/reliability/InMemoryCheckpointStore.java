package com.zalsavan.reliability;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * In-memory {@link CheckpointStore} — {@link ConcurrentHashMap}-backed,
 * intended for tests and short-lived demos where filesystem persistence
 * isn't desired.
 *
 * <p>Each run gets its own {@link TreeMap TreeMap&lt;Integer, Checkpoint&gt;}
 * keyed by step index, so {@link #latest(String)} returns the highest step
 * index and {@link #history(String)} returns ascending step order. Access to
 * each run's map is guarded by synchronizing on that map.
 *
 * <p>Full save/load round-trips without any I/O.
 */
public final class InMemoryCheckpointStore implements CheckpointStore {

    private final Map<String, NavigableMap<Integer, Checkpoint>> byRun =
            new ConcurrentHashMap<>();

    @Override
    public void save(Checkpoint cp) {
        Objects.requireNonNull(cp, "cp cannot be null");
        NavigableMap<Integer, Checkpoint> bucket =
                byRun.computeIfAbsent(cp.runId(), k -> new TreeMap<>());
        synchronized (bucket) {
            bucket.put(cp.stepIndex(), cp);
        }
    }

    @Override
    public Optional<Checkpoint> latest(String runId) {
        Objects.requireNonNull(runId, "runId cannot be null");
        NavigableMap<Integer, Checkpoint> bucket = byRun.get(runId);
        // Reads never create a bucket, so looking up unknown runs does not grow byRun.
        if (bucket == null) return Optional.empty();
        synchronized (bucket) {
            return bucket.isEmpty() ? Optional.empty() : Optional.of(bucket.lastEntry().getValue());
        }
    }

    @Override
    public List<Checkpoint> history(String runId) {
        Objects.requireNonNull(runId, "runId cannot be null");
        NavigableMap<Integer, Checkpoint> bucket = byRun.get(runId);
        if (bucket == null) return List.of();
        synchronized (bucket) {
            // A copy is returned so callers can iterate it without holding the lock. The sort
            // matches the key order the TreeMap already gives.
            List<Checkpoint> snapshot = new ArrayList<>(bucket.values());
            snapshot.sort(Comparator.comparingInt(Checkpoint::stepIndex));
            return Collections.unmodifiableList(snapshot);
        }
    }

    @Override
    public void truncate(String runId, Instant before) {
        Objects.requireNonNull(runId, "runId cannot be null");
        Objects.requireNonNull(before, "before cannot be null");
        NavigableMap<Integer, Checkpoint> bucket = byRun.get(runId);
        if (bucket == null) return;
        synchronized (bucket) {
            // Keep the latest checkpoint always — drop only those captured
            // strictly before the cutoff.
            Checkpoint keep = bucket.isEmpty() ? null : bucket.lastEntry().getValue();
            // The newest checkpoint is compared by identity, so it survives even when it was
            // captured before the cutoff.
            bucket.values().removeIf(cp -> cp != keep && cp.capturedAt().isBefore(before));
        }
    }

    /** Total checkpoint count across all runs — useful in tests. */
    public int size() {
        int total = 0;
        for (NavigableMap<Integer, Checkpoint> bucket : byRun.values()) {
            synchronized (bucket) {
                total += bucket.size();
            }
        }
        return total;
    }

    /** Clear every checkpoint. */
    public void clear() {
        // Threads that already fetched a bucket can still save into it after this call. Those
        // saves are not visible through byRun.
        byRun.clear();
    }
}
