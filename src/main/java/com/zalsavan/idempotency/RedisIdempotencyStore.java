package com.zalsavan.idempotency;

import java.time.Duration;
import java.util.Objects;
import java.util.Optional;

import redis.clients.jedis.RedisClient;
import redis.clients.jedis.params.SetParams;

/**
 * Redis-backed {@link IdempotencyStore}. Stores the full
 * {@link IdempotencyEntry} so retries return the same terminal outcome.
 *
 * <p>TTL-based eviction: the store sets {@code EX} on every {@code put}.
 * Sub-second precision is collapsed to seconds because Redis's {@code EX}
 * is integer seconds, with a minimum of one second.
 */
public final class RedisIdempotencyStore implements IdempotencyStore {

    /**
     * Every key this store reads, writes or deletes is this prefix plus the caller's key, so
     * stores with different prefixes never see each other's entries on a shared Redis.
     */
    public static final String DEFAULT_KEY_PREFIX = "zalsavan:idem:";

    private final RedisClient client;
    private final String keyPrefix;

    public RedisIdempotencyStore(RedisClient client) {
        this(client, DEFAULT_KEY_PREFIX);
    }

    public RedisIdempotencyStore(RedisClient client, String keyPrefix) {
        this.client = Objects.requireNonNull(client, "client cannot be null");
        this.keyPrefix = Objects.requireNonNull(keyPrefix, "keyPrefix cannot be null");
    }

    @Override
    public Optional<IdempotencyEntry> get(String key) {
        Objects.requireNonNull(key, "key cannot be null");
        // A missing key and an expired key both read as null and come back empty.
        String value = client.get(prefixed(key));
        if (value == null) {
            return Optional.empty();
        }
        return Optional.of(IdempotencyEntryCodec.decode(value));
    }

    @Override
    public void put(String key, IdempotencyEntry entry, Duration ttl) {
        Objects.requireNonNull(key, "key cannot be null");
        Objects.requireNonNull(entry, "entry cannot be null");
        Objects.requireNonNull(ttl, "ttl cannot be null");
        if (ttl.isNegative() || ttl.isZero()) {
            throw new IllegalArgumentException("ttl must be positive: " + ttl);
        }
        // getSeconds() drops the fraction, so 1.9s becomes 1 and 500ms becomes 0; the max lifts
        // anything under a second to the one-second floor.
        long ttlSeconds = Math.max(1L, ttl.getSeconds());
        String value = IdempotencyEntryCodec.encode(entry);
        // A plain SET overwrites any existing entry and resets its expiry, so the last put for a
        // key wins.
        client.set(prefixed(key), value, new SetParams().ex(ttlSeconds));
    }

    @Override
    public void invalidate(String key) {
        Objects.requireNonNull(key, "key cannot be null");
        // Deleting a key that is absent is not an error, so invalidate can be repeated.
        client.del(prefixed(key));
    }

    @Override
    public int size() {
        // Key count is not tracked; -1 signals "unknown".
        return -1;
    }

    private String prefixed(String key) {
        return keyPrefix + key;
    }
}
