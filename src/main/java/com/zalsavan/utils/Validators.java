package com.zalsavan.utils;

import java.util.Collection;

/** Small argument-check helpers shared by the prompt builders. */
public final class Validators {

    /**
     * Holds only static helpers and is never instantiated.
     */
    private Validators() {
    }

    /**
     * Returns {@code value}, or throws {@link IllegalArgumentException} with {@code message}
     * when it is null.
     */
    public static <T> T requireNonNull(T value, String message) {
        if (value == null) {
            // Throws IllegalArgumentException, where Objects.requireNonNull would throw
            // NullPointerException.
            throw new IllegalArgumentException(message);
        }
        return value;
    }

    /** True for a null or empty collection. */
    public static boolean isNullOrEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }
}
