package com.zalsavan.rag;

import java.util.Objects;

/**
 * Searches the sources it was built over. Its owner, usually a {@link ChatKnowledgeBinding},
 * closes it once.
 */
public interface RetrievalEngine extends AutoCloseable {

    RetrievalResult retrieve(RetrievalRequest request);

    /**
     * This narrows AutoCloseable.close so it throws no checked exception, and owners need no catch
     * around it.
     */
    @Override
    default void close() {
    }

    /** An engine over one {@link Retriever} that holds nothing to close. */
    static RetrievalEngine of(Retriever retriever) {
        Objects.requireNonNull(retriever, "retriever");
        // The lambda inherits the no-op close, so closing this engine never reaches the retriever.
        return retriever::retrieve;
    }

    /** One searchable source, such as the agent's own files. */
    @FunctionalInterface
    interface Retriever {
        RetrievalResult retrieve(RetrievalRequest request);
    }
}
