package com.zalsavan.context.snapshot;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Storage interface for context snapshots.
 *
 * Provides persistence, querying, and lifecycle management for snapshots.
 * Implementations can store snapshots in various backends (memory, disk, database, etc).
 *
 * Example usage:
 * <pre>{@code
 * SnapshotStore store = ...;
 *
 * // Save snapshot
 * store.save(snapshot);
 *
 * // Retrieve snapshots
 * Optional<ContextSnapshot> snapshot = store.findById(snapshotId);
 * List<ContextSnapshot> history = store.findByAgentAndTimeRange("agent-1", since, until);
 *
 * // Cleanup
 * store.deleteOlderThan(Instant.now().minus(Duration.ofDays(7)));
 * }</pre>
 *
 * @see ContextSnapshot
 */
public interface SnapshotStore {

    /**
     * Saves a snapshot to the store.
     *
     * @param snapshot the snapshot to save
     */
    void save(ContextSnapshot snapshot);

    /**
     * Finds a snapshot by its ID.
     *
     * @param snapshotId the snapshot ID
     * @return the snapshot if found, empty otherwise
     */
    Optional<ContextSnapshot> findById(String snapshotId);

    /**
     * Finds the latest snapshot for an agent.
     *
     * @param agentId the agent ID
     * @return the latest snapshot if found, empty otherwise
     */
    Optional<ContextSnapshot> findLatestByAgent(String agentId);

    /**
     * Finds all snapshots for an agent.
     *
     * @param agentId the agent ID
     * @return list of snapshots (may be empty)
     */
    List<ContextSnapshot> findByAgent(String agentId);

    /**
     * Finds snapshots by trigger type.
     *
     * @param trigger the trigger type
     * @return list of matching snapshots
     */
    List<ContextSnapshot> findByTrigger(SnapshotTrigger trigger);

    /**
     * Finds snapshots within a time range.
     *
     * @param start the start time
     * @param end the end time
     * @return list of snapshots within the range
     */
    List<ContextSnapshot> findByTimeRange(Instant start, Instant end);

    /**
     * Finds snapshots for an agent within a time range.
     *
     * @param agentId the agent ID
     * @param start the start time
     * @param end the end time
     * @return list of snapshots
     */
    List<ContextSnapshot> findByAgentAndTimeRange(String agentId, Instant start, Instant end);

    /**
     * Finds snapshots for a conversation.
     *
     * @param conversationId the conversation ID
     * @return list of snapshots
     */
    List<ContextSnapshot> findByConversation(String conversationId);

    /**
     * Deletes a snapshot.
     *
     * @param snapshotId the snapshot ID
     * @return true if deleted, false if not found
     */
    boolean delete(String snapshotId);

    /**
     * Deletes all snapshots for an agent.
     *
     * @param agentId the agent ID
     * @return number of snapshots deleted
     */
    int deleteByAgent(String agentId);

    /**
     * Deletes snapshots older than the specified instant.
     *
     * @param cutoff the cutoff time
     * @return number of snapshots deleted
     */
    int deleteOlderThan(Instant cutoff);

    /**
     * Gets the total count of snapshots.
     *
     * @return total snapshot count
     */
    int count();

    /**
     * Gets the count of snapshots for an agent.
     *
     * @param agentId the agent ID
     * @return snapshot count for the agent
     */
    int countByAgent(String agentId);

    /**
     * Gets store statistics.
     *
     * @return store statistics
     */
    SnapshotStoreStatistics getStatistics();

    /**
     * Statistics about the snapshot store.
     *
     * @param totalSnapshots total number of snapshots
     * @param uniqueAgents number of unique agents with snapshots
     * @param oldestSnapshot timestamp of oldest snapshot
     * @param newestSnapshot timestamp of newest snapshot
     * @param snapshotsByTrigger count of snapshots per trigger type
     */
    record SnapshotStoreStatistics(
        int totalSnapshots,
        int uniqueAgents,
        Instant oldestSnapshot,
        Instant newestSnapshot,
        Map<SnapshotTrigger, Integer> snapshotsByTrigger
    ) {}
}
