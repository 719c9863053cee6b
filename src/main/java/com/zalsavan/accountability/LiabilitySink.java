package com.zalsavan.accountability;

import java.util.stream.Stream;

/**
 * Backend for persisting and retrieving {@link AgentLiabilityRecord}s.
 *
 * <p>Implementations should be thread-safe: {@link #record} and
 * {@link #query} may be called concurrently. The bundled
 * {@code RecordingLiabilitySink} uses a
 * {@link java.util.concurrent.locks.ReentrantReadWriteLock}.
 */
public interface LiabilitySink {

    /**
     * Persist a single record.
     *
     * @param rec the record to persist; non-null
     */
    void record(AgentLiabilityRecord rec);

    /**
     * Stream records matching {@code q}. Implementations backed by
     * external resources should release them when the stream is closed.
     *
     * @param q the filter; non-null
     * @return a {@link Stream} of matching records; callers should close
     *         it (try-with-resources) regardless of how many elements
     *         were consumed
     */
    Stream<AgentLiabilityRecord> query(AuditQuery q);
}
