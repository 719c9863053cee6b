package com.zalsavan.memory.advanced;

import java.util.Objects;

/** Factories for composable embedding behavior. */
public final class EmbeddingFunctions {

    private EmbeddingFunctions() {}

    /**
     * Wrap an embedding model with Matryoshka representation truncation.
     *
     * <p>The returned function keeps the first {@code dimensions} values and L2
     * normalizes them. Models used with this wrapper must be trained for
     * Matryoshka prefix recovery; ordinary embedding models do not satisfy the
     * mathematical assumptions of prefix truncation.</p>
     */
    public static EmbeddingFunction matryoshka(EmbeddingFunction delegate, int dimensions) {
        Objects.requireNonNull(delegate, "delegate");
        if (dimensions <= 0) {
            throw new IllegalArgumentException("dimensions must be positive");
        }
        return new MatryoshkaEmbeddingFunction(delegate, dimensions);
    }

    private record MatryoshkaEmbeddingFunction(
            EmbeddingFunction delegate,
            int dimensions
    ) implements EmbeddingFunction {

        @Override
        public float[] embed(String text) {
            float[] source = Objects.requireNonNull(delegate.embed(text), "delegate returned a null embedding");
            // A vector longer than dimensions is truncated, while a shorter one cannot supply the
            // prefix and is rejected.
            if (source.length < dimensions) {
                throw new EmbeddingDimensionMismatchException(dimensions, source.length);
            }

            float[] prefix = new float[dimensions];
            double maximum = 0.0;
            for (int index = 0; index < dimensions; index++) {
                float value = source[index];
                // Non-finite values are rejected before normalization, because NaN or infinity
                // would poison the norm for every component.
                if (!Float.isFinite(value)) {
                    throw new IllegalArgumentException("Embedding prefix contains a non-finite value at index " + index);
                }
                prefix[index] = value;
                maximum = Math.max(maximum, Math.abs((double) value));
            }

            // An all-zero prefix has no direction, so it is returned unnormalized instead of
            // dividing by zero.
            if (maximum == 0.0) {
                return prefix;
            }

            // Each value is divided by the largest magnitude before squaring, so the sum of
            // squares cannot overflow or underflow. Example: {3, 4} scales to {0.75, 1.0}, norm
            // 1.25, giving {0.6, 0.8}.
            double scaledSquares = 0.0;
            for (float value : prefix) {
                double scaled = value / maximum;
                scaledSquares += scaled * scaled;
            }
            double scaledNorm = Math.sqrt(scaledSquares);

            for (int index = 0; index < prefix.length; index++) {
                prefix[index] = (float) ((prefix[index] / maximum) / scaledNorm);
            }
            return prefix;
        }
    }
}
