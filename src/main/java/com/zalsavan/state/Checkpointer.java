package com.zalsavan.state;

import java.util.List;
import java.util.Map;

/**
 * Checkpointer interface for state persistence and retrieval.
 *
 * Provides methods to save, retrieve, and delete state snapshots
 * per thread, along with pending writes per checkpoint.
 */
public interface Checkpointer {

    /**
     * Save a checkpoint for a thread.
     *
     * @param threadId the thread identifier
     * @param checkpointId the unique checkpoint identifier
     * @param state the state snapshot to save
     * @param metadata optional metadata for this checkpoint
     */
    void put(String threadId, String checkpointId, Map<String, Object> state,
             Map<String, Object> metadata);

    /**
     * Save pending writes for a checkpoint.
     *
     * @param checkpointId the checkpoint identifier
     * @param writes list of writes to save
     */
    void putWrites(String checkpointId, List<Write> writes);

    /**
     * Retrieve a checkpoint by ID.
     *
     * @param threadId the thread identifier
     * @param checkpointId the checkpoint identifier (null for latest)
     * @return the checkpoint tuple, or null if not found
     */
    CheckpointTuple getTuple(String threadId, String checkpointId);

    /**
     * List all checkpoints for a thread.
     *
     * @param threadId the thread identifier
     * @return list of checkpoint tuples (ordered by creation time)
     */
    List<CheckpointTuple> list(String threadId);

    /**
     * Delete all checkpoints for a thread.
     *
     * @param threadId the thread identifier
     */
    void delete(String threadId);

    /**
     * Checkpoint tuple containing state snapshot and metadata.
     */
    record CheckpointTuple(
        String checkpointId,
        Map<String, Object> state,
        Map<String, Object> metadata,
        List<Write> pendingWrites,
        long timestamp
    ) {}

    /**
     * Pending write operation.
     */
    record Write(
        String key,
        Object value,
        String operation
    ) {}
}
