package com.zalsavan.knowledge;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Interface for knowledge base implementations.
 *
 * <p>A knowledge base provides:
 * <ul>
 *   <li><strong>Document storage</strong> - Add, retrieve, and remove documents</li>
 *   <li><strong>Full-text search</strong> - Search by keywords</li>
 *   <li><strong>Semantic search</strong> - Search by embedding similarity</li>
 * </ul>
 *
 * @see Document
 * @see SearchResult
 */
public interface KnowledgeBase {

    /**
     * Adds a single document to the knowledge base.
     *
     * <p>If a document with the same ID already exists, it will be replaced.
     *
     * @param document the document to add, must not be null
     */
    void addDocument(Document document);

    /**
     * Adds multiple documents to the knowledge base.
     *
     * <p>Existing documents with the same IDs will be replaced.
     * Default implementation calls {@link #addDocument(Document)} for each document.
     *
     * @param documents the documents to add, must not be null
     */
    default void addDocuments(List<Document> documents) {
        // Stops at the first failing document; documents added before it stay in place.
        for (Document doc : documents) {
            addDocument(doc);
        }
    }

    /**
     * Retrieves a document by its ID.
     *
     * @param id the document ID
     * @return the document if found, empty otherwise
     */
    Optional<Document> getDocument(String id);

    /**
     * Removes a document from the knowledge base.
     *
     * @param documentId the document ID to remove
     * @return true if the document was removed, false if not found
     */
    boolean removeDocument(String documentId);

    /**
     * Removes the given documents, then adds the new ones.
     *
     * <p>Documents not listed in {@code removeIds} are kept. After the remove pass,
     * {@code add} is committed in one {@link #addDocuments} call. Backends with a
     * transactional write path can override for atomicity.
     *
     * @param removeIds document IDs to remove before adding new ones; may be
     *                  null/empty (no-op for removes)
     * @param add       documents to add after the removal pass; may be empty
     */
    default void replaceDocuments(Collection<String> removeIds, List<Document> add) {
        // A null removeIds skips the remove pass. An id that is not present is ignored, because
        // the boolean from removeDocument is discarded.
        if (removeIds != null) {
            for (String id : removeIds) {
                removeDocument(id);
            }
        }
        // Runs even if add is empty. A null add throws from the default addDocuments loop only
        // after the removals have already happened, so the call is not atomic.
        addDocuments(add);
    }

    /**
     * Searches documents using full-text search.
     *
     * <p>Searches the document content for matching keywords.
     * Results are sorted by relevance score in descending order.
     *
     * @param query the search query
     * @param limit maximum number of results to return
     * @return list of search results sorted by score descending
     */
    List<SearchResult> search(String query, int limit);

    /**
     * Searches documents using full-text search with metadata filter.
     *
     * @param query the search query
     * @param limit maximum number of results to return
     * @param metadataFilter metadata key-value pairs to filter on
     * @return list of search results sorted by score descending
     */
    List<SearchResult> search(String query, int limit, Map<String, Object> metadataFilter);

    /**
     * Searches documents using semantic/vector search.
     *
     * <p>Uses pre-computed embeddings for similarity matching.
     * Results are sorted by similarity score in descending order.
     *
     * @param queryEmbedding the query embedding vector
     * @param limit maximum number of results to return
     * @return list of search results sorted by similarity descending
     */
    List<SearchResult> searchByEmbedding(float[] queryEmbedding, int limit);

    /**
     * Gets the number of documents in the knowledge base.
     *
     * @return document count
     */
    int size();

    /**
     * Checks if the knowledge base is empty.
     *
     * @return true if empty
     */
    default boolean isEmpty() {
        return size() == 0;
    }

    /**
     * Removes all documents from the knowledge base.
     */
    void clear();

    /**
     * Checks if a document exists.
     *
     * @param id the document ID to check
     * @return true if document exists
     */
    default boolean contains(String id) {
        return getDocument(id).isPresent();
    }
}
