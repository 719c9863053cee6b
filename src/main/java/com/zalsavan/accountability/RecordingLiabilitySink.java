package com.zalsavan.accountability;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.stream.Stream;

/**
 * In-memory {@link LiabilitySink} that retains every recorded
 * {@link AgentLiabilityRecord} in insertion order.
 *
 * <p>Thread-safe via a {@link ReentrantReadWriteLock}: writers take
 * the write lock; readers take the read lock. Multiple concurrent
 * {@link #query} calls interleave; an in-flight {@link #record} blocks
 * them until it completes.
 *
 * <p>This sink does <em>not</em> persist records across JVM restarts.
 */
public final class RecordingLiabilitySink implements LiabilitySink {

    private final List<AgentLiabilityRecord> records = new ArrayList<>();
    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

    @Override
    public void record(AgentLiabilityRecord rec) {
        Objects.requireNonNull(rec, "rec cannot be null");
        lock.writeLock().lock();
        try {
            records.add(rec);
        } finally {
            lock.writeLock().unlock();
        }
    }

    @Override
    public Stream<AgentLiabilityRecord> query(AuditQuery q) {
        Objects.requireNonNull(q, "q cannot be null");
        // Snapshot under read lock, then stream off the copy — the caller
        // may consume lazily after we release.
        lock.readLock().lock();
        // The list is copied under the read lock so the returned stream never sees concurrent
        // writes, and no lock is held while the caller consumes it.
        List<AgentLiabilityRecord> snapshot;
        try {
            snapshot = new ArrayList<>(records);
        } finally {
            lock.readLock().unlock();
        }
        // Records are filtered lazily on the caller's thread, and any record added after the
        // snapshot is never seen by this stream.
        Stream<AgentLiabilityRecord> filtered = snapshot.stream().filter(q::matches);
        // A negative limit is treated the same as 0, meaning unbounded.
        return q.limit() > 0 ? filtered.limit(q.limit()) : filtered;
    }

    /** Snapshot of every record, unconstrained. */
    public List<AgentLiabilityRecord> records() {
        lock.readLock().lock();
        try {
            // The snapshot is taken under the lock, so later record or clear calls do not change
            // the returned list.
            return Collections.unmodifiableList(new ArrayList<>(records));
        } finally {
            lock.readLock().unlock();
        }
    }

    public int recordCount() {
        lock.readLock().lock();
        try {
            return records.size();
        } finally {
            lock.readLock().unlock();
        }
    }

    public Optional<AgentLiabilityRecord> lastRecord() {
        lock.readLock().lock();
        try {
            // Records are kept in insertion order, so the last element is the most recently
            // recorded one.
            return records.isEmpty()
                    ? Optional.empty()
                    : Optional.of(records.get(records.size() - 1));
        } finally {
            lock.readLock().unlock();
        }
    }

    public void clear() {
        lock.writeLock().lock();
        try {
            records.clear();
        } finally {
            lock.writeLock().unlock();
        }
    }
}
