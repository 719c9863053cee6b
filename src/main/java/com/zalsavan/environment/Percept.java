package com.zalsavan.environment;

import java.time.Instant;
import java.util.Map;
import java.util.Objects;

/**
 * Represents environment state captured at a point in time.
 *
 * @param source environment or source that produced this percept
 * @param data key-value state data
 * @param timestamp when percept was captured
 */
public record Percept(
        String source,
        Map<String, Object> data,
        Instant timestamp
) {

    public Percept {
        Objects.requireNonNull(source, "source");
        // Map.copyOf makes the data immutable and independent of the caller's map; null data, null
        // keys or null values throw NullPointerException.
        data = Map.copyOf(data);
        // A null timestamp passed to the canonical constructor becomes the time of construction.
        timestamp = timestamp != null ? timestamp : Instant.now();
    }

    /** Creates percept with current timestamp. */
    public Percept(String source, Map<String, Object> data) {
        this(source, data, Instant.now());
    }

    /** Gets value by key with type inference. */
    @SuppressWarnings("unchecked")
    public <T> T get(String key) {
        // The cast is unchecked; a wrong type T fails only where the caller uses the value as that
        // type.
        return (T) data.get(key);
    }

    /** Returns true if key exists in data. */
    public boolean has(String key) {
        // Because copyOf bans null values, has is true exactly when get returns non-null.
        return data.containsKey(key);
    }
}
