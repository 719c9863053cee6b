/*
 * Keeps checkpoints in process memory: a concurrent map from thread ID to an append-only list of
 * tuples in save order, and a separate map from checkpoint ID to its pending writes. put appends,
 * getTuple reads from the end, list copies, and delete drops a thread's whole list; nothing
 * outlives the process.
 */
package com.zalsavan.state;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import lombok.extern.slf4j.Slf4j;

/**
 * In-memory implementation of Checkpointer.
 * 
 * Thread-safe implementation suitable for development and testing.
 * For production use, consider a persistent storage implementation.
 */
@Slf4j
public class InMemoryCheckpointer implements Checkpointer {

    private final Map<String, List<CheckpointTuple>> checkpoints = new ConcurrentHashMap<>();
    private final Map<String, List<Write>> writes = new ConcurrentHashMap<>();

    @Override
    public void put(String threadId, String checkpointId, Map<String, Object> state, 
                    Map<String, Object> metadata) {
        // State and metadata are copied into new maps, so later changes to the caller's maps do
        // not alter the stored snapshot; null metadata becomes an empty immutable map.
        var tuple = new CheckpointTuple(
            checkpointId,
            new HashMap<>(state),
            metadata != null ? new HashMap<>(metadata) : Map.of(),
            new ArrayList<>(),
            System.currentTimeMillis()
        );
        
        // computeIfAbsent creates each thread's list once, and CopyOnWriteArrayList lets getTuple
        // and list iterate while another caller appends; a repeated checkpoint ID is appended
        // again rather than replaced.
        checkpoints.computeIfAbsent(threadId, k -> new CopyOnWriteArrayList<>()).add(tuple);
        log.debug("Checkpoint saved: thread={}, checkpoint={}", threadId, checkpointId);
    }

    @Override
    public void putWrites(String checkpointId, List<Write> writeList) {
        // The list is copied, and a later call for the same checkpoint ID replaces the earlier
        // one.
        writes.put(checkpointId, new ArrayList<>(writeList));
        log.debug("Writes saved: checkpoint={}, count={}", checkpointId, writeList.size());
    }

    @Override
    public CheckpointTuple getTuple(String threadId, String checkpointId) {
        var threadCheckpoints = checkpoints.get(threadId);
        if (threadCheckpoints == null || threadCheckpoints.isEmpty()) {
            return null;
        }

        // With an ID, the reduce below keeps the last match, so the most recently saved tuple with
        // that ID is returned.
        if (checkpointId == null) {
            // Return latest checkpoint
            return threadCheckpoints.get(threadCheckpoints.size() - 1);
        }

        // Find specific checkpoint
        return threadCheckpoints.stream()
            .filter(t -> t.checkpointId().equals(checkpointId))
            .reduce((first, second) -> second)
            .orElse(null);
    }

    @Override
    public List<CheckpointTuple> list(String threadId) {
        var list = checkpoints.get(threadId);
        // List.copyOf gives an unmodifiable snapshot, so callers cannot change stored checkpoints
        // and later puts do not appear in it.
        return list != null ? List.copyOf(list) : List.of();
    }

    @Override
    public void delete(String threadId) {
        // Only the thread's tuples are removed; pending writes stay in their map until clear.
        var removed = checkpoints.remove(threadId);
        if (removed != null) {
            log.debug("Deleted {} checkpoints for thread: {}", removed.size(), threadId);
        }
    }

    /**
     * Clear all checkpoints (useful for testing).
     */
    public void clear() {
        checkpoints.clear();
        writes.clear();
        log.debug("All checkpoints cleared");
    }

    /**
     * Get total number of checkpoints across all threads.
     */
    public int getCheckpointCount() {
        // Sums list sizes, so repeated saves of one ID count separately.
        return checkpoints.values().stream()
            .mapToInt(List::size)
            .sum();
    }
}
