package com.zalsavan.reliability;

import java.time.Instant;
import java.util.List;
import java.util.Optional;

/**
 * Pluggable persistence backend for {@link Checkpoint}s.
 *
 * <p>The contract is intentionally minimal so any key-value shaped backend
 * can implement it without surface bloat.
 * Implementations are expected to be safe under concurrent {@link #save}
 * calls from distinct runs; concurrent saves for the <em>same</em>
 * {@code runId} are not required to be supported (the runner does not
 * issue them).
 *
 * <p>The reference implementations reject null inputs with
 * {@link NullPointerException} at the method boundary.
 *
 * @see InMemoryCheckpointStore
 * @see FilesystemCheckpointStore
 */
public interface CheckpointStore {

    /**
     * Persist a checkpoint. Overwrites any prior checkpoint at the same
     * {@code (runId, stepIndex)} coordinate.
     *
     * @param cp checkpoint to save
     * @throws NullPointerException if {@code cp} is null
     * @throws java.io.UncheckedIOException if the underlying backend fails
     */
    void save(Checkpoint cp);

    /**
     * Return the checkpoint with the highest step index for {@code runId},
     * or empty if no checkpoint exists.
     *
     * @param runId logical run identifier; non-null
     * @throws NullPointerException if {@code runId} is null
     */
    Optional<Checkpoint> latest(String runId);

    /**
     * Return all checkpoints for {@code runId} in ascending step order
     * (oldest first). Empty list if none.
     *
     * @param runId logical run identifier; non-null
     * @throws NullPointerException if {@code runId} is null
     */
    List<Checkpoint> history(String runId);

    /**
     * Remove all checkpoints for {@code runId} captured strictly before
     * {@code before}. Older checkpoints are discarded; the most-recent
     * checkpoint is always retained so {@link #latest(String)} keeps
     * returning a resume target.
     *
     * @param runId  logical run identifier; non-null
     * @param before exclusive cutoff; non-null
     */
    void truncate(String runId, Instant before);
}
