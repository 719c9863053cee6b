package com.zalsavan.memory;

import com.zalsavan.annotations.MemorySpec;

/**
 * Declarative memory settings, the value form of {@link MemorySpec}; turned into a store by
 * {@link MemoryStoreFactory#create(MemoryConfig)}.
 *
 * @param type             kind of memory
 * @param persistence      storage back-end
 * @param capacity         maximum number of messages; 0 means unbounded
 * @param pruneStrategy    how messages are dropped once {@code capacity} is exceeded
 * @param maxContextTokens token budget of the history; 0 means none
 * @param summarizeOnPrune condense old messages into a summary instead of dropping them
 * @param connectionUrl    back-end location for REDIS and DATABASE persistence, folder for FILE
 */
public record MemoryConfig(
        MemorySpec.MemoryType type,
        MemorySpec.Persistence persistence,
        int capacity,
        MemorySpec.PruneStrategy pruneStrategy,
        int maxContextTokens,
        boolean summarizeOnPrune,
        String connectionUrl
) {

    /** Copies every attribute of the annotation. */
    public static MemoryConfig from(MemorySpec spec) {
        // Annotation attributes are never null, so every field is set; a null spec throws
        // NullPointerException.
        return new MemoryConfig(spec.type(), spec.persistence(), spec.capacity(), spec.pruneStrategy(),
                spec.maxContextTokens(), spec.summarizeOnPrune(), spec.connectionUrl());
    }
}
