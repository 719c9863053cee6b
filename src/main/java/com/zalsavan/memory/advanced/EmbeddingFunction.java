package com.zalsavan.memory.advanced;

/** Converts text into a dense embedding vector. */
@FunctionalInterface
public interface EmbeddingFunction {

    /**
     * Embed text into a vector.
     *
     * @throws RuntimeException if text cannot be embedded
     */
    float[] embed(String text);
}
