package com.zalsavan.communication;

import java.util.Locale;

/**
 * Marker interface for type-safe message categories.
 */
public interface MessageTypeMarker {

    /**
     * Returns the category of this message type.
     *
     * <p>Default implementation returns the simple class name without the
     * "MessageType" part, upper-cased. For example, {@code QueryMessageType} returns "QUERY".
     *
     * @return category name (e.g., "QUERY")
     */
    default String category() {
        // Only the literal "MessageType" is removed. A class named differently keeps its whole
        // upper-cased simple name, and an anonymous enum constant body has an empty simple name,
        // giving an empty category.
        return getClass().getSimpleName()
                .replace("MessageType", "")
                .toUpperCase(Locale.ROOT);
    }

    /**
     * Returns the full type name including category.
     *
     * <p>Combines category and {@code toString()}, e.g., "QUERY.ASK".
     *
     * @return full message type name (e.g., "QUERY.ASK")
     */
    default String fullName() {
        // toString() of an enum constant is its name, unless overridden. For example,
        // QueryMessageType.ASK gives "QUERY.ASK".
        return category() + "." + toString();
    }
}
