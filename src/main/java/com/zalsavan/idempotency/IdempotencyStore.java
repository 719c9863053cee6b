package com.zalsavan.idempotency;

import java.time.Duration;
import java.util.Optional;

/**
 * Time-bounded cache for {@code @Idempotent} tool calls.
 *
 * <p>Synchronous API.</p>
 *
 * <h3>Implementations</h3>
 * <ul>
 *   <li>{@link InMemoryIdempotencyStore} — thread-safe, TTL-evicting,
 *       single-JVM.</li>
 *   <li>{@link PostgresIdempotencyStore} — JDBC-backed table
 *       ({@code idempotency_entries} by default).</li>
 * </ul>
 */
public interface IdempotencyStore {

    /**
     * Look up an entry by key. Returns empty if:
     * <ul>
     *   <li>No entry has ever been stored</li>
     *   <li>A prior entry has expired (TTL elapsed since {@code put})</li>
     * </ul>
     *
     * @param key cache key
     * @return the entry, or {@link Optional#empty()} if absent / expired
     */
    Optional<IdempotencyEntry> get(String key);

    /**
     * Insert or overwrite the entry for {@code key}, expiring after {@code ttl}.
     *
     * @param key   cache key
     * @param entry snapshot (success OR failure)
     * @param ttl   positive lifetime — entry becomes invisible to {@link #get}
     *              after this much time has elapsed
     */
    void put(String key, IdempotencyEntry entry, Duration ttl);

    /**
     * Remove the entry for {@code key} if present.
     */
    void invalidate(String key);

    /**
     * @return the count of stored entries. {@link PostgresIdempotencyStore}
     *         runs a COUNT(*) query for this.
     */
    int size();
}
