package com.zalsavan.memory.advanced;

/**
 * Signals that an embedding vector does not have the dimensionality required
 * by the component that receives it.
 */
public final class EmbeddingDimensionMismatchException extends IllegalArgumentException {

    private final int expectedDimension;
    private final int actualDimension;

    /**
     * The message is built from both dimensions. The two accessors let callers handle the mismatch
     * without parsing the message text.
     */
    public EmbeddingDimensionMismatchException(int expectedDimension, int actualDimension) {
        super("Embedding dimension mismatch: expected " + expectedDimension + ", got " + actualDimension);
        this.expectedDimension = expectedDimension;
        this.actualDimension = actualDimension;
    }

    public int expectedDimension() {
        return expectedDimension;
    }

    public int actualDimension() {
        return actualDimension;
    }
}
