package com.zalsavan.knowledge;

import com.zalsavan.exceptions.ZalsaVanException;

/**
 * Exception thrown when knowledge base operations fail.
 */
public class KnowledgeBaseException extends ZalsaVanException {

    /**
     * Creates a new KnowledgeBaseException with the specified message.
     *
     * @param message the detail message
     */
    public KnowledgeBaseException(String message) {
        // The false flag is passed through to ZalsaVanException, the same as in the cause-taking
        // constructor.
        super(message, false);
    }

    /**
     * Creates a new KnowledgeBaseException with the specified message and cause.
     *
     * @param message the detail message
     * @param cause the underlying cause
     */
    public KnowledgeBaseException(String message, Throwable cause) {
        super(message, cause, false);
    }

    /**
     * Creates an exception for document not found.
     *
     * @param id the document ID
     * @return new exception instance
     */
    public static KnowledgeBaseException documentNotFound(String id) {
        return new KnowledgeBaseException("Document not found: " + id);
    }

    /**
     * Creates an exception for embedding dimension mismatch.
     *
     * @param expected expected dimension
     * @param actual actual dimension
     * @return new exception instance
     */
    public static KnowledgeBaseException embeddingDimensionMismatch(int expected, int actual) {
        // Example: expected 1536 with actual 768 gives "Embedding dimension mismatch: expected
        // 1536, got 768".
        return new KnowledgeBaseException(
            String.format("Embedding dimension mismatch: expected %d, got %d", expected, actual)
        );
    }

    /**
     * Creates an exception for search failure.
     *
     * @param query the query that failed
     * @param cause the underlying cause
     * @return new exception instance
     */
    public static KnowledgeBaseException searchFailed(String query, Throwable cause) {
        return new KnowledgeBaseException("Search failed for query: " + query, cause);
    }
}
