package com.zalsavan.memory.vector;

import com.zalsavan.annotations.VectorMemory;
import com.zalsavan.memory.advanced.VectorMemoryStore;

/**
 * Builds a {@link VectorMemoryStore} backed by a vector database.
 *
 * <p>This is the extension point for {@code @VectorMemory}. Resolution is by
 * {@link #name()}, case-insensitively, over the providers discovered through
 * {@link com.zalsavan.spi.SpiLoader}.
 */
public interface VectorStoreProvider {

    /**
     * @return the {@code provider} name this adapter answers to (case-insensitive)
     */
    String name();

    /**
     * Open a store for the given role annotation.
     *
     * @param config the role's {@link VectorMemory}
     * @return a store backed by this provider
     */
    VectorMemoryStore open(VectorMemory config);
}
