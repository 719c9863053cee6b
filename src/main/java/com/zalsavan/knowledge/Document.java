package com.zalsavan.knowledge;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * A document of a {@link KnowledgeBase}: its id, its text, metadata that searches can filter
 * on, and an optional embedding for {@link KnowledgeBase#searchByEmbedding}.
 *
 * <p>This class is immutable; the embedding is copied in and out.
 */
public final class Document {
    private final String id;
    private final String content;
    private final Map<String, Object> metadata;
    private final float[] embedding;

    /**
     * Creates a document without metadata or embedding.
     *
     * @throws NullPointerException if id or content is null
     */
    public Document(String id, String content) {
        this(id, content, Map.of(), null);
    }

    /**
     * Creates a document.
     *
     * @param embedding the embedding vector, or null for none
     * @throws NullPointerException if id, content or metadata is null
     */
    public Document(String id, String content, Map<String, Object> metadata, float[] embedding) {
        this.id = Objects.requireNonNull(id, "Document id cannot be null");
        this.content = Objects.requireNonNull(content, "Document content cannot be null");
        // Copied into a LinkedHashMap so later changes by the caller do not reach the document and
        // the given order is kept; the values themselves are shared.
        this.metadata = Collections.unmodifiableMap(
                new LinkedHashMap<>(Objects.requireNonNull(metadata, "Document metadata cannot be null")));
        // Cloned so the caller's array cannot change this document.
        this.embedding = embedding == null ? null : embedding.clone();
    }

    public String getId() {
        return id;
    }

    public String getContent() {
        return content;
    }

    /** Read-only metadata, in the order given. */
    public Map<String, Object> getMetadata() {
        return metadata;
    }

    /** A copy of the embedding, empty when the document has none. */
    public Optional<float[]> getEmbedding() {
        // Cloned on every call, so callers cannot change the stored vector.
        return embedding == null ? Optional.empty() : Optional.of(embedding.clone());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Document that)) return false;
        // Arrays.equals compares contents, and two null embeddings are equal.
        return id.equals(that.id)
                && content.equals(that.content)
                && metadata.equals(that.metadata)
                && Arrays.equals(embedding, that.embedding);
    }

    @Override
    public int hashCode() {
        // Arrays.hashCode agrees with Arrays.equals above and gives 0 for a null embedding.
        return 31 * Objects.hash(id, content, metadata) + Arrays.hashCode(embedding);
    }

    /** Shows the id, content length and metadata keys, never the content itself. */
    @Override
    public String toString() {
        return "Document{id=" + id
                + ", contentLength=" + content.length()
                + ", metadataKeys=" + metadata.keySet()
                + ", embedding=" + (embedding == null ? "none" : embedding.length + "d")
                + "}";
    }
}
