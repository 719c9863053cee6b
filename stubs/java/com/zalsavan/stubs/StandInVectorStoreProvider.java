package com.zalsavan.stubs;

import com.zalsavan.annotations.VectorMemory;
import com.zalsavan.memory.advanced.VectorMemoryStore;
import com.zalsavan.memory.vector.VectorStoreProvider;

import java.util.Locale;

/**
 * STAND-IN for a vector-database adapter module: the provider named "inmemory", opening an in-process
 * {@link VectorMemoryStore} whose embedding is computed here, each lower-cased word hashed into one of 64 buckets.
 */
public class StandInVectorStoreProvider implements VectorStoreProvider {
    @Override
    public String name() {
        return "inmemory";
    }

    @Override
    public VectorMemoryStore open(VectorMemory config) {
        return new VectorMemoryStore(text -> {
            float[] vector = new float[64];
            for (String word : text.toLowerCase(Locale.ROOT).split("\\W+")) {
                if (!word.isEmpty()) vector[Math.floorMod(word.hashCode(), 64)] += 1f;
            }
            return vector;
        });
    }
}
