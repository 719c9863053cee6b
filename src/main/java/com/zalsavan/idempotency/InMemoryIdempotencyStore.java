/*
 * Keeps entries in a concurrent map, each paired with an absolute expiry time computed at put. get
 * hides expired slots and drops them; invalidate and overwriting puts are the only other removals.
 */
package com.zalsavan.idempotency;

import java.time.Duration;
import java.time.Instant;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Thread-safe, TTL-evicting in-memory {@link IdempotencyStore}.
 *
 * <p>The cache is lost on restart. Entries are evicted lazily on {@link #get}
 * when they fall past their {@code expiresAt}.</p>
 */
public final class InMemoryIdempotencyStore implements IdempotencyStore {

    private final ConcurrentMap<String, Slot> slots = new ConcurrentHashMap<>();

    @Override
    public Optional<IdempotencyEntry> get(String key) {
        Objects.requireNonNull(key, "key cannot be null");
        Slot s = slots.get(key);
        if (s == null) {
            return Optional.empty();
        }
        // At the exact expiry instant the entry is still returned; only a later time counts as
        // expired.
        if (Instant.now().isAfter(s.expiresAt)) {
            // The two-argument remove deletes only while the slot is still this one, so a fresh
            // put racing this read survives.
            slots.remove(key, s);
            return Optional.empty();
        }
        return Optional.of(s.entry);
    }

    @Override
    public void put(String key, IdempotencyEntry entry, Duration ttl) {
        Objects.requireNonNull(key, "key cannot be null");
        Objects.requireNonNull(entry, "entry cannot be null");
        Objects.requireNonNull(ttl, "ttl cannot be null");
        if (ttl.isNegative() || ttl.isZero()) {
            throw new IllegalArgumentException("ttl must be positive: " + ttl);
        }
        // Replaces any existing slot and restarts its lifetime.
        slots.put(key, new Slot(entry, Instant.now().plus(ttl)));
    }

    @Override
    public void invalidate(String key) {
        Objects.requireNonNull(key, "key cannot be null");
        slots.remove(key);
    }

    @Override
    public int size() {
        // Also counts expired slots that no get has removed yet.
        return slots.size();
    }

    private record Slot(IdempotencyEntry entry, Instant expiresAt) {
    }
}
